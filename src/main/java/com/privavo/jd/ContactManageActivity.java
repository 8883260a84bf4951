/*
 * Keeps a local list of passengers in LocalStore. The add button inserts the trimmed name and ID
 * card number and redisplays the list. A long press asks for confirmation, and the dialog's
 * positive button deletes that row by its _id. The store is opened in onCreate and closed in
 * onDestroy.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.privavo.jd.db.LocalStore;
import com.privavo.jd.util.AppUtils;

import java.util.ArrayList;

public class ContactManageActivity extends Activity {
	EditText nameEdit;
	EditText idCardEdit;
	ListView contactList;
	LocalStore store;
	ArrayList<String[]> passengers;

	/**
	 * Re-reads the whole table and rebuilds the adapter, so passengers always lines up with the
	 * list positions that the long-press and delete paths use.
	 */
	void showPassengers() {
		passengers = store.queryPassengers();
		ArrayList<String> items = new ArrayList<String>();
		for (String[] passenger : passengers) {
			// Each entry is {_id, name, idcard}; the list shows the name and the ID card.
			items.add(passenger[1] + "  " + passenger[2]);
		}
		contactList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		store = new LocalStore(this);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		idCardEdit = (EditText) findViewById(R.id.idCardEdit);
		contactList = (ListView) findViewById(R.id.contactList);
		ContactListener listener = new ContactListener(this);
		findViewById(R.id.addButton).setOnClickListener(listener);
		contactList.setOnItemLongClickListener(listener);
		showPassengers();
	}

	protected void onDestroy() {
		super.onDestroy();
		store.close();
	}

	class ContactListener implements View.OnClickListener, AdapterView.OnItemLongClickListener,
			DialogInterface.OnClickListener {
		/**
		 * Position remembered from the long press until the confirm button is pressed.
		 */
		private int selected;

		ContactListener(ContactManageActivity activity) {
		}

		public void onClick(View view) {
			String name = nameEdit.getText().toString().trim();
			String idCard = idCardEdit.getText().toString().trim();
			if (name.length() == 0 || idCard.length() == 0) {
				AppUtils.toast(ContactManageActivity.this, "请输入姓名和身份证号");
				return;
			}
			// Nothing checks for an existing entry, so the same person can be added twice.
			store.addPassenger(name, idCard);
			nameEdit.setText("");
			idCardEdit.setText("");
			showPassengers();
		}

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			selected = position;
			new AlertDialog.Builder(ContactManageActivity.this).setTitle("提示：")
					.setMessage("确定要删除" + passengers.get(position)[1] + "吗？").setPositiveButton("确定", this)
					.setNegativeButton("取消", null).show();
			return true;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The _id comes back from the cursor as a string and is parsed to a long.
			store.deletePassenger(Long.parseLong(passengers.get(selected)[0]));
			showPassengers();
		}
	}
}
