/*
 * Loads and shows one text page. The caller passes a title and an index; onCreate builds the URL
 * from AppConfig.baseUrl plus that index, and loadText fetches it on an HttpFetchThread.
 * MoreTextHandler hides the progress dialog and shows the text value of the first returned row;
 * the back and home buttons both just finish.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privavo.jd.config.AppConfig;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

// 文字内容界面
public class MoreTextActivity extends Activity {
	TextView textView;
	private Context context;
	ProgressDialog progressDialog;
	private String url;
	Handler handler;
	private TextView titleView;

	TextView backButton;
	ImageView imageView;

	void loadText() {
		progressDialog.setMessage("数据读取中，请稍候...");
		progressDialog.show();

		new HttpFetchThread(this.url, handler, context).start();
	}

	// 隐藏等待框
	static void hideProgress(MoreTextActivity activity) {
		// The dialog is null after onDestroy, and a late reply can still reach the handler then.
		if (activity.progressDialog != null) {
			activity.progressDialog.hide();
		}
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_detail);
		this.context = this;
		this.progressDialog = new ProgressDialog(this.context);

		this.textView = ((TextView) findViewById(R.id.more_text));

		// The handler must exist before loadText runs below, because loadText hands it to the
		// fetch thread.
		this.handler = new MoreTextHandler(this);
		this.titleView = ((TextView) findViewById(R.id.MoreText_Title));

		this.backButton = ((TextView) findViewById(R.id.BackButton));
		this.imageView = ((ImageView) findViewById(R.id.HomeButton));

		// 获取传值并解析
		Intent intent = getIntent();
		String indexString = intent.getStringExtra("index");
		this.titleView.setText(intent.getStringExtra("title"));

		// MoreActivity passes 1, 2 or 3 as index, which is appended unchanged.
		this.url = (AppConfig.baseUrl + indexString);
		loadText();

		MoreTextClickListener listener = new MoreTextClickListener(this);
		backButton.setOnClickListener(listener);
		this.imageView.setOnClickListener(listener);
	}

	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	class MoreTextHandler extends Handler {
		MoreTextHandler(MoreTextActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(MoreTextActivity.this);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(MoreTextActivity.this, msg);
			// When AppUtils.answer returns null, the text view keeps its previous content.
			if (rows != null) {
				textView.setText(rows.get(0).get("text"));
			}
		}
	}

	class MoreTextClickListener implements View.OnClickListener {
		MoreTextClickListener(MoreTextActivity activity) {
		}

		public void onClick(View view) {
			finish();
		}
	}
}
