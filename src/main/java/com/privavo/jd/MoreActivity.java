package com.privavo.jd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privavo.jd.bean.VersionInfo;
import com.privavo.jd.util.AppUtils;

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
		activity.progressDialog.setMessage(message);
		activity.progressDialog.show();
	}

	// 隐藏等待框
	static void hideProgress(MoreActivity activity) {
		if (activity.progressDialog != null) {
			activity.progressDialog.hide();
		}
	}

	/**
	 * 返回按钮事件监听
	 */
	public void onBackPressed() {
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
		localBuilder.setTitle("提示：");
		localBuilder.setMessage("确定要退出吗？");
		localBuilder.setPositiveButton("确定", new MoreExitPositiveListener(this));
		localBuilder.setNegativeButton("取消", new MoreExitNegativeListener(this));
		localBuilder.create().show();
	}

	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.more);
		this.context = this;
		this.progressDialog = new ProgressDialog(context);

		this.itemAccount = ((LinearLayout) findViewById(R.id.MoreItemAccount));
		this.itemOrderQuery = ((LinearLayout) findViewById(R.id.MoreItemOrderQuery));
		this.itemInsurance = ((LinearLayout) findViewById(R.id.MoreItemInsurance));
		this.itemChangePassword = ((LinearLayout) findViewById(R.id.MoreItemChangePassword));
		this.itemAbout = ((LinearLayout) findViewById(R.id.MoreItemAbout));
		this.itemHelp = ((LinearLayout) findViewById(R.id.MoreItemHelp));

		this.versionText = ((TextView) findViewById(R.id.MoreVersionText));
		VersionInfo versionInfo = AppUtils.getVersionInfo(context);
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
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
