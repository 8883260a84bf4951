/*
 * Shows the user's ticket orders in three views: all orders in listView, status 1 in historyList,
 * and status 0 as inflated rows in a ScrollView, each with a payment countdown. Every query runs
 * on an HttpFetchThread and lands in QueryResultHandler, which rebuilds the lists. Paying an
 * unpaid order chains payRequest, the UnionPay plug-in, insureSave, orderPay and a fresh query,
 * with awaitingPayment telling onResume whether to read the plug-in's result. Expired countdowns
 * cancel their order and also trigger a fresh query.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privavo.jd.adapter.OrderHistoryAdapter;
import com.privavo.jd.adapter.OrderListAdapter;
import com.privavo.jd.bean.PayResult;
import com.privavo.jd.bean.TicketInfo;
import com.privavo.jd.config.AppConfig;
import com.privavo.jd.config.UserSession;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;
import com.privavo.jd.util.SignUtils;
import com.unionpay.upomp.bypay.util.UPOMP;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// 用户订单界面
public class MyOrderActivity extends Activity {
	/**
	 * Set by MainGroupActivity.onResume; used here to jump to tab 1 and by MoreActivity to open
	 * tab 2.
	 */
	public static MainGroupActivity mainGroup;
	Context context;
	ProgressDialog progressDialog;
	OrderListAdapter listAdapter;
	/**
	 * Raw lists of TicketInfo: orderList holds every returned order, and paidOrders and
	 * unpaidOrders hold its status 1 and 0 subsets.
	 */
	ArrayList orderList;
	ArrayList paidOrders;
	ArrayList unpaidOrders;
	/**
	 * Every running PayCountDownTimer, so a new query result or onDestroy can cancel them all
	 * before the rows they write to go away.
	 */
	public ArrayList timers;
	View paymentView;
	TicketInfo pendingOrder;
	/**
	 * True means no UnionPay result is pending. markPaymentStarted sets it false before the
	 * plug-in starts, and onResume sets it back to true once a result has been read.
	 */
	boolean awaitingPayment;
	/**
	 * orderNo and payAmount, with pendingOrder and paymentView, describe the order being paid;
	 * OrderPayClickListener fills them and the later payment steps read them.
	 */
	String orderNo;
	String payAmount;
	String status;
	String queryDate;
	Handler ordersHandler;
	Handler queryResultHandler;
	/**
	 * Last URL built by buildQueryUrl or onActivityResult; queryOrdersByStatus reuses it, so a
	 * chosen date range is kept.
	 */
	private String queryUrl;

	Handler cancelResultHandler;
	Handler payHandler;
	Handler insureResultHandler;
	Handler paySuccessHandler;

	// 标题栏各个按钮
	ImageView backButton;
	ImageView filterButton;
	TextView tabAll;
	TextView tabPaid;
	TextView tabUnpaid;
	TextView titleText;
	private TextView dateRangeText;

	LinearLayout orderContainer;
	LinearLayout loadingLayout;

	// 各个列表
	ListView listView;
	OrderHistoryAdapter historyAdapter;
	ListView historyList;
	ScrollView scrollView;

	// 构造支付宝订单信息
	static String buildAlipayOrderInfo(String tradeNo, String totalFee) {
		StringBuilder builder = new StringBuilder();
		builder.append("partner=\"").append("YOUR_ALIPAY_PARTNER_ID");
		builder.append("\"&out_trade_no=\"").append(tradeNo);
		builder.append("\"&subject=\"").append("车票支付");
		builder.append("\"&body=\"").append("车票订单支付");
		builder.append("\"&total_fee=\"").append(totalFee);
		builder.append("\"&notify_url=\"").append(
				URLEncoder.encode("http://203.0.113.10:8081/pay_alipay/notify_url.jsp"));
		builder.append("\"&service=\"mobile.securitypay.pay");
		builder.append("\"&_input_charset=\"UTF-8");
		builder.append("\"&return_url=\"").append(URLEncoder.encode("http://m.alipay.com"));
		builder.append("\"&payment_type=\"1");
		builder.append("\"&seller_id=\"").append("YOUR_ALIPAY_SELLER_ID");
		builder.append("\"&it_b_pay=\"1m");
		builder.append("\"");
		return new String(builder);
	}

	// 隐藏等待框
	static void hideProgress(MyOrderActivity activity) {
		if (activity.progressDialog != null) {
			activity.progressDialog.hide();
		}
	}

	// 显示订单列表
	static void showOrders(MyOrderActivity activity, ArrayList list) {
		// The container is cleared first, so a second call replaces rows rather than appending
		// them; loadingLayout is hidden at the end even for an empty list.
		int size = list.size();
		activity.orderContainer.removeAllViews();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				View itemView = LayoutInflater.from(activity.context).inflate(R.layout.order_item, null);
				TicketInfo order = (TicketInfo) list.get(i);
				TextView routeText = (TextView) itemView.findViewById(R.id.order_route);
				TextView busNoText = (TextView) itemView.findViewById(R.id.order_bus_no);
				((TextView) itemView.findViewById(R.id.order_status)).setVisibility(View.GONE);
				TextView payButton = (TextView) itemView.findViewById(R.id.order_pay);
				// Each pay button keeps its own order and row view, so the later steps know which
				// row to remove once payment succeeds.
				payButton.setOnClickListener(new OrderPayClickListener(activity, order, itemView));
				TextView countText = (TextView) itemView.findViewById(R.id.order_count);
				TextView dateText = (TextView) itemView.findViewById(R.id.order_date);
				TextView totalText = (TextView) itemView.findViewById(R.id.order_total);
				TextView pickupNoText = (TextView) itemView.findViewById(R.id.order_pickup_no);
				TextView seatText = (TextView) itemView.findViewById(R.id.order_seat);
				TextView gateText = (TextView) itemView.findViewById(R.id.order_gate);
				TextView passwordText = (TextView) itemView.findViewById(R.id.order_password);
				TextView insuranceText = (TextView) itemView.findViewById(R.id.order_insurance);
				TextView orderTimeText = (TextView) itemView.findViewById(R.id.order_time);
				TextView countdownText = (TextView) itemView.findViewById(R.id.order_countdown);

				routeText.setText(order.fromStation + " -> " + order.toStation + " ("
						+ AppUtils.formatDepartTime(order.departTime) + ")");
				// adultCount and childCount arrive as strings and must be numeric; the ticket
				// count shown is their sum.
				int count = Integer.parseInt(order.adultCount)
						+ Integer.parseInt(order.childCount);
				countText.setText("票数:" + count + "张");
				dateText.setText("乘车日期:" + AppUtils.formatDate(order.rideDate));
				totalText.setText("总金额:￥" + order.totalAmount + "元");
				pickupNoText.setText("取票号:" + order.pickupNo);
				seatText.setText("座位号:" + order.seatNo);
				busNoText.setText("车次:" + order.busNo);
				gateText.setText("门号:" + order.gateNo);
				passwordText.setText("取票密码:" + order.pickupPassword);
				// Only the two server values 是 and 否 set the insurance label; any other value
				// leaves the layout's own text.
				if (order.insured.equals("是")) {
					insuranceText.setText("保险：已购");
				} else if (order.insured.equals("否")) {
					insuranceText.setText("保险：未购");
				}
				orderTimeText.setText("订票时间:" + AppUtils.formatOrderTime(order.orderTime));

				// 剩余支付时间，为0时表示已超时
				long remain = 1000L * AppUtils.parseRemainSeconds(order.remainTime);
				if (remain == 0L) {
					countdownText.setText("支付超时");
					payButton.setVisibility(View.GONE);
				} else {
					CountDownTimer timer = new PayCountDownTimer(activity, remain,
							countdownText, itemView, order);
					// The timer is recorded so the next query result or onDestroy can cancel it.
					activity.timers.add(timer);
					timer.start();
				}
				activity.orderContainer.addView(itemView);
			}
		}
		activity.loadingLayout.setVisibility(View.GONE);
	}

	// 签名类型
	static String getSignType() {
		return "sign_type=\"RSA\"";
	}

	// 构建查询URL
	private String buildQueryUrl() {
		Date date = new Date();
		// Date.getYear counts from 1900 and getMonth from 0, hence the two offsets.
		int year = 1900 + date.getYear();
		// month值+1
		int month = 1 + date.getMonth();
		int day = date.getDate();

		String monthString = "";
		String dayString = "";

		// Month and day are zero-padded to two digits so both dates are eight digits long, year
		// first.
		if (month < 10) {
			monthString = "0" + month;
		} else {
			monthString = month + "";
		}
		if (day < 10) {
			dayString = "0" + day;
		} else {
			dayString = day + "";
		}

		// The default range ends today and starts on the first of the previous month. For month 3,
		// day 5 of year Y, rq2 is Y0305 and rq1 is Y0201; in January the start falls back to
		// December 1 of the year before.
		String rq1 = "";
		String rq2 = year + monthString + dayString;

		if (month == 1) {
			rq1 = (year - 1) + "1201";
		} else {
			if (month - 1 < 10) {
				rq1 = year + "0" + (month - 1) + "01";
			} else {
				rq1 = year + "" + (month - 1) + "01";
			}
		}

		// 重新构造查询日期显示文本
		dateRangeText.setText(" " + rq1 + "-" + rq2 + " ");

		// The signed text is start date, end date, user code and the kinds value 1, in that order,
		// the same layout onActivityResult signs for a chosen range.
		String verifyCode = SignUtils.sign(rq1 + rq2 + UserSession.userCode
				+ "1YOUR_SIGN_KEY");

		// Stored as a field as well as returned; queryOrders, queryOrdersByStatus and onCreate
		// read the field.
		this.queryUrl = (AppConfig.servlet + "event=queryOrder&qsrq="
				+ rq1
				+ "&jsrq="
				+ rq2
				+ "&yhdm="
				+ UserSession.userCode
				+ "&kinds=1&verify_code="
				+ verifyCode);
		return queryUrl;
	}

	// 显示等待框
	static void showProgress(MyOrderActivity activity, String message) {
		activity.progressDialog.setMessage(message);
		activity.progressDialog.show();
	}

	public MyOrderActivity() {
		this.orderList = new ArrayList();
		this.paidOrders = new ArrayList();
		this.unpaidOrders = new ArrayList();
		this.timers = new ArrayList();
		// All handlers are created with the activity, so they exist before onCreate starts the
		// first query.
		this.awaitingPayment = true;
		this.orderNo = "";
		this.payAmount = "";
		this.status = "0";
		this.queryDate = "";
		this.ordersHandler = new OrdersHandler(this);
		this.queryResultHandler = new QueryResultHandler(this);
		this.cancelResultHandler = new CancelResultHandler(this);
		this.payHandler = new PayHandler(this);
		// insureResultHandler is an OrderPayHandler: after the insureSave reply it sends the
		// orderPay request.
		this.insureResultHandler = new OrderPayHandler(this);
		this.paySuccessHandler = new PaySuccessHandler(this);
	}

	// 隐藏列表
	final void hideLists() {
		listView.setVisibility(View.GONE);
		scrollView.setVisibility(View.GONE);
		historyList.setVisibility(View.GONE);
	}

	// 设置标签背景
	final void resetTabColors() {
		tabAll.setBackgroundDrawable(null);
		tabPaid.setBackgroundDrawable(null);
		tabUnpaid.setBackgroundDrawable(null);
	}

	// 标记已发起银联支付，返回界面时处理支付结果
	static void markPaymentStarted(MyOrderActivity activity) {
		// Clearing the flag is what makes onResume read UPOMP.getPayResult when the user comes
		// back from the plug-in.
		activity.awaitingPayment = false;
	}

	/**
	 * 查询订单
	 */
	public final void queryOrders() {
		// Rebuilds the default range from today's date, which also resets the date label, so a
		// range picked through the filter is replaced.
		buildQueryUrl();
		// 运行查询线程
		new HttpFetchThread(this.queryUrl, queryResultHandler, context).start();
		// 显示等待层
		loadingLayout.setVisibility(View.VISIBLE);
	}

	// 查询所有状态的订单
	public final void queryOrdersByStatus() {
		// 将所有字体都改为白色，将选中的字体改为红色
		tabAll.setTextColor(Color.RED);
		tabPaid.setTextColor(Color.WHITE);
		tabUnpaid.setTextColor(Color.WHITE);

		hideLists();
		resetTabColors();

		tabAll.setBackgroundResource(R.drawable.tabbutton_bg);
		listView.setVisibility(View.VISIBLE);

		// Re-sends the current queryUrl, so a range chosen in the filter stays in effect.
		new HttpFetchThread(this.queryUrl, queryResultHandler, context).start();
		loadingLayout.setVisibility(View.VISIBLE);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only RESULT_OK from the date filter changes the query; any other result leaves the
		// current range and list untouched.
		super.onActivityResult(requestCode, resultCode, intent);
		// 若返回结果为RESULT_OK，说明重新选择时间
		if (resultCode == RESULT_OK) {
			// 更新查询日期描述和构造新的URL
			String qsrq = intent.getStringExtra("start");
			String jsrq = intent.getStringExtra("end");
			this.dateRangeText.setText(" " + qsrq + "-" + jsrq + " ");
			// kinds from the filter is signed together with the dates and user code, in the same
			// order as buildQueryUrl, and then sent as a parameter.
			String kinds = intent.getStringExtra("dateType");
			String verifyCode = SignUtils.sign(qsrq + jsrq
					+ UserSession.userCode + kinds + "YOUR_SIGN_KEY");

			this.queryUrl = (AppConfig.servlet + "event=queryOrder&qsrq="
					+ qsrq
					+ "&jsrq="
					+ jsrq
					+ "&yhdm="
					+ URLEncoder.encode(UserSession.userCode)
					+ "&kinds=" + kinds + "&verify_code=" + verifyCode);

			new HttpFetchThread(this.queryUrl, this.queryResultHandler, this.context).start();
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 返回按钮事件监听
	 */
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示：");
		builder.setMessage("确定要退出吗？");
		builder.setPositiveButton("确定", new ExitDialogListener(this));
		builder.setNegativeButton("取消", new DismissDialogListener(this));
		builder.create().show();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter);
		// 不锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.context = this;
		progressDialog = new ProgressDialog(context);

		this.backButton = ((ImageView) findViewById(R.id.HomeButton));
		this.filterButton = ((ImageView) findViewById(R.id.FilterButton));
		this.tabAll = ((TextView) findViewById(R.id.UserCenter_Title1));
		this.tabPaid = ((TextView) findViewById(R.id.UserCenter_Title2));
		this.tabUnpaid = ((TextView) findViewById(R.id.UserCenter_Title3));
		this.titleText = ((TextView) findViewById(R.id.UserCenter_Title));
		this.dateRangeText = ((TextView) findViewById(R.id.UserCenterDate));

		this.scrollView = ((ScrollView) findViewById(R.id.ScrollViewWindow));
		this.orderContainer = ((LinearLayout) findViewById(R.id.DynamicOrderWindow));
		this.loadingLayout = ((LinearLayout) findViewById(R.id.UserLoadingWindow));

		// 各个列表
		this.listView = ((ListView) findViewById(R.id.OrderListView));
		this.historyList = ((ListView) findViewById(R.id.history_list));

		// 适配器
		this.listAdapter = new OrderListAdapter(context);
		this.historyAdapter = new OrderHistoryAdapter(context);

		this.listView.setAdapter(this.listAdapter);
		this.historyList.setAdapter(this.historyAdapter);

		// 构造查询URL
		buildQueryUrl();
		// The first load mirrors queryOrdersByStatus but colours the all tab blue; listView stays
		// the visible list until another tab is chosen.
		tabAll.setTextColor(Color.BLUE);
		tabPaid.setTextColor(Color.WHITE);
		tabUnpaid.setTextColor(Color.WHITE);

		hideLists();
		resetTabColors();

		tabAll.setBackgroundResource(R.drawable.tabbutton_bg);
		listView.setVisibility(View.VISIBLE);

		System.out.println(queryUrl);
		// 开启查询线程
		new HttpFetchThread(this.queryUrl, queryResultHandler, context).start();
		loadingLayout.setVisibility(View.VISIBLE);

		// 设置各个按钮点击事件监听器
		TabClickListener listener = new TabClickListener(this);
		tabAll.setOnClickListener(listener);
		tabPaid.setOnClickListener(listener);
		tabUnpaid.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		filterButton.setOnClickListener(listener);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cancelling every timer stops onTick and onFinish from touching rows or sending cancel
		// requests after the activity is gone.
		int size = timers.size();

		for (int i = 0; i < size; i++)
			((CountDownTimer) timers.get(i)).cancel();
		timers.clear();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void onResume() {
		super.onResume();
		// These static references let LoginActivity and PayActivity reach this screen.
		LoginActivity.myOrderActivity = this;
		PayActivity.myOrderActivity = this;
		// 从银联支付页面返回后处理支付结果
		if (!this.awaitingPayment) {
			// Only runs after PayHandler has started the plug-in. A null result returns early and
			// leaves the flag cleared, so the next onResume checks again.
			String result = UPOMP.getPayResult();
			if (result == null) {
				return;
			}
			System.out.println(result);

			// 解析支付结果
			PayResult payResult = new PayResult();
			// The pull parser keeps only the text of the merchantId, respCode and respDesc
			// elements; other tags are passed over, and after a text node is read the loop's own
			// next() moves on.
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser parser = factory.newPullParser();
				parser.setInput(new StringReader(result));

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if (tagName.equals("merchantId")) {
							eventType = parser.next();
							if (eventType != XmlPullParser.TEXT)
								break;
							String merchId = parser.getText();
							System.out.println(merchId);
							payResult.merchantId = merchId;
							break;
						}

						if (tagName.equals("respCode")) {
							eventType = parser.next();
							if (eventType != XmlPullParser.TEXT)
								break;
							String respCode = parser.getText();
							System.out.println(respCode);
							payResult.respCode = respCode;
							break;
						}
						if (tagName.equals("respDesc")) {
							eventType = parser.next();
							if (eventType != XmlPullParser.TEXT)
								break;
							String respDesc = parser.getText();
							System.out.println(respDesc);
							payResult.respDesc = respDesc;
							break;
						}
					}

					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				// A parse error is only printed. Fields not yet reached stay unset, and an unset
				// respCode takes the failure branch below.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 支付失败时提示原因，成功时提交保存请求
			this.awaitingPayment = true;
			// The flag is reset before this point so each result is handled once. Only respCode
			// 0000 counts as paid: it removes the paid row and calls insureSave, while any other
			// code shows respDesc in a dialog.
			if (!"0000".equals(payResult.respCode)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setTitle("提示：");
				builder.setMessage("失败原因：" + payResult.respDesc);
				builder.setPositiveButton("确定",
						new PayFailedPositiveListener(this));
				builder.create().show();
			} else {
				// paymentView is the row whose pay button started this payment.
				this.orderContainer.removeView(this.paymentView);
				loadingLayout.setVisibility(View.VISIBLE);
				// insureSave is signed over the order number alone, and its reply reaches
				// OrderPayHandler.
				String verifyCode = SignUtils.sign(this.orderNo
						+ "YOUR_SIGN_KEY");
				String insureUrl = AppConfig.servlet + "event=insureSave&ddh="
						+ orderNo + "&verify_code=" + verifyCode;
				System.out.println(insureUrl);
				new HttpFetchThread(insureUrl, insureResultHandler, context)
						.start();
			}
		}
	}

	class TabClickListener implements View.OnClickListener {
		TabClickListener(MyOrderActivity activity) {
		}

		/**
		 * The paid and unpaid tabs only switch the visible list and highlight, using data from the
		 * last query; only the all tab fetches again.
		 */
		private void select(TextView tab, View list) {
			tabAll.setTextColor(Color.WHITE);
			tabPaid.setTextColor(Color.WHITE);
			tabUnpaid.setTextColor(Color.WHITE);
			tab.setTextColor(Color.RED);
			hideLists();
			resetTabColors();
			tab.setBackgroundResource(R.drawable.tabbutton_bg);
			list.setVisibility(View.VISIBLE);
		}

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.UserCenter_Title1:
				queryOrdersByStatus();
				break;
			case R.id.UserCenter_Title2:
				select(tabPaid, historyList);
				break;
			case R.id.UserCenter_Title3:
				select(tabUnpaid, scrollView);
				break;
			case R.id.HomeButton:
				// Uses the static group reference to return to tab 1.
				MyOrderActivity.mainGroup.switchTab(1);
				break;
			case R.id.FilterButton:
				// onActivityResult reads start, end and dateType from the intent this screen
				// returns.
				startActivityForResult(new Intent(MyOrderActivity.this, DateFilterActivity.class), 1);
				break;
			}
		}
	}

	class QueryResultHandler extends Handler {
		QueryResultHandler(MyOrderActivity activity) {
		}

		public void handleMessage(Message msg) {
			// Loading is hidden before the result check, so a failed query still removes the
			// overlay and keeps the old lists.
			loadingLayout.setVisibility(View.GONE);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(MyOrderActivity.this, msg);
			if (rows == null) {
				return;
			}
			// Old countdowns are cancelled before their rows are replaced; otherwise they would
			// keep updating detached views and send cancel requests.
			for (Object timer : timers) {
				((CountDownTimer) timer).cancel();
			}
			timers.clear();
			orderList.clear();
			paidOrders.clear();
			unpaidOrders.clear();
			// Row 0 is skipped, so orders start at index 1. Status 1 goes to paidOrders, 0 to
			// unpaidOrders, and any other status appears only in the all list.
			for (int i = 1; i < rows.size(); i++) {
				TicketInfo order = AppUtils.fill(new TicketInfo(), rows.get(i));
				orderList.add(order);
				if ("1".equals(order.status)) {
					paidOrders.add(order);
				} else if ("0".equals(order.status)) {
					unpaidOrders.add(order);
				}
			}
			listAdapter.setList(orderList);
			historyAdapter.setList(paidOrders);
			showOrders(MyOrderActivity.this, unpaidOrders);
		}
	}

	// 订单有变动（支付、取消）后重新查询
	class OrdersHandler extends Handler {
		OrdersHandler(MyOrderActivity activity) {
		}

		public void handleMessage(Message msg) {
			// Any message re-runs queryOrders, which also resets the date range to the default.
			queryOrders();
		}
	}

	static class PayCountDownTimer extends CountDownTimer {
		private MyOrderActivity activity;
		private TextView countdownText;
		private View itemView;
		private TicketInfo order;

		PayCountDownTimer(MyOrderActivity activity, long millis, TextView countdownText, View itemView, TicketInfo order) {
			// Ticks every 1000 ms over the remaining time computed in showOrders.
			super(millis, 1000);
			this.activity = activity;
			this.countdownText = countdownText;
			this.itemView = itemView;
			this.order = order;
		}

		public void onTick(long millisUntilFinished) {
			long seconds = millisUntilFinished / 1000;
			// Example: 61999 ms left gives 61 s, shown as 1分1秒; integer division drops the partial
			// second.
			countdownText.setText("剩余支付时间:" + seconds / 60 + "分" + seconds % 60 + "秒");
		}

		public void onFinish() {
			countdownText.setText("支付超时");
			itemView.findViewById(R.id.order_pay).setVisibility(View.GONE);
			// On expiry the button is hidden at once and orderCancel is sent for this order;
			// CancelResultHandler then refreshes the list.
			new HttpFetchThread(AppConfig.servlet + "event=orderCancel&ddh=" + order.orderNo,
					activity.cancelResultHandler, activity).start();
		}
	}

	class CancelResultHandler extends Handler {
		CancelResultHandler(MyOrderActivity activity) {
		}

		public void handleMessage(Message msg) {
			// Only a non-null answer counts; the list is then queried again so the cancelled order
			// leaves the unpaid view.
			if (AppUtils.answer(MyOrderActivity.this, msg) != null) {
				AppUtils.toast(MyOrderActivity.this, "订单支付超时，已取消");
				ordersHandler.sendEmptyMessage(0);
			}
		}
	}

	static class OrderPayClickListener implements View.OnClickListener {
		private MyOrderActivity activity;
		private TicketInfo order;
		private View itemView;

		OrderPayClickListener(MyOrderActivity activity, TicketInfo order, View itemView) {
			this.activity = activity;
			this.order = order;
			this.itemView = itemView;
		}

		public void onClick(View view) {
			// These fields carry the order across the plug-in round trip: onResume uses
			// paymentView and orderNo, and OrderPayHandler uses pendingOrder's stationCode.
			activity.pendingOrder = order;
			activity.paymentView = itemView;
			activity.orderNo = order.orderNo;
			activity.payAmount = order.totalAmount;
			showProgress(activity, "请稍候...");
			new HttpFetchThread(AppConfig.servlet + "event=payRequest&ddh=" + order.orderNo, activity.payHandler,
					activity).start();
		}
	}

	class PayHandler extends Handler {
		PayHandler(MyOrderActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(MyOrderActivity.this);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(MyOrderActivity.this, msg);
			if (rows != null) {
				// The flag is cleared before startPay so the onResume that follows the plug-in
				// reads its result; the plug-in gets row 0's request value.
				markPaymentStarted(MyOrderActivity.this);
				UPOMP.startPay(rows.get(0).get("request"));
			}
		}
	}

	class OrderPayHandler extends Handler {
		OrderPayHandler(MyOrderActivity activity) {
		}

		public void handleMessage(Message msg) {
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(MyOrderActivity.this, msg);
			if (rows == null) {
				// After a failed insureSave the overlay is hidden here, because no orderPay
				// request follows.
				loadingLayout.setVisibility(View.GONE);
				return;
			}
			String policies = rows.get(0).get("bxdhs");
			// An empty bxdhs sends bxflag 2 and any other value sends 1; bxdhs itself is
			// URL-encoded into the request.
			String insureFlag = policies.length() == 0 ? "2" : "1";
			String stationCode = pendingOrder.stationCode;
			// The signed text is the order number, the 1 also sent as zffs, the station code and
			// the flag, in that order.
			String verifyCode = SignUtils.sign(orderNo + "1" + stationCode + insureFlag + "YOUR_SIGN_KEY");
			String url = AppConfig.servlet + "event=orderPay&ddh=" + orderNo + "&zffs=1&yhkh=&sczdm="
					+ stationCode + "&bxflag=" + insureFlag + "&bxdhs=" + URLEncoder.encode(policies) + "&verify_code="
					+ verifyCode;
			new HttpFetchThread(url, paySuccessHandler, MyOrderActivity.this).start();
		}
	}

	class PaySuccessHandler extends Handler {
		PaySuccessHandler(MyOrderActivity activity) {
		}

		public void handleMessage(Message msg) {
			// The overlay shown before insureSave stays up through orderPay and is hidden here
			// whatever the outcome.
			loadingLayout.setVisibility(View.GONE);
			if (AppUtils.answer(MyOrderActivity.this, msg) != null) {
				AppUtils.toast(MyOrderActivity.this, "支付成功");
				ordersHandler.sendEmptyMessage(0);
			}
		}
	}

	static class PayFailedPositiveListener extends DismissDialogListener {
		PayFailedPositiveListener(Activity activity) {
			super(activity);
		}
	}
}
