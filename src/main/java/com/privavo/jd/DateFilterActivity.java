/*
 * Date range screen that is started for a result. The confirm button puts the trimmed start and
 * end text and the checkbox choice into a result Intent, sets RESULT_OK and finishes.
 */
package com.privavo.jd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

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
			Intent data = new Intent();
			data.putExtra("start", startEdit.getText().toString().trim());
			data.putExtra("end", endEdit.getText().toString().trim());
			// Unchecked maps to 1 and checked to 2. The start and end fields are passed on even if
			// they are empty or malformed.
			data.putExtra("dateType", dateTypeBox.isChecked() ? "2" : "1");
			// setResult has to come before finish, or the caller does not receive the data.
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
