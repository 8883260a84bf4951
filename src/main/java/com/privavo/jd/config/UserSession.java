package com.privavo.jd.config;

import com.privavo.jd.bean.InsureInfo;

// 当前登录用户
public class UserSession {
	public static boolean isLoggedIn = false;
	public static String userCode;
	public static String userId;
	public static String userName;
	public static String idCard;
	// 查询班次时服务器给出的保险信息
	public static InsureInfo insureInfo;
}
