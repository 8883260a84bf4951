/*
 * One coach from a search reply, filled by field name through AppUtils.fill. It is Serializable so
 * it can travel as an Intent extra.
 */
package com.privavo.jd.bean;

import java.io.Serializable;

public class TicketData implements Serializable {
	public String trainNo;
	public float price;
	public float childPrice;
	public String startTime;
	public String station;
	public String arriveTime;
	public String departStation;
	public String arriveStation;
	public String toStation;
	public String date;
	public String time;
	public String seatType;
	public String insureFlag;
	public int ticketCount;
	public int returnCount;
}
