package com.privavo.jd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

// 订单查询日期范围：确定时返回 start、end（yyyyMMdd）和 dateType（1 订票日期，2 乘车日期）
public class DateFilterActivity extends Activity {
	EditText startEdit;
	EditText endEdit;
	CheckBox dateTypeBox;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_filter);
		startEdit = (EditText) findViewById(R.id.startEdit);
		endEdit = (EditText) findViewById(R.id.endEdit);
		dateTypeBox = (CheckBox) findViewById(R.id.dateTypeBox);
		findViewById(R.id.confirmButton).setOnClickListener(new DateFilterClickListener(this));
	}

	class DateFilterClickListener implements View.OnClickListener {
		DateFilterClickListener(DateFilterActivity activity) {
		}

		public void onClick(View view) {
			String start = startEdit.getText().toString().trim();
			String end = endEdit.getText().toString().trim();
			if (!start.matches("\\d{8}") || !end.matches("\\d{8}")) {
				Toast.makeText(DateFilterActivity.this, "请输入8位日期，如20260101", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("start", start);
			data.putExtra("end", end);
			data.putExtra("dateType", dateTypeBox.isChecked() ? "2" : "1");
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
