package com.privavo.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.unionpay.upomp.bypay.util.UPOMP;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PayTest extends AppTest {
	ActivityController<PayActivity> pay;

	PayActivity book(int coach) throws Exception {
		submit(openCoach("天津", coach), 1, 0);
		pay = next(PayActivity.class);
		return pay.get();
	}

	// Pays through the plug-in stand-in and comes back to the screen.
	void pay(PayActivity activity, int button) throws Exception {
		click(activity, button);
		waitUntil(() -> !activity.progressDialog.isShowing());
		pay.pause().resume();
	}

	@Test
	public void unpaidShowsTheReasonAndPaidWithInsuranceEndsInMyOrders() throws Exception {
		login("123456");
		PayActivity activity = book(0);
		assertEquals("总价(￥):55.0元", text(activity, R.id.rightView));
		pay(activity, R.id.submitView);
		assertEquals("失败原因：银联支付插件不可用，未支付",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		UPOMP.setPaidForTest(true);
		pay(activity, R.id.submitView);
		waitUntil(activity::isFinishing);
		assertTrue(toast().startsWith("支付成功，取票号:Q"));
		assertTrue(PayActivity.orderTicketActivity.isFinishing());
		MyOrderActivity orders = (MyOrderActivity) tab("my_order");
		waitUntil(() -> orders.paidOrders.size() == 2);
	}

	@Test
	public void uninsuredPaysAtOnceAndBackCancels() throws Exception {
		UPOMP.setPaidForTest(true);
		login("123456");
		PayActivity activity = book(1);
		assertEquals(View.GONE, activity.findViewById(R.id.insureView).getVisibility());
		pay(activity, R.id.submitView);
		waitUntil(activity::isFinishing);

		PayActivity cancelled = book(1);
		click(cancelled, R.id.payButton);
		waitUntil(cancelled::isFinishing);
		assertEquals("订单已取消", toast());
		pay(cancelled, R.id.submitView);
		assertEquals("订单不存在或已处理", toast());
	}

	@Test
	public void payTimeRunsOut() throws Exception {
		login("123456");
		PayActivity activity = book(0);
		assertTrue(text(activity, R.id.payView).startsWith("剩余支付时间:14分"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		assertEquals("支付超时", text(activity, R.id.payView));
		assertEquals(View.GONE, activity.payButton.getVisibility());
	}
}
