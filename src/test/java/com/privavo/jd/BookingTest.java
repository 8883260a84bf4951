/*
 * Booking screens: search validation and result counts, coach details and insurance widgets, and
 * submitting an order before and after login.
 */
package com.privavo.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.privavo.jd.config.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookingTest extends AppTest {
	@Test
	public void searchRefusesEmptyStationsAndListsTheDaysCoaches() throws Exception {
		CheckActivity check = (CheckActivity) tab("check");
		// Both stations are empty, so the toast appears without any request.
		click(check, R.id.searchButton);
		assertEquals("请输入出发地和目的地", toast());
		assertEquals(2, search("天津").resultList.getCount());
		// Position 1 is K103, which has no insurance section.
		OrderTicketActivity order = openCoach("天津", 1);
		assertEquals("K103", text(order, R.id.trainNoView));
		assertEquals(View.GONE, order.findViewById(R.id.insureLayout).getVisibility());
		// A destination with no coaches lists nothing and shows a toast.
		assertEquals(0, search("上海").resultList.getCount());
		assertEquals("没有找到符合条件的班次", toast());
	}

	@Test
	public void bookingCountsTicketsNeedsLoginAndSubmitsTheOrder() throws Exception {
		OrderTicketActivity order = openCoach("天津", 0);
		click(order, R.id.confirmButton);
		assertEquals("请选择票数", toast());
		// Two adults plus one child make 3 tickets. While not logged in, the order goes to
		// LoginActivity instead of payment.
		submit(order, 2, 1);
		assertEquals("共3张，票价合计:125.0元", text(order, R.id.summaryView));
		next(LoginActivity.class);

		login("123456");
		Intent pay = submit(order, 2, 1);
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		// With buySafe 1 the total is 11.0 above the 125.0 ticket sum.
		assertEquals("136.0", pay.getStringExtra("zje"));
		assertEquals(1, pay.getIntExtra("buySafe", 0));
		assertEquals(3, pay.getIntExtra("count", 0));
		next(PayActivity.class);
		// Only 2 tickets remain, so 4 is refused.
		submit(order, 4, 0);
		assertEquals("余票不足，剩余2张", toast());
	}

	@Test
	public void insuranceDetailsClauseAndTheBookingNotice() throws Exception {
		OrderTicketActivity order = openCoach("天津", 0);
		click(order, R.id.addView);
		assertEquals(View.VISIBLE, order.detailLayout.getVisibility());
		click(order, R.id.subView);
		assertEquals(View.GONE, order.detailLayout.getVisibility());
		click(order, R.id.insureTipView);
		assertEquals("乘车期间发生交通意外的，按保险条款赔付。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Without session insurance info, a fresh order screen shows the premium text empty.
		UserSession.insureInfo = null;
		assertEquals("购买保险，保费:元/张",
				text(Robolectric.buildActivity(OrderTicketActivity.class, order.getIntent()).setup().get(), R.id.insureView));

		click(order, R.id.noInsureView);
		OrderToKnowActivity notice = next(OrderToKnowActivity.class).get();
		// The notice title arrives asynchronously, so the test waits for it.
		waitUntil(() -> text(notice, R.id.titleText).startsWith("购票须知"));
		click(notice, R.id.payButton);
		assertTrue(notice.isFinishing());
	}
}
