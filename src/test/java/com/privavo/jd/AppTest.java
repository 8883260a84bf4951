/*
 * Base for the Robolectric UI tests. Before each test it starts the stub server, clears static
 * login and payment state and launches MainGroupActivity. The helpers type, click and wait for
 * background fetches by pumping the main looper. They also pick up each started activity Intent
 * and build the next screen from it.
 */
package com.privavo.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.privavo.jd.config.UserSession;
import com.unionpay.upomp.bypay.util.UPOMP;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.JdServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	ActivityController<MainGroupActivity> app;
	MainGroupActivity group;

	@Before
	public void startApp() throws Exception {
		// The port comes from the same jd.server property that AppConfig reads, so the app's
		// requests reach this server.
		JdServer.start(URI.create(System.getProperty("jd.server")).getPort(), "stubs/server/data.txt");
		// Static state outlives a test in the same process, so it is reset here.
		UserSession.isLoggedIn = false;
		UPOMP.setPaidForTest(false);
		app = Robolectric.buildActivity(MainGroupActivity.class).setup();
		group = app.get();
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Runs up to 200 rounds, each with a 20 ms real sleep so HttpFetchThread can run and 20 ms
		// of looper time so posted replies are handled. That is about 4 seconds before the
		// assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	static Intent started() {
		// Peeks without consuming, unlike next.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	static <T extends Activity> ActivityController<T> next(Class<T> type) throws InterruptedException {
		waitUntil(() -> started() != null);
		// Consumes the Intent and builds the activity with it, so its extras arrive.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	Activity tab(String tag) {
		return group.getLocalActivityManager().getActivity(tag);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void press(int button) {
		// Idling runs whatever the button's handler posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	void login(String password) throws InterruptedException {
		// Clears the last toast so an old one cannot end the wait early. The wait ends when the
		// screen is finishing or on any toast.
		ShadowToast.reset();
		click(group, R.id.tab_ready);
		LoginActivity login = next(LoginActivity.class).get();
		type(login, R.id.userCodeEdit, "zhangsan");
		type(login, R.id.passwordEdit, password);
		click(login, R.id.loginButton);
		waitUntil(() -> login.isFinishing() || toast() != null);
	}

	CheckResultActivity search(String to) throws Exception {
		CheckActivity check = (CheckActivity) tab("check");
		type(check, R.id.fromEdit, "北京");
		type(check, R.id.toEdit, to);
		click(check, R.id.searchButton);
		CheckResultActivity result = next(CheckResultActivity.class).get();
		// The handler sets an adapter even when there are no coaches, so this marks the reply as
		// handled.
		waitUntil(() -> result.resultList.getAdapter() != null);
		return result;
	}

	OrderTicketActivity openCoach(String to, int position) throws Exception {
		search(to).resultList.performItemClick(null, position, position);
		return next(OrderTicketActivity.class).get();
	}

	/**
	 * Spinner positions equal counts, so 2 and 1 mean two adult tickets and one child ticket.
	 * Returns the started Intent, or null when the order stopped with a message.
	 */
	Intent submit(OrderTicketActivity order, int adults, int children) throws Exception {
		((Spinner) order.findViewById(R.id.countSpinner)).setSelection(adults);
		((Spinner) order.findViewById(R.id.returnSpinner)).setSelection(children);
		shadowOf(Looper.getMainLooper()).idle();
		click(order, R.id.confirmButton);
		waitUntil(() -> started() != null || !order.progressDialog.isShowing());
		return started();
	}
}
