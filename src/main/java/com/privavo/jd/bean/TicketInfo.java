/*
 * One order as shown by the order adapters. Every field, including amounts and counts, is kept as
 * text.
 */
package com.privavo.jd.bean;

// 订单信息，status：0 未支付，1 已支付，2 已取消
public class TicketInfo {
	public String orderNo;
	public String status;
	public String stationCode;
	public String fromStation;
	public String toStation;
	public String departTime;
	public String adultCount;
	public String childCount;
	public String rideDate;
	public String totalAmount;
	public String pickupNo;
	public String seatNo;
	public String busNo;
	public String gateNo;
	public String pickupPassword;
	public String insured;
	public String orderTime;
	public String remainTime;
}
