/*
 * Shows one ticket passed in the launching Intent under "data", lets the user choose how many
 * adult and child tickets to buy and whether to add insurance, and submits the order. onCreate
 * looks up every view first and only then calls bindOrderData, which fills the views and installs
 * the two count spinners. The spinner listeners write adultCount or childCount and call
 * updateSummary, which keeps passengerCount and price in step. The confirm button sends an
 * orderSubmit request on an HttpFetchThread, and OrderTicketHandler turns the reply into an Intent
 * for PayActivity. onResume registers this instance in PayActivity.orderTicketActivity so that a
 * completed payment can close it.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.privavo.jd.bean.OrderRequest;
import com.privavo.jd.bean.TicketData;
import com.privavo.jd.config.AppConfig;
import com.privavo.jd.config.UserSession;
import com.privavo.jd.db.LocalStore;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderTicketActivity extends Activity
{
	private TextView trainNoView;
	private TextView priceView;
	private TextView startTimeView;
	private TextView stationView;
	private TextView arriveTimeView;
	private TextView departStationView;
	private TextView arriveStationView;
	private TextView toStationView;
	private TextView durationView;
	private TextView seatTypeView;
	private TextView countView;
	/**
	 * These two do not change counts: the click listener makes addView show detailLayout and
	 * subtractView hide it.
	 */
	TextView subtractView;
	TextView addView;
	
	private LinearLayout infoLayout;
	LinearLayout detailLayout;
	
	private LinearLayout insureLayout;
	CheckBox buyInsuranceBox;
	
	/**
	 * Set only in bindOrderData; updateSummary and the submit URL read it, so neither may run
	 * before binding.
	 */
	TicketData ticket;
	
	private Spinner returnSpinner;
	private Spinner countSpinner;
	private LinearLayout returnLayout;
	private LinearLayout countLayout;
	
	private ArrayList selectedList = new ArrayList();
	private TextView titleView;
	
	TextView payButton;
	TextView confirmButton;
	TextView totalView;
	TextView summaryView;
	TextView routeView;
	private TextView insureView;
	TextView noInsureView;
	TextView insureTipView;
	private TextView insureDetailView;
	
	float price = 0.f;
	int passengerCount = 0;
	/**
	 * adultCount and childCount are spinner positions, and each spinner list starts at "0", so a
	 * position is the ticket count itself.
	 */
	int adultCount = 0;
	int childCount = 0;
	int ticketType = 1;
	
	Context context;
	ProgressDialog progressDialog;
	private LocalStore dataHelper;
	
	/**
	 * Receives the reply of the orderSubmit request started from the confirm button.
	 */
	Handler uiHandler = new OrderTicketHandler(this);
	
	static void hideProgress(OrderTicketActivity activity)
	{
		// onDestroy sets progressDialog to null, and a network reply can still arrive after that,
		// so the null case is skipped.
		if (activity.progressDialog != null)
		{
			activity.progressDialog.hide();
		}
	}
	
	static void showProgress(OrderTicketActivity activity, String message)
	{
		// No null check; it is only called from a click while the activity is alive and the dialog
		// exists.
		activity.progressDialog.setMessage(message);
		activity.progressDialog.show();
	}
	
	/**
	 * Requires every view field and context to be assigned already, because the adapters are built
	 * with context and every setText goes to a looked-up view.
	 */
	private void bindOrderData()
	{
		ticket = (TicketData)getIntent().getSerializableExtra("data");
	
		trainNoView.setText(ticket.trainNo);
		priceView.setText(ticket.price + "元");
		startTimeView.setText(ticket.startTime);
		stationView.setText(ticket.station);
		arriveTimeView.setText(ticket.arriveTime);
		
		departStationView.setText(ticket.departStation);
		arriveStationView.setText(ticket.arriveStation);
		toStationView.setText(ticket.toStation);
		
		durationView.setText(AppUtils.formatDate(ticket.date) + " " + AppUtils.formatTime(ticket.time));
		seatTypeView.setText(ticket.seatType);
		totalView.setText(AppUtils.formatDate(ticket.date) + " " + AppUtils.formatTime(ticket.time));
		routeView.setText(ticket.departStation + " -> " + ticket.toStation);
		titleView.setText("车次：" + ticket.trainNo);
		
		// "Y" shows the premium with the box checked, "N" hides the insurance row, and "N1" shows
		// a no-insurance line with the checkbox hidden and unchecked. Any other value leaves the
		// views as the layout defines them.
		if (ticket.insureFlag.equals("Y"))
		{
			// Shows an empty premium when no insurance info has been loaded.
			insureView.setText("购买保险，保费:" + (UserSession.insureInfo == null ? "" : UserSession.insureInfo.premium) + "元/张");
			insureLayout.setVisibility(View.VISIBLE);
			buyInsuranceBox.setChecked(true);
		}
		else if (ticket.insureFlag.equals("N"))
		{
			insureLayout.setVisibility(View.GONE);
			buyInsuranceBox.setChecked(false);
		}
		else if (ticket.insureFlag.equals("N1"))
		{
			insureTipView.setVisibility(View.GONE);
			noInsureView.setVisibility(View.GONE);
			// 暂无保险
			insureLayout.setVisibility(View.VISIBLE);
			insureLayout.setPadding(10, 5, 10, 5);
			insureView.setText("购买保险，保险：暂无。");
			buyInsuranceBox.setVisibility(View.GONE);
			buyInsuranceBox.setChecked(false);
		}
		
		countView.setText(ticket.ticketCount+"");
		
		if (ticket.ticketCount != 0)
		{
			countLayout.setVisibility(View.VISIBLE);
			List<String> indexList = new ArrayList<String>();
			
			// The loop uses <=, so the list has ticketCount + 1 entries. For example, a
			// ticketCount of 3 gives "0","1","2","3", and picking "2" sets adultCount to 2.
			for (int index = 0; index <= ticket.ticketCount; index++)
			{
				indexList.add(index+"");
			}
			
			ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(context, 
						android.R.layout.simple_spinner_item, indexList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			countSpinner.setAdapter(adapter);
			
			countSpinner.setOnItemSelectedListener(new CountSelectedListener(this));
		}
		else
		{
			// With the spinner hidden, adultCount stays 0 and only the second spinner can add
			// passengers.
			countLayout.setVisibility(View.GONE);
		}
		
		if (ticket.returnCount == 0)
		{
			returnLayout.setVisibility(View.GONE);
			// The early return skips building the second spinner, so childCount stays 0.
			return;
		}

		List<String> indexList = new ArrayList<String>();
		
		// Same scheme as the first spinner: a returnCount of 2 gives "0","1","2", and each
		// position becomes childCount.
		for (int index = 0; index <= ticket.returnCount; index++)
		{
			indexList.add(index+"");
		}
		
		ArrayAdapter<String> adapter = 
			new ArrayAdapter<String>(context, 
					android.R.layout.simple_spinner_item, indexList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		returnSpinner.setAdapter(adapter);
		
		returnSpinner.setOnItemSelectedListener(new ReturnSelectedListener(this));
	}
	
	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_ticket);
		
		// context is set before the dialog and the LocalStore are created and before bindOrderData
		// uses it for the adapters.
		context = this;
		progressDialog = new ProgressDialog(context);
		dataHelper = new LocalStore(context);
		
		summaryView = (TextView)findViewById(R.id.summaryView);
		returnSpinner = (Spinner)findViewById(R.id.returnSpinner);
		countSpinner = (Spinner)findViewById(R.id.countSpinner);
		
		subtractView = (TextView)findViewById(R.id.subView);
		addView = (TextView)findViewById(R.id.addView);
		
		trainNoView = (TextView)findViewById(R.id.trainNoView);
		priceView = (TextView)findViewById(R.id.priceView);
		startTimeView = (TextView)findViewById(R.id.startTimeView);
		stationView = (TextView)findViewById(R.id.stationView);
		arriveTimeView = (TextView)findViewById(R.id.arriveTimeView);
		departStationView = (TextView)findViewById(R.id.departStationView);
		arriveStationView = (TextView)findViewById(R.id.arriveStationView);
		toStationView = (TextView)findViewById(R.id.toStationView);
		durationView = (TextView)findViewById(R.id.durationView);
		seatTypeView = (TextView)findViewById(R.id.seatTypeView);
		payButton = (TextView)findViewById(R.id.payButton);
		totalView = (TextView)findViewById(R.id.totalView);
		routeView = (TextView)findViewById(R.id.routeView);
		titleView = (TextView)findViewById(R.id.textView);
		insureLayout = (LinearLayout)findViewById(R.id.insureLayout);
		insureTipView = (TextView)findViewById(R.id.insureTipView);
		countView = (TextView)findViewById(R.id.countView);
		
		// The tip view is shown only when a non-empty clause exists, because clicking it opens a
		// dialog that reads UserSession.insureInfo.clause.
		if (UserSession.insureInfo == null || UserSession.insureInfo.clause == null ||
				UserSession.insureInfo.clause.equals(""))
		{
			insureTipView.setVisibility(View.GONE);
		}
		else
		{
			insureTipView.setVisibility(View.VISIBLE);
		}
		
		insureDetailView = (TextView)findViewById(R.id.insureDetailView);
		
		if (UserSession.insureInfo != null)
		{
			insureDetailView.setText("交通意外伤害保险保额:" + UserSession.insureInfo.trafficCoverage +
								"元\n个人意外伤害医疗保险保额:" + UserSession.insureInfo.medicalCoverage + "元\n" +
								UserSession.insureInfo.description);
		}
		
		confirmButton = (TextView)findViewById(R.id.confirmButton);
		insureView = (TextView)findViewById(R.id.insureView);
		noInsureView = (TextView)findViewById(R.id.noInsureView);
		buyInsuranceBox = (CheckBox)findViewById(R.id.insureTipBox);
		infoLayout = (LinearLayout)findViewById(R.id.infoLayout);
		
		detailLayout = (LinearLayout)findViewById(R.id.detailLayout);
		returnLayout = (LinearLayout)findViewById(R.id.returnLayout);
		countLayout = (LinearLayout)findViewById(R.id.countLayout);
		
		// Must come after all findViewById calls; bindOrderData writes to nearly every view field.
		bindOrderData();
		
		OrderRequest req = new OrderRequest();
		req.idCard = UserSession.idCard;
		req.userId = UserSession.userId;
		req.userName = UserSession.userName;
		req.ticketType = "成人票";
		
		// One listener serves all six views and switches on the view id.
		OrderClickListener listener = new OrderClickListener(this);
		
		payButton.setOnClickListener(listener);
		confirmButton.setOnClickListener(listener);
		noInsureView.setOnClickListener(listener);
		insureTipView.setOnClickListener(listener);
		subtractView.setOnClickListener(listener);
		addView.setOnClickListener(listener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (progressDialog != null)
		{
			// Dismissed and set to null so that a late hideProgress call skips it.
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		dataHelper.close();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// PayOrderHandler finishes whatever instance is registered here once payment succeeds.
		PayActivity.orderTicketActivity = this;
	}

	void updateSummary() {
		// For example, 2 adults at 50 and 1 child at 25 give passengerCount 3 and price 125.0.
		passengerCount = adultCount + childCount;
		price = adultCount * ticket.price + childCount * ticket.childPrice;
		summaryView.setText("共" + passengerCount + "张，票价合计:" + price + "元");
	}

	class OrderTicketHandler extends Handler {
		OrderTicketHandler(OrderTicketActivity activity) {
		}

		public void handleMessage(Message msg) {
			// The dialog is hidden first so that it also closes when AppUtils.answer rejects the
			// reply.
			hideProgress(OrderTicketActivity.this);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(OrderTicketActivity.this, msg);
			if (rows == null) {
				return;
			}
			// Only the first row is used. Its fields go to PayActivity under the same keys, and
			// PayActivity parses the string prices itself.
			HashMap<String, String> order = rows.get(0);
			Intent intent = new Intent(OrderTicketActivity.this, PayActivity.class);
			for (String key : new String[] { "orderId", "zje", "sysj", "sczdm", "singlePrice", "tPrice", "time", "city",
					"name" }) {
				intent.putExtra(key, order.get(key));
			}
			intent.putExtra("buySafe", buyInsuranceBox.isChecked() ? 1 : 0);
			// bf and sxf are parsed here and sent as floats because PayActivity reads them with
			// getFloatExtra.
			intent.putExtra("bf", Float.parseFloat(order.get("bf")));
			intent.putExtra("sxf", Float.parseFloat(order.get("sxf")));
			// PayActivity shows this as the ticket count and falls back to 1 when it is missing.
			intent.putExtra("count", passengerCount);
			startActivity(intent);
		}
	}

	class CountSelectedListener implements AdapterView.OnItemSelectedListener {
		CountSelectedListener(OrderTicketActivity activity) {
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			adultCount = position;
			updateSummary();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class ReturnSelectedListener implements AdapterView.OnItemSelectedListener {
		ReturnSelectedListener(OrderTicketActivity activity) {
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			childCount = position;
			updateSummary();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class OrderClickListener implements View.OnClickListener {
		OrderClickListener(OrderTicketActivity activity) {
		}

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.payButton:
				// On this screen the payButton id works as a back button and just closes the
				// activity.
				finish();
				break;
			case R.id.addView:
				detailLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.subView:
				detailLayout.setVisibility(View.GONE);
				break;
			case R.id.insureTipView:
				new AlertDialog.Builder(OrderTicketActivity.this).setTitle("保险条款").setMessage(UserSession.insureInfo.clause)
						.setPositiveButton("确定", null).show();
				break;
			case R.id.noInsureView:
				startActivity(new Intent(OrderTicketActivity.this, OrderToKnowActivity.class));
				break;
			case R.id.confirmButton:
				// The checks run in order: no tickets chosen shows a toast, not logged in opens
				// LoginActivity, and only then is the order sent.
				if (passengerCount == 0) {
					AppUtils.toast(OrderTicketActivity.this, "请选择票数");
				} else if (!UserSession.isLoggedIn) {
					startActivity(new Intent(OrderTicketActivity.this, LoginActivity.class));
				} else {
					showProgress(OrderTicketActivity.this, "提交中，请稍候...");
					// The train number and user code are URL-encoded, while the date and both
					// counts go in as they are. bx is 1 when the insurance box is checked and 0
					// otherwise.
					String url = AppConfig.servlet + "event=orderSubmit&bch=" + URLEncoder.encode(ticket.trainNo)
							+ "&rq=" + ticket.date + "&crps=" + adultCount + "&etps="
							+ childCount + "&bx=" + (buyInsuranceBox.isChecked() ? 1 : 0) + "&yhdm="
							+ URLEncoder.encode(UserSession.userCode);
					new HttpFetchThread(url, uiHandler, OrderTicketActivity.this).start();
				}
				break;
			}
		}
	}
}
