/*
 * Background GET that reads the whole response body as UTF-8 and posts it to the handler, so
 * handleMessage runs on the handler's thread.
 */
package com.privavo.jd.net;

import android.content.Context;
import android.os.Handler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 后台读取网址内容：成功时 what=1、obj 为内容，失败时 what=0、obj 为原因
public class HttpFetchThread extends Thread {
	private String url;
	private Handler handler;

	public HttpFetchThread(String url, Handler handler, Context context) {
		this.url = url;
		this.handler = handler;
	}

	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			String body = new String(in.readAllBytes(), "UTF-8");
			in.close();
			handler.obtainMessage(1, body).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(0, "网络连接失败，请稍后再试").sendToTarget();
		}
	}
}
