/*
 * Server replacement for mobileService_PlatJD, which can't be had: an HTTP server on loopback answering the app's
 * events from state seeded from data.txt, as <r><code>0</code><msg>..</msg>fields..<row>fields..</row>..</r>
 * (code 1 and the reason in msg on refusal). Run: java stubs/server/JdServer.java [port] [data file]
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;

public class JdServer {
	static final int PAY_SECONDS = 900;
	private static HttpServer server;
	private static JdServer state;

	private final List<Map<String, String>> records = new ArrayList<>();
	private final Map<String, Integer> sold = new HashMap<>();
	private int nextOrder = 1;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8081, args.length > 1 ? args[1] : "stubs/server/data.txt");
	}

	// Starts the server once; every call lays the state anew from the data file.
	public static synchronized void start(int port, String dataFile) throws Exception {
		JdServer fresh = new JdServer();
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.replace("TODAY", new SimpleDateFormat("yyyyMMdd").format(new Date())).split("\\|");
			Map<String, String> record = put(new LinkedHashMap<>(), "kind", fields[0]);
			for (int i = 1; i < fields.length; i++) {
				put(record, (Object[]) fields[i].split("=", 2));
			}
			if (fields[0].equals("order")) {
				fresh.book(record, "2".equals(record.get("status")) ? 0 : count(record));
			}
			fresh.records.add(record);
		}
		state = fresh;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/mobileService_PlatJD/servlets/mobileServlet", exchange -> {
				Map<String, String> query = new HashMap<>();
				for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
					String[] kv = (pair + "=").split("=", 3);
					query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
				byte[] body = state.answer(query).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
	}

	static Map<String, String> put(Map<String, String> map, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return map;
	}

	static int count(Map<String, String> order) {
		return Integer.parseInt(order.get("adultCount")) + Integer.parseInt(order.get("childCount"));
	}

	private void book(Map<String, String> order, int seats) {
		sold.merge(order.get("busNo") + order.get("rideDate"), seats, Integer::sum);
		if (seats > 0) {
			put(order, "deadline", System.currentTimeMillis() + PAY_SECONDS * 1000L);
		}
	}

	private synchronized String answer(Map<String, String> query) {
		Map<String, String> fields = put(new LinkedHashMap<>(), "msg", "成功");
		List<Map<String, String>> rows = new ArrayList<>();
		String error = handle(query.getOrDefault("event", ""), query, fields, rows);
		StringBuilder xml = new StringBuilder("<r><code>" + (error == null ? 0 : 1) + "</code>");
		append(xml, error == null ? fields : put(new HashMap<>(), "msg", error));
		for (Map<String, String> row : rows) {
			append(xml.append("<row>"), row).append("</row>");
		}
		return xml.append("</r>").toString();
	}

	private static StringBuilder append(StringBuilder xml, Map<String, String> fields) {
		fields.forEach((key, value) -> {
			if (!key.matches("kind|password|deadline")) {
				xml.append("<" + key + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + key + ">");
			}
		});
		return xml;
	}

	private Map<String, String> find(String kind, String key, String value) {
		for (Map<String, String> record : records) {
			if (record.get("kind").equals(kind) && (key == null || record.get(key).equals(value))) {
				return record;
			}
		}
		return null;
	}

	private int seatsLeft(Map<String, String> coach, String date) {
		return Integer.parseInt(coach.get("seats")) - sold.getOrDefault(coach.get("trainNo") + date, 0);
	}

	private static long remainSeconds(Map<String, String> order) {
		long deadline = Long.parseLong(order.getOrDefault("deadline", "0"));
		return "0".equals(order.get("status")) ? Math.max(0, (deadline - System.currentTimeMillis()) / 1000) : 0;
	}

	private String handle(String event, Map<String, String> q, Map<String, String> fields,
			List<Map<String, String>> rows) {
		Map<String, String> user = find("user", "userCode", q.get("yhdm"));
		Map<String, String> order = find("order", "orderNo", q.get("ddh"));
		switch (event) {
		case "login":
			if (user == null || !user.get("password").equals(q.get("mm"))) {
				return "用户名或密码错误";
			}
			fields.putAll(user);
			return null;
		case "changePassword":
			if (user == null || !user.get("password").equals(q.get("jmm"))) {
				return "原密码错误";
			}
			put(user, "password", q.get("xmm"));
			put(fields, "msg", "密码修改成功");
			return null;
		case "queryText":
		case "queryKonw":
			Map<String, String> text = find("text", "index", event.equals("queryKonw") ? "know" : q.get("index"));
			if (text == null) {
				return "内容不存在";
			}
			put(fields, "text", text.get("text"));
			return null;
		case "queryVersion":
			fields.putAll(find("version", null, null));
			return null;
		case "queryBus":
			fields.putAll(find("insure", null, null));
			for (Map<String, String> coach : records) {
				if (coach.get("kind").equals("coach") && coach.get("departStation").equals(q.get("cfz"))
						&& coach.get("arriveStation").equals(q.get("ddz"))) {
					int left = seatsLeft(coach, q.get("rq"));
					rows.add(put(new LinkedHashMap<>(coach), "date", q.get("rq"), "ticketCount", left, "returnCount",
							Math.min(left, Integer.parseInt(coach.get("childSeats")))));
				}
			}
			return null;
		case "orderSubmit":
			return submit(q, user, fields);
		case "queryOrder":
			for (Map<String, String> each : records) {
				if (each.get("kind").equals("order") && each.get("userCode").equals(q.get("yhdm"))) {
					String date = "2".equals(q.get("kinds")) ? each.get("rideDate") : each.get("orderTime").substring(0, 8);
					if (date.compareTo(q.get("qsrq")) >= 0 && date.compareTo(q.get("jsrq")) <= 0) {
						rows.add(put(new LinkedHashMap<>(each), "remainTime", remainSeconds(each)));
					}
				}
			}
			return null;
		}
		// the remaining events act on an unpaid order
		if (order == null || !"0".equals(order.get("status"))) {
			return "订单不存在或已处理";
		}
		switch (event) {
		case "orderCancel":
			put(order, "status", 2);
			book(order, -count(order));
			put(fields, "msg", "订单已取消");
			return null;
		case "payRequest":
			if (remainSeconds(order) == 0) {
				return "订单已超过支付时间";
			}
			put(fields, "request", "<upomp><merchantId>898110000000001</merchantId><merchantOrderId>"
					+ order.get("orderNo") + "</merchantOrderId><merchantOrderAmt>"
					+ Math.round(Float.parseFloat(order.get("totalAmount")) * 100) + "</merchantOrderAmt></upomp>");
			return null;
		case "insureSave":
			String policies = "";
			for (int i = 1; "是".equals(order.get("insured")) && i <= count(order); i++) {
				policies += (i > 1 ? "," : "") + "BX" + order.get("orderNo") + i;
			}
			put(order, "bxdhs", policies);
			put(fields, "bxdhs", policies);
			return null;
		case "orderPay":
			if ("是".equals(order.get("insured")) && !q.getOrDefault("bxdhs", "").equals(order.get("bxdhs"))) {
				return "保单号与订单不符";
			}
			put(order, "status", 1, "pickupNo", "Q" + order.get("orderNo").substring(1), "pickupPassword",
					String.format("%06d", new Random().nextInt(1000000)));
			put(fields, "pickupNo", order.get("pickupNo"), "pickupPassword", order.get("pickupPassword"));
			return null;
		}
		return "未知请求：" + event;
	}

	private String submit(Map<String, String> q, Map<String, String> user, Map<String, String> fields) {
		Map<String, String> coach = find("coach", "trainNo", q.get("bch"));
		if (coach == null || user == null) {
			return "班次或用户不存在";
		}
		String date = q.get("rq");
		int adults = Integer.parseInt(q.get("crps"));
		int count = adults + Integer.parseInt(q.get("etps"));
		int left = seatsLeft(coach, date);
		if (count <= 0 || count > left) {
			return "余票不足，剩余" + left + "张";
		}
		boolean insured = "1".equals(q.get("bx")) && "Y".equals(coach.get("insureFlag"));
		float premium = insured ? count * Float.parseFloat(find("insure", null, null).get("premium")) : 0;
		float fee = Float.parseFloat(coach.get("fee"));
		float total = adults * Float.parseFloat(coach.get("price"))
				+ (count - adults) * Float.parseFloat(coach.get("childPrice")) + premium + fee;
		Map<String, String> order = put(new LinkedHashMap<>(), "kind", "order", "userCode", user.get("userCode"),
				"orderNo", "D" + date + nextOrder++, "status", 0, "stationCode", coach.get("stationCode"),
				"fromStation", coach.get("departStation"), "toStation", coach.get("arriveStation"),
				"departTime", coach.get("time"), "adultCount", adults, "childCount", count - adults,
				"rideDate", date, "totalAmount", total, "pickupNo", "", "seatNo", (left - count + 1) + "-" + left,
				"busNo", coach.get("trainNo"), "gateNo", coach.get("gateNo"), "pickupPassword", "",
				"insured", insured ? "是" : "否", "orderTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		book(order, count);
		records.add(order);
		put(fields, "orderId", order.get("orderNo"), "zje", total, "sysj", PAY_SECONDS, "sczdm",
				coach.get("stationCode"), "bf", premium, "sxf", fee, "singlePrice", coach.get("price"), "tPrice",
				coach.get("childPrice"), "time", date + " " + coach.get("startTime"), "city",
				order.get("fromStation") + " -> " + order.get("toStation"), "name", coach.get("trainNo"));
		return null;
	}
}
