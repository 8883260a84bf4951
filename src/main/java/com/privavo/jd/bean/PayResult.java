/*
 * Plain holder of a merchant id, response code and response description.
 */
package com.privavo.jd.bean;

public class PayResult {
	public String merchantId;
	public String respCode;
	public String respDesc;
}
