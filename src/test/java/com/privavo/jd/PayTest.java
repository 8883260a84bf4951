/*
 * Payment flows through PayActivity and the my-orders tab against the stub server.
 * UPOMP.setPaidForTest decides whether a payment attempt succeeds; when false, the attempt fails
 * with a reason dialog.
 */
package com.privavo.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privavo.jd.bean.TicketInfo;
import com.unionpay.upomp.bypay.util.UPOMP;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PayTest extends AppTest {
	/**
	 * Controller of the last booked PayActivity, kept for the pause and resume in pay.
	 */
	ActivityController<PayActivity> pay;

	PayActivity book(int coach) throws Exception {
		// Books one adult and no child on the given coach, then returns the PayActivity that
		// opens.
		submit(openCoach("天津", coach), 1, 0);
		pay = next(PayActivity.class);
		return pay.get();
	}

	void pay(PayActivity activity, int button) throws Exception {
		click(activity, button);
		waitUntil(() -> !activity.progressDialog.isShowing());
		// The outcome is checked only after this pause and resume.
		pay.pause().resume();
	}

	@Test
	public void unpaidShowsTheReasonAndPaidWithInsuranceEndsInMyOrders() throws Exception {
		login("123456");
		PayActivity activity = book(0);
		// One ticket on coach 0, with insurance, totals 55.0.
		assertEquals("总价(￥):55.0元", text(activity, R.id.rightView));
		pay(activity, R.id.submitView);
		assertEquals("失败原因：银联支付插件不可用，未支付",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Dismisses the failure dialog and stays on the same payment screen for the retry.
		press(DialogInterface.BUTTON_POSITIVE);

		UPOMP.setPaidForTest(true);
		pay(activity, R.id.submitView);
		waitUntil(activity::isFinishing);
		// Success finishes the payment and order screens, shows the pickup number in a toast and
		// leaves two paid orders in the tab.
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
		// Coach 1 has no insurance, so the insurance row is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.insureView).getVisibility());
		pay(activity, R.id.submitView);
		waitUntil(activity::isFinishing);

		PayActivity cancelled = book(1);
		// The pay screen's back button cancels the unpaid order.
		click(cancelled, R.id.payButton);
		waitUntil(cancelled::isFinishing);
		assertEquals("订单已取消", toast());
	}

	@Test
	public void payTimeRunsOut() throws Exception {
		login("123456");
		PayActivity activity = book(0);
		assertTrue(text(activity, R.id.payView).startsWith("剩余支付时间:1"));
		// Sixteen minutes of looper time run the countdown out and hide payButton.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		assertEquals("支付超时", text(activity, R.id.payView));
		assertEquals(View.GONE, activity.payButton.getVisibility());
	}

	MyOrderActivity orders() throws Exception {
		// Once logged in, tab_ready shows the my_order tab, which loads two orders.
		login("123456");
		click(group, R.id.tab_ready);
		MyOrderActivity orders = (MyOrderActivity) tab("my_order");
		waitUntil(() -> orders.listView.getCount() == 2);
		return orders;
	}

	@Test
	public void myOrdersSplitByStatusAndPayAnUnpaidOne() throws Exception {
		MyOrderActivity orders = orders();
		assertEquals(1, orders.historyList.getCount());
		// Shows the unpaid orders, whose first entry is K205.
		click(orders, R.id.UserCenter_Title3);
		assertEquals(View.VISIBLE, orders.scrollView.getVisibility());
		View item = orders.orderContainer.getChildAt(0);
		assertEquals("车次:K205", ((TextView) item.findViewById(R.id.order_bus_no)).getText().toString());
		for (boolean paid : new boolean[] { false, true }) {
			UPOMP.setPaidForTest(paid);
			item.findViewById(R.id.order_pay).performClick();
			waitUntil(() -> !orders.progressDialog.isShowing());
			app.pause().resume();
			// The failure reason dialog is expected exactly when the flag is false.
			assertEquals(!paid, "失败原因：银联支付插件不可用，未支付"
					.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		}
		// Paying moves the order to history and empties the unpaid container.
		waitUntil(() -> orders.historyList.getCount() == 2);
		assertEquals(0, orders.orderContainer.getChildCount());
	}

	@Test
	public void anExpiredOrderIsCancelledAndADateFilterRequeries() throws Exception {
		MyOrderActivity orders = orders();
		// Once the pay time has passed, the unpaid order becomes status 2 and leaves the unpaid
		// view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		waitUntil(() -> orders.unpaidOrders.isEmpty() && orders.orderList.size() == 2);
		assertEquals("2", ((TicketInfo) orders.orderList.get(1)).status);
		assertEquals(0, orders.orderContainer.getChildCount());

		click(orders, R.id.FilterButton);
		// Peeked before next consumes it, so the results below can be addressed to it.
		Intent request = started();
		DateFilterActivity filter = next(DateFilterActivity.class).get();
		type(filter, R.id.startEdit, "20200101");
		type(filter, R.id.endEdit, "20201231");
		click(filter, R.id.confirmButton);
		// A cancelled result comes first, then the real one. The requery lists nothing, and the
		// header shows the chosen range.
		shadowOf(orders).receiveResult(request, Activity.RESULT_CANCELED, null);
		shadowOf(orders).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		waitUntil(() -> orders.listView.getCount() == 0);
		assertEquals(" 20200101-20201231 ", text(orders, R.id.UserCenterDate));
	}
}
