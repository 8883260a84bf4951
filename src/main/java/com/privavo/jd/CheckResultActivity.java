/*
 * Shows the coaches that match a search. onCreate builds a queryBus request from the from, to and
 * date extras, shows a progress dialog and fetches the reply on an HttpFetchThread.
 * CheckResultHandler gets the reply on the main thread, stores row 0 as the session's insurance
 * info and lists the other rows as TicketData. Tapping an item starts OrderTicketActivity with
 * that ticket.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privavo.jd.bean.InsureInfo;
import com.privavo.jd.bean.TicketData;
import com.privavo.jd.config.AppConfig;
import com.privavo.jd.config.UserSession;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class CheckResultActivity extends Activity {
	ListView resultList;
	ProgressDialog progressDialog;
	ArrayList<TicketData> tickets = new ArrayList<TicketData>();
	Handler resultHandler = new CheckResultHandler(this);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_result);
		// Publishes this instance through a static field of PayActivity.
		PayActivity.checkResultActivity = this;
		progressDialog = new ProgressDialog(this);
		resultList = (ListView) findViewById(R.id.resultList);
		resultList.setOnItemClickListener(new CoachItemClickListener(this));

		Intent intent = getIntent();
		// Station names are URL-encoded because they may be non-ASCII; the date is appended
		// unencoded.
		String url = AppConfig.servlet + "event=queryBus&cfz=" + URLEncoder.encode(intent.getStringExtra("from"))
				+ "&ddz=" + URLEncoder.encode(intent.getStringExtra("to")) + "&rq=" + intent.getStringExtra("date");
		progressDialog.setMessage("数据读取中，请稍候...");
		progressDialog.show();
		new HttpFetchThread(url, resultHandler, this).start();
	}

	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}

	class CheckResultHandler extends Handler {
		CheckResultHandler(CheckResultActivity activity) {
		}

		public void handleMessage(Message msg) {
			progressDialog.hide();
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(CheckResultActivity.this, msg);
			if (rows == null) {
				return;
			}
			// Row 0 carries the reply's top-level fields, and every search overwrites the shared
			// insurance info.
			UserSession.insureInfo = AppUtils.fill(new InsureInfo(), rows.get(0));
			ArrayList<String> items = new ArrayList<String>();
			// Starts at 1 to skip row 0. items and tickets grow in step, so list position p maps
			// to tickets.get(p).
			for (int i = 1; i < rows.size(); i++) {
				TicketData ticket = AppUtils.fill(new TicketData(), rows.get(i));
				tickets.add(ticket);
				items.add(ticket.trainNo + "  " + ticket.departStation + " -> " + ticket.arriveStation + "  "
						+ AppUtils.formatTime(ticket.time) + "\n票价:" + ticket.price + "元  余票:" + ticket.ticketCount);
			}
			if (items.isEmpty()) {
				AppUtils.toast(CheckResultActivity.this, "没有找到符合条件的班次");
			}
			// The adapter is set even for an empty result, which clears the list and marks the
			// load as done.
			resultList.setAdapter(new ArrayAdapter<String>(CheckResultActivity.this, android.R.layout.simple_list_item_1, items));
		}
	}

	class CoachItemClickListener implements AdapterView.OnItemClickListener {
		CoachItemClickListener(CheckResultActivity activity) {
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(CheckResultActivity.this, OrderTicketActivity.class);
			intent.putExtra("data", tickets.get(position));
			startActivity(intent);
		}
	}
}
