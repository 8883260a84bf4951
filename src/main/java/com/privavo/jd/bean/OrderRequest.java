/*
 * Plain holder of passenger and ticket type strings for an order.
 */
package com.privavo.jd.bean;

public class OrderRequest {
	public String idCard;
	public String userId;
	public String userName;
	public String ticketType;
}
