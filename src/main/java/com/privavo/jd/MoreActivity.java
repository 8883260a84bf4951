/*
 * Shows the more menu: onCreate binds eleven rows to one MoreItemClickListener, which opens text
 * pages, dial, mail or browser intents, an account dialog, a change-password dialog or a version
 * check. Network actions show the shared progressDialog, start an HttpFetchThread and finish in a
 * Handler that hides the dialog and reads the rows from AppUtils.answer. The same listener object
 * is also the password dialog's OK button, so the EditTexts it builds for that dialog are read
 * back in its DialogInterface callback.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privavo.jd.bean.VersionInfo;
import com.privavo.jd.config.AppConfig;
import com.privavo.jd.config.UserSession;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

// 更多界面
public class MoreActivity extends Activity {
	Context context;
	ProgressDialog progressDialog;

	// 版本信息
	private TextView versionText;

	// 菜单各个项目
	LinearLayout itemAccount;
	LinearLayout itemOrderQuery;
	LinearLayout itemInsurance;
	LinearLayout itemChangePassword;
	LinearLayout itemAbout;
	LinearLayout itemHelp;
	LinearLayout itemPhone;
	LinearLayout itemEmail;
	LinearLayout itemWebsite;
	LinearLayout itemUpdate;
	LinearLayout itemLogout;

	// 显示等待框
	static void showProgress(MoreActivity activity, String message) {
		// progressDialog is created in onCreate and nulled in onDestroy, so this must only run
		// while the activity is alive.
		activity.progressDialog.setMessage(message);
		activity.progressDialog.show();
	}

	// 隐藏等待框
	static void hideProgress(MoreActivity activity) {
		// The null check covers a network reply that arrives after onDestroy has dismissed and
		// cleared the dialog.
		if (activity.progressDialog != null) {
			activity.progressDialog.hide();
		}
	}

	/**
	 * 返回按钮事件监听
	 */
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示：");
		builder.setMessage("确定要退出吗？");
		builder.setPositiveButton("确定", new MoreExitPositiveListener(this));
		builder.setNegativeButton("取消", new MoreExitNegativeListener(this));
		builder.create().show();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		this.context = this;
		// Made once here and reused by every request through showProgress and hideProgress.
		this.progressDialog = new ProgressDialog(context);

		this.itemAccount = ((LinearLayout) findViewById(R.id.MoreItemAccount));
		this.itemOrderQuery = ((LinearLayout) findViewById(R.id.MoreItemOrderQuery));
		this.itemInsurance = ((LinearLayout) findViewById(R.id.MoreItemInsurance));
		this.itemChangePassword = ((LinearLayout) findViewById(R.id.MoreItemChangePassword));
		this.itemAbout = ((LinearLayout) findViewById(R.id.MoreItemAbout));
		this.itemHelp = ((LinearLayout) findViewById(R.id.MoreItemHelp));

		this.versionText = ((TextView) findViewById(R.id.MoreVersionText));
		VersionInfo versionInfo = AppUtils.getVersionInfo(context);
		// MoreUpdateHandler later compares the installed versionCode from the same AppUtils call
		// with the server's.
		this.versionText.setText(" 软件版本：" + versionInfo.versionName);

		this.itemPhone = ((LinearLayout) findViewById(R.id.MoreItemPhone));
		this.itemEmail = ((LinearLayout) findViewById(R.id.MoreItemEmail));
		this.itemWebsite = ((LinearLayout) findViewById(R.id.MoreItemWebsite));
		this.itemUpdate = ((LinearLayout) findViewById(R.id.MoreItemUpdate));
		this.itemLogout = ((LinearLayout) findViewById(R.id.MoreItemLogout));

		// 设置监听器
		MoreItemClickListener listener = new MoreItemClickListener(this);
		itemAccount.setOnClickListener(listener);
		itemOrderQuery.setOnClickListener(listener);
		itemInsurance.setOnClickListener(listener);
		itemChangePassword.setOnClickListener(listener);
		itemAbout.setOnClickListener(listener);
		itemHelp.setOnClickListener(listener);
		itemPhone.setOnClickListener(listener);
		itemEmail.setOnClickListener(listener);
		itemWebsite.setOnClickListener(listener);
		itemUpdate.setOnClickListener(listener);
		itemLogout.setOnClickListener(listener);
	}

	// 销毁事件
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity; hideProgress relies
		// on the null that follows.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// 更多界面菜单项点击；兼作修改密码对话框的确定按钮
	class MoreItemClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
		private EditText oldPasswordEdit;
		private EditText newPasswordEdit;

		MoreItemClickListener(MoreActivity activity) {
		}

		private void showText(String title, String index) {
			Intent intent = new Intent(MoreActivity.this, MoreTextActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("index", index);
			startActivity(intent);
		}

		public void onClick(View view) {
			int id = view.getId();
			// Account info and password change need a login; for those two rows LoginActivity
			// opens and nothing else happens.
			if ((id == R.id.MoreItemAccount || id == R.id.MoreItemChangePassword) && !UserSession.isLoggedIn) {
				startActivity(new Intent(MoreActivity.this, LoginActivity.class));
				return;
			}
			switch (id) {
			case R.id.MoreItemAccount:
				new AlertDialog.Builder(MoreActivity.this).setTitle("账户信息")
						.setMessage("用户名：" + UserSession.userCode + "\n姓名：" + UserSession.userName + "\n身份证号："
								+ UserSession.idCard)
						.setPositiveButton("确定", null).show();
				break;
			case R.id.MoreItemOrderQuery:
				// mainGroup is the static reference MainGroupActivity sets in onResume;
				// switchTab(2) does its own login check.
				MyOrderActivity.mainGroup.switchTab(2);
				break;
			case R.id.MoreItemInsurance:
				// The index becomes the last part of the URL MoreTextActivity builds from
				// AppConfig.baseUrl, so 1, 2 and 3 fetch different texts.
				showText("保险说明", "1");
				break;
			case R.id.MoreItemAbout:
				showText("关于我们", "2");
				break;
			case R.id.MoreItemHelp:
				showText("使用帮助", "3");
				break;
			case R.id.MoreItemChangePassword:
				LinearLayout layout = new LinearLayout(MoreActivity.this);
				layout.setOrientation(LinearLayout.VERTICAL);
				// These fields are replaced each time the dialog opens, and the positive button
				// passes this listener, so the dialog callback reads the boxes of the most recent
				// dialog.
				oldPasswordEdit = new EditText(MoreActivity.this);
				oldPasswordEdit.setHint("原密码");
				newPasswordEdit = new EditText(MoreActivity.this);
				newPasswordEdit.setHint("新密码");
				layout.addView(oldPasswordEdit);
				layout.addView(newPasswordEdit);
				new AlertDialog.Builder(MoreActivity.this).setTitle("修改密码").setView(layout)
						.setPositiveButton("确定", this).setNegativeButton("取消", null).show();
				break;
			case R.id.MoreItemPhone:
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppConfig.phone)));
				break;
			case R.id.MoreItemEmail:
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfig.email)));
				break;
			case R.id.MoreItemWebsite:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.website)));
				break;
			case R.id.MoreItemUpdate:
				// The reply reaches MoreUpdateHandler, which hides this dialog before looking at
				// the result.
				showProgress(MoreActivity.this, "请稍候...");
				new HttpFetchThread(AppConfig.servlet + "event=queryVersion", new MoreUpdateHandler(MoreActivity.this),
						MoreActivity.this).start();
				break;
			case R.id.MoreItemLogout:
				// Logout only clears the session flag; the screen stays, and the next protected
				// action opens LoginActivity.
				UserSession.isLoggedIn = false;
				AppUtils.toast(MoreActivity.this, "已退出登录");
				break;
			}
		}

		public void onClick(DialogInterface dialog, int which) {
			// Runs only for the password dialog's positive button, after onClick(View) has created
			// both EditTexts.
			String oldPassword = oldPasswordEdit.getText().toString();
			String newPassword = newPasswordEdit.getText().toString();
			// An empty old or new password stops here with a toast, and nothing is sent.
			if (oldPassword.length() == 0 || newPassword.length() == 0) {
				AppUtils.toast(MoreActivity.this, "请输入原密码和新密码");
				return;
			}
			showProgress(MoreActivity.this, "提交中，请稍候...");
			// Each value is URL-encoded so characters such as & or = in a password can't break the
			// query string.
			String url = AppConfig.servlet + "event=changePassword&yhdm=" + URLEncoder.encode(UserSession.userCode)
					+ "&jmm=" + URLEncoder.encode(oldPassword) + "&xmm=" + URLEncoder.encode(newPassword);
			new HttpFetchThread(url, new MorePasswordHandler(MoreActivity.this), MoreActivity.this).start();
		}
	}

	static class MoreExitPositiveListener extends ExitDialogListener {
		MoreExitPositiveListener(Activity activity) {
			super(activity);
		}
	}

	static class MoreExitNegativeListener extends DismissDialogListener {
		MoreExitNegativeListener(Activity activity) {
			super(activity);
		}
	}

	class MoreUpdateHandler extends Handler {
		MoreUpdateHandler(MoreActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(MoreActivity.this);
			// A null result makes the handler stop with the progress already hidden.
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(MoreActivity.this, msg);
			if (rows == null) {
				return;
			}
			HashMap<String, String> newest = rows.get(0);
			String text = "当前已是最新版本";
			int current = AppUtils.getVersionInfo(MoreActivity.this).versionCode;
			// Row 0 carries the newest release. For example, a server versionCode of 12 against an
			// installed 11 shows the new version name, while 11 or lower keeps the up-to-date
			// message.
			if (Integer.parseInt(newest.get("versionCode")) > current) {
				text = "发现新版本：" + newest.get("versionName");
			}
			AppUtils.toast(MoreActivity.this, text);
		}
	}

	class MorePasswordHandler extends Handler {
		MorePasswordHandler(MoreActivity activity) {
		}

		public void handleMessage(Message msg) {
			hideProgress(MoreActivity.this);
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(MoreActivity.this, msg);
			if (rows != null) {
				// The server's msg text from row 0 is shown whatever it says, so both success and
				// rejection reach the user through it.
				AppUtils.toast(MoreActivity.this, rows.get(0).get("msg"));
			}
		}
	}
}
