/*
 * startPay keeps one result built from the flag; getPayResult returns it once, then null.
 */
package com.unionpay.upomp.bypay.util;

/**
 * Stand-in for the UnionPay payment plug-in, which can't be had: it takes the app's payment request and keeps
 * the result that the app reads on its next onResume, "not paid" unless a test calls setPaidForTest(true).
 */
public class UPOMP {
	private static boolean paidForTest;
	private static String result;

	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public static void startPay(String request) {
		String merchantId = request.replaceAll("(?s).*<merchantId>(.*)</merchantId>.*", "$1");
		result = "<upomp><merchantId>" + merchantId + "</merchantId><respCode>" + (paidForTest ? "0000" : "0001")
				+ "</respCode><respDesc>" + (paidForTest ? "支付成功" : "银联支付插件不可用，未支付") + "</respDesc></upomp>";
	}

	public static String getPayResult() {
		String payResult = result;
		result = null;
		return payResult;
	}
}
