/*
 * Hosts four bottom tabs inside one ActivityGroup. Each tab click is mapped to a number, and
 * switchTab starts the matching child activity through the LocalActivityManager, then places that
 * child window's decor view in contentContainer. Tabs 2 and 3 need UserSession.isLoggedIn and
 * otherwise open LoginActivity instead. onResume stores this instance in static fields of
 * PayActivity and MyOrderActivity so those screens can call switchTab, and onDestroy clears the
 * login flag.
 */
package com.privavo.jd;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.privavo.jd.config.UserSession;

// 程序主区域
public class MainGroupActivity extends ActivityGroup {
	private Context context;

	private LinearLayout contentContainer;
	// 底部选项卡
	LinearLayout tabCheck;
	LinearLayout tabMyOrder;
	LinearLayout tabManage;
	LinearLayout tabMore;

	/**
	 * 切换选项卡
	 */
	public final void switchTab(int tab) {
		// Only tab values 1 to 4 assign an intent and a tag. The highlight moves to the chosen tab
		// in the same case, so the tab bar and the shown content stay in step.
		Intent intent = null;
		String tag = "";

		switch (tab) {
		case 1:
			intent = new Intent(context, CheckActivity.class);
			tag = "check";
			// 设置按钮背景色
			tabCheck.setBackgroundResource(R.drawable.tabbutton_bgp);
			tabMyOrder.setBackgroundDrawable(null);
			tabManage.setBackgroundDrawable(null);
			tabMore.setBackgroundDrawable(null);
			break;
		case 2:
			if (UserSession.isLoggedIn) {
				intent = new Intent(context, MyOrderActivity.class);
				tag = "my_order";
				tabCheck.setBackgroundDrawable(null);
				tabMyOrder.setBackgroundResource(R.drawable.tabbutton_bgp);
				tabManage.setBackgroundDrawable(null);
				tabMore.setBackgroundDrawable(null);
			} else {
				// Without a login the method returns before the container is cleared, so the
				// current child view and highlight stay as they were while LoginActivity opens on
				// top.
				Intent loginIntent = new Intent(context, LoginActivity.class);
				startActivity(loginIntent);
				return;
			}

			break;
		case 3:
			if (UserSession.isLoggedIn) {
				intent = new Intent(context, ContactManageActivity.class);
				tag = "manage";
				tabCheck.setBackgroundDrawable(null);
				tabMyOrder.setBackgroundDrawable(null);
				tabManage.setBackgroundResource(R.drawable.tabbutton_bgp);
				tabMore.setBackgroundDrawable(null);
			} else {
				Intent loginIntent = new Intent(context, LoginActivity.class);
				startActivity(loginIntent);
				return;
			}
			break;
		case 4:
			intent = new Intent(context, MoreActivity.class);
			tag = "more";
			tabCheck.setBackgroundDrawable(null);
			tabMyOrder.setBackgroundDrawable(null);
			tabManage.setBackgroundDrawable(null);
			tabMore.setBackgroundResource(R.drawable.tabbutton_bgp);
			break;
		}

		// 移除上次View
		contentContainer.removeAllViews();

		// 启动Activity
		Window window = getLocalActivityManager().startActivity(tag,
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// The tag is the LocalActivityManager id. With FLAG_ACTIVITY_SINGLE_TOP, an existing child
		// of the same class under that tag is reused rather than rebuilt, so returning to a tab
		// keeps its screen.
		View view = window.getDecorView();
		// 设置layoutParams
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// 为Container添加View
		contentContainer.addView(view);
	}

	/**
	 * 返回按钮事件监听
	 */
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示：");
		builder.setMessage("确定要退出吗？");
		builder.setPositiveButton("确定",
				new MainGroupExitPositiveListener(this));
		builder.setNegativeButton("取消",
				new MainGroupExitNegativeListener(this));
		builder.create().show();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_group);
		this.context = this;

		// 底部选项卡
		tabCheck = (LinearLayout) findViewById(R.id.tab_order);
		tabMyOrder = (LinearLayout) findViewById(R.id.tab_ready);
		tabManage = (LinearLayout) findViewById(R.id.tab_card);
		tabMore = (LinearLayout) findViewById(R.id.tab_more);

		contentContainer = (LinearLayout) findViewById(R.id.contentContainer);

		MainGroupTabClickListener listener = new MainGroupTabClickListener(
				this);
		tabCheck.setOnClickListener(listener);
		tabMyOrder.setOnClickListener(listener);
		tabManage.setOnClickListener(listener);
		tabMore.setOnClickListener(listener);

		// 默认显示第一个选项卡
		switchTab(1);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Leaving the main screen ends the session flag, so tabs 2 and 3 open LoginActivity again
		// afterwards.
		UserSession.isLoggedIn = false;
	}

	protected void onResume() {
		super.onResume();
		// MyOrderActivity and MoreActivity call switchTab through mainGroup to change tabs from
		// inside a child screen.
		PayActivity.mainGroupActivity = this;
		MyOrderActivity.mainGroup = this;
	}

	class MainGroupTabClickListener implements View.OnClickListener {
		/**
		 * The argument is ignored; the inner class calls switchTab on its enclosing instance, and
		 * one listener serves all four tabs by view id.
		 */
		MainGroupTabClickListener(MainGroupActivity activity) {
		}

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tab_order:
				switchTab(1);
				break;
			case R.id.tab_ready:
				switchTab(2);
				break;
			case R.id.tab_card:
				switchTab(3);
				break;
			case R.id.tab_more:
				switchTab(4);
				break;
			}
		}
	}

	static class MainGroupExitPositiveListener extends ExitDialogListener {
		MainGroupExitPositiveListener(Activity activity) {
			super(activity);
		}
	}

	static class MainGroupExitNegativeListener extends DismissDialogListener {
		MainGroupExitNegativeListener(Activity activity) {
			super(activity);
		}
	}
}
