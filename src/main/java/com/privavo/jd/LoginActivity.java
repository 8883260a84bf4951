/*
 * Login form. The button checks that both fields are filled, shows a progress dialog and sends a
 * login request on an HttpFetchThread. LoginHandler parses the reply with AppUtils.answer, copies
 * the user fields of row 0 into UserSession, sets isLoggedIn and finishes. On a network or server
 * error, answer shows the reason and the screen stays open.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.privavo.jd.config.AppConfig;
import com.privavo.jd.config.UserSession;
import com.privavo.jd.net.HttpFetchThread;
import com.privavo.jd.util.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends Activity {
	public static MyOrderActivity myOrderActivity;
	EditText userCodeEdit;
	EditText passwordEdit;
	ProgressDialog progressDialog;
	Handler loginHandler = new LoginHandler(this);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		progressDialog = new ProgressDialog(this);
		userCodeEdit = (EditText) findViewById(R.id.userCodeEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		findViewById(R.id.loginButton).setOnClickListener(new LoginClickListener(this));
	}

	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}

	class LoginClickListener implements View.OnClickListener {
		LoginClickListener(LoginActivity activity) {
		}

		public void onClick(View view) {
			String userCode = userCodeEdit.getText().toString().trim();
			// The password is not trimmed, so leading or trailing spaces are sent.
			String password = passwordEdit.getText().toString();
			if (userCode.length() == 0 || password.length() == 0) {
				AppUtils.toast(LoginActivity.this, "请输入用户名和密码");
				return;
			}
			progressDialog.setMessage("登录中，请稍候...");
			progressDialog.show();
			// Both values are URL-encoded into the query string.
			new HttpFetchThread(AppConfig.servlet + "event=login&yhdm=" + URLEncoder.encode(userCode) + "&mm="
					+ URLEncoder.encode(password), loginHandler, LoginActivity.this).start();
		}
	}

	class LoginHandler extends Handler {
		LoginHandler(LoginActivity activity) {
		}

		public void handleMessage(Message msg) {
			// Hidden before parsing, so the dialog goes away on success and on failure alike.
			progressDialog.hide();
			ArrayList<HashMap<String, String>> rows = AppUtils.answer(LoginActivity.this, msg);
			if (rows == null) {
				return;
			}
			HashMap<String, String> user = rows.get(0);
			// Keys missing from the reply leave the matching session field null.
			UserSession.userCode = user.get("userCode");
			UserSession.userId = user.get("userId");
			UserSession.userName = user.get("userName");
			UserSession.idCard = user.get("idCard");
			// Set only after the user fields are filled.
			UserSession.isLoggedIn = true;
			AppUtils.toast(LoginActivity.this, "登录成功");
			finish();
		}
	}
}
