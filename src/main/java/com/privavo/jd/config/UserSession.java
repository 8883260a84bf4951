/*
 * Process-wide login state shared by all screens. LoginActivity fills the user fields, and a coach
 * search sets insureInfo.
 */
package com.privavo.jd.config;

import com.privavo.jd.bean.InsureInfo;

public class UserSession {
	public static boolean isLoggedIn = false;
	public static String userCode;
	public static String userId;
	public static String userName;
	public static String idCard;
	public static InsureInfo insureInfo;
}
