/*
 * Server endpoints. servlet ends with ? so callers append event parameters, and baseUrl adds a
 * text query to which callers append an index.
 */
package com.privavo.jd.config;

// 服务器地址及客服信息；服务器地址可由系统属性 jd.server 指定
public class AppConfig {
	public static final String server = System.getProperty("jd.server", "http://203.0.113.10:8081");
	public static final String servlet = server + "/mobileService_PlatJD/servlets/mobileServlet?";
	public static final String baseUrl = servlet + "event=queryText&index=";

	public static final String phone = "4000000000";
	public static final String email = "service@mail.example";
	public static final String website = "http://www.example.com";
}
