/*
 * Robolectric tests that drive the app from its main tab group through helpers inherited from
 * AppTest, covering the login gate on the order and contact tabs, login errors, stored contacts,
 * the more page and the exit prompt. UserSession is static, and each test expects to begin logged
 * out: the first reaches LoginActivity from the card tab, and the last reaches it by changing the
 * password.
 */
package com.privavo.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privavo.jd.config.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
	@Test
	public void tabsOpenTheirScreensOrderAndContactsOnlyLoggedInAndBackAsksToExit() throws Exception {
		assertTrue(tab("check") instanceof CheckActivity);
		click(group, R.id.tab_more);
		assertTrue(tab("more") instanceof MoreActivity);
		click(group, R.id.tab_card);
		// Before login the card tab opens no manage screen and starts LoginActivity instead.
		assertNull(tab("manage"));
		next(LoginActivity.class);

		// Back asks before exiting: the negative button keeps the group open, and the positive one
		// finishes it.
		group.onBackPressed();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(group.isFinishing());
		group.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(group.isFinishing());
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPasswordThenKeepsTheUser() throws Exception {
		click(group, R.id.tab_ready);
		LoginActivity login = next(LoginActivity.class).get();
		click(login, R.id.loginButton);
		assertEquals("请输入用户名和密码", toast());
		// The password 654321 is refused and leaves the session logged out; 123456 then logs in as
		// 张三.
		login("654321");
		assertEquals("用户名或密码错误", toast());
		assertFalse(UserSession.isLoggedIn);

		login("123456");
		assertTrue(UserSession.isLoggedIn);
		assertEquals("张三", UserSession.userName);
		click(group, R.id.tab_ready);
		assertTrue(tab("my_order") instanceof MyOrderActivity);
	}

	@Test
	public void contactsAreAddedListedDeletedAndKept() throws Exception {
		login("123456");
		click(group, R.id.tab_card);
		ContactManageActivity contacts = (ContactManageActivity) tab("manage");
		type(contacts, R.id.nameEdit, "王五");
		click(contacts, R.id.addButton);
		// A name without an ID number is refused, so only the two full entries below end up in the
		// list.
		assertEquals("请输入姓名和身份证号", toast());
		type(contacts, R.id.idCardEdit, "110101200001010011");
		click(contacts, R.id.addButton);
		type(contacts, R.id.nameEdit, "赵六");
		type(contacts, R.id.idCardEdit, "110101200101010022");
		click(contacts, R.id.addButton);
		assertEquals(2, contacts.contactList.getCount());

		// Long-clicking the first row and confirming deletes 王五; a freshly set-up activity still
		// lists 赵六 alone, shown as name, two spaces and ID, so contacts outlive the activity.
		contacts.contactList.getOnItemLongClickListener().onItemLongClick(contacts.contactList, null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		ListView kept = Robolectric.setupActivity(ContactManageActivity.class).contactList;
		assertEquals(1, kept.getCount());
		assertEquals("赵六  110101200101010022", kept.getItemAtPosition(0));
	}

	/**
	 * Opens the change-password dialog and fills its first two child views as the old and new
	 * password, so it relies on that child order.
	 */
	void changePassword(MoreActivity more, String old, String password) {
		click(more, R.id.MoreItemChangePassword);
		ViewGroup fields = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((TextView) fields.getChildAt(0)).setText(old);
		((TextView) fields.getChildAt(1)).setText(password);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void moreShowsVersionTextPageUpdateAndChangesPasswordAndLogsOut() throws Exception {
		click(group, R.id.tab_more);
		MoreActivity more = (MoreActivity) tab("more");
		assertEquals(" 软件版本：1.0", text(more, R.id.MoreVersionText));
		click(more, R.id.MoreItemHelp);
		MoreTextActivity help = next(MoreTextActivity.class).get();
		// The help text arrives later, so the test polls until it appears.
		waitUntil(() -> text(help, R.id.more_text).startsWith("使用帮助："));
		assertEquals("使用帮助", text(help, R.id.MoreText_Title));
		click(help, R.id.BackButton);
		assertTrue(help.isFinishing());
		click(more, R.id.MoreItemUpdate);
		waitUntil(() -> "发现新版本：1.1".equals(toast()));

		// While logged out, this item leads to login first. After that the wrong old password is
		// refused and the right one accepted, and logging in again with abc after logout proves
		// the change held.
		click(more, R.id.MoreItemChangePassword);
		next(LoginActivity.class);
		login("123456");
		changePassword(more, "000000", "abc");
		waitUntil(() -> "原密码错误".equals(toast()));
		changePassword(more, "123456", "abc");
		waitUntil(() -> "密码修改成功".equals(toast()));
		click(more, R.id.MoreItemLogout);
		assertFalse(UserSession.isLoggedIn);
		login("abc");
		assertTrue(UserSession.isLoggedIn);
	}
}
