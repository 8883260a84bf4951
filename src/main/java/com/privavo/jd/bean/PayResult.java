package com.privavo.jd.bean;

// 银联支付结果
public class PayResult {
	public String merchantId;
	public String respCode;
	public String respDesc;
}
