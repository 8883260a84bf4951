/*
 * Shared helpers for reformatting date and number text, looking up the version, parsing server XML
 * replies into rows of name-to-text maps, showing toasts and copying a map into bean fields by
 * name. answer and fill work as a pair: answer turns a fetch result into rows, and fill turns one
 * row into a bean.
 */
package com.privavo.jd.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.widget.Toast;

import com.privavo.jd.bean.VersionInfo;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppUtils {
	/**
	 * Parses the text with the from pattern and rewrites it with the to pattern, so formatTime
	 * turns 0930 into 09:30. Any failure returns the input unchanged.
	 */
	private static String format(String text, String from, String to) {
		try {
			return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(text));
		} catch (Exception e) {
			return text;
		}
	}

	public static String formatDate(String date) {
		return format(date, "yyyyMMdd", "yyyy-MM-dd");
	}

	public static String formatTime(String time) {
		return format(time, "HHmm", "HH:mm");
	}

	public static String formatDepartTime(String time) {
		return formatTime(time);
	}

	public static String formatOrderTime(String time) {
		return format(time, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm");
	}

	public static long parseSeconds(String seconds) {
		try {
			// Null, blank or non-numeric input falls to the catch and gives 0.
			return Long.parseLong(seconds.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long parseRemainSeconds(String seconds) {
		return Math.max(0, parseSeconds(seconds));
	}

	public static VersionInfo getVersionInfo(Context context) {
		VersionInfo info = new VersionInfo();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info.versionName = packageInfo.versionName;
			info.versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 处理 HttpFetchThread 的结果，服务器应答 <r><code>0</code><msg>..</msg>字段..<row>字段..</row>..</r>：
	 * 成功时第0项为应答本身的字段，其后每个 row 一项；失败时提示原因并返回null
	 */
	public static ArrayList<HashMap<String, String>> answer(Context context, Message msg) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> row = new HashMap<String, String>();
		rows.add(row);
		// The default message. For a fetch failure it is the failure reason, and with no code key
		// such a reply cannot pass the check below.
		row.put("msg", msg.what == 1 ? "数据解析失败" : (String) msg.obj);
		if (msg.what == 1) {
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new StringReader((String) msg.obj));
				for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					// row is tested first, so a row tag at any depth starts a new map. Every other
					// element below the root goes into the current map, which after the first row
					// is the latest row.
					if (type == XmlPullParser.START_TAG && parser.getName().equals("row")) {
						rows.add(row = new HashMap<String, String>());
					} else if (type == XmlPullParser.START_TAG && parser.getDepth() > 1) {
						row.put(parser.getName(), parser.nextText());
					}
				}
			} catch (Exception e) {
				// Forces failure even if code 0 was already read.
				rows.get(0).put("code", "-1");
				rows.get(0).put("msg", "数据解析失败");
			}
		}
		// For example, <r><code>0</code><row><trainNo>K103</trainNo></row></r> gives [{msg,
		// code=0}, {trainNo=K103}].
		if ("0".equals(rows.get(0).get("code"))) {
			return rows;
		}
		toast(context, rows.get(0).get("msg"));
		return null;
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static <T> T fill(T bean, HashMap<String, String> row) {
		// getFields covers public fields, inherited ones included, and keys without a field are
		// ignored. int and float fields are parsed, so price 62.5 and ticketCount 2 arrive as
		// numbers.
		for (Field field : bean.getClass().getFields()) {
			String value = row.get(field.getName());
			try {
				if (value == null) {
					continue;
				} else if (field.getType() == int.class) {
					field.setInt(bean, Integer.parseInt(value));
				} else if (field.getType() == float.class) {
					field.setFloat(bean, Float.parseFloat(value));
				} else {
					field.set(bean, value);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bean;
	}
}
