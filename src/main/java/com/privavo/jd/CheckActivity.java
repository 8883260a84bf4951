/*
 * Search form for coach tickets. It prefills the date field with today's date. The search button
 * passes the trimmed departure, destination and date to CheckResultActivity as the extras from, to
 * and date. Empty stations stop the search with a toast, but the date is sent as typed.
 */
package com.privavo.jd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.privavo.jd.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckActivity extends Activity {
	EditText fromEdit;
	EditText toEdit;
	EditText dateEdit;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check);
		fromEdit = (EditText) findViewById(R.id.fromEdit);
		toEdit = (EditText) findViewById(R.id.toEdit);
		dateEdit = (EditText) findViewById(R.id.dateEdit);
		// Eight digits, year then month then day, which is the form the query's rq parameter
		// receives.
		dateEdit.setText(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		findViewById(R.id.searchButton).setOnClickListener(new CheckClickListener(this));
	}

	class CheckClickListener implements View.OnClickListener {
		CheckClickListener(CheckActivity activity) {
		}

		public void onClick(View view) {
			String from = fromEdit.getText().toString().trim();
			String to = toEdit.getText().toString().trim();
			if (from.length() == 0 || to.length() == 0) {
				AppUtils.toast(CheckActivity.this, "请输入出发地和目的地");
				return;
			}
			Intent intent = new Intent(CheckActivity.this, CheckResultActivity.class);
			intent.putExtra("from", from);
			intent.putExtra("to", to);
			intent.putExtra("date", dateEdit.getText().toString().trim());
			startActivity(intent);
		}
	}
}
