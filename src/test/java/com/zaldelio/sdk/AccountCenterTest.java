/*
 * Drives the account activity end to end by typing into fields and clicking buttons. It then
 * checks the tips on screen, the locally stored current user, the login callback recorded in
 * calls, and what the server now accepts. Tests build their own accounts with createAccount, phone
 * or mail, and may make one the remembered user with remember before opening the screen. Each test
 * follows one flow: password login, captcha, quick login, account switching, logout, registration,
 * password change or reset, binding a temporary account, the notice popup, or cancelling. A login
 * counts only when calls.login holds code 1 and a non-empty access token.
 */
package com.zaldelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zaldelio.sdk.activitys.TBLAccountActivity;
import com.zaldelio.sdk.assistants.MD5;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLUserModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account center, each flow from its start, through the stand-in server. */
public class AccountCenterTest extends SdkTestCase {
	/**
	 * Posted to directly with pp and the MD5 of a password to confirm which password the server
	 * now accepts.
	 */
	static final String LOGIN_URL = "https://login.account-service.example/user/login/";

	/**
	 * Returns the newest popup the Robolectric application has seen. The notice and the account
	 * switcher both show up here, so tests compare identities to tell them apart.
	 */
	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * A locked field is how the screen shows a loaded remembered account, so tests wait for
	 * isEnabled to turn false.
	 */
	private static boolean enabled(TBLAccountActivity a, int id) {
		return a.findViewById(id).isEnabled();
	}

	/**
	 * Passes once the login callback has arrived with code 1 and a token. Passing null for uid
	 * skips the uid check for flows that create the account during the test, such as quick login
	 * and registration.
	 */
	private void awaitLogin(String uid) {
		waitFor(() -> calls.login != null);
		assertEquals(1, calls.login.code);
		assertFalse(calls.login.access_token.isEmpty());
		if (uid != null) {
			assertEquals(uid, calls.login.uid);
		}
	}

	@Test
	public void openFromDemoShowsLoginPageVersionAndReportsEvent101() throws Exception {
		MainActivity demo = demo();
		click(demo, R.id.demo_login);
		TBLAccountActivity a = next(demo);
		assertEquals("版本号:1.0.4", text(a, R.id.tbl_sdk_ver));
		assertNotNull(a.findViewById(R.id.tbl_login_login));
		waitFor(() -> logHas("component=sdk&action=view&code=101"));
	}

	@Test
	public void passwordLoginChecksInputShowsServerErrorAndLogsIn() throws Exception {
		String pp = phone();
		TBLUserModel user = createAccount(pp, "secret1");
		TBLAccountActivity a = openAccount();
		// With both fields empty, the account tip shows before any password check.
		click(a, R.id.tbl_login_login);
		assertEquals("\u8bf7\u8f93\u5165\u8d26\u53f7", text(a, R.id.tbl_login_wrong_tips));
		type(a, R.id.tbl_login_account, pp);
		// A 3-character password fails the 6–18 length rule locally, before any request is sent.
		type(a, R.id.tbl_login_pass, "123");
		click(a, R.id.tbl_login_login);
		assertEquals("密码长度为6-18", text(a, R.id.tbl_login_wrong_tips));
		type(a, R.id.tbl_login_pass, "wrong12");
		// A well-formed but wrong password reaches the server, and the server's error text is
		// shown.
		assertEquals("账号或密码错误", tipAfterClick(a, R.id.tbl_login_wrong_tips, R.id.tbl_login_login));

		type(a, R.id.tbl_login_pass, "secret1");
		click(a, R.id.tbl_login_login);
		// The right password logs in as the created uid, saves pp as the current user and finishes
		// the activity.
		awaitLogin(user.uid);
		assertEquals(pp, UserDBManager.getInstance(a).currentUser().pp);
		assertTrue(a.isFinishing());
	}

	@Test
	public void captchaShowsAfterThreeWrongPasswordsAndTheRightCodeLogsIn() throws Exception {
		String pp = phone();
		TBLUserModel user = createAccount(pp, "secret1");
		TBLAccountActivity a = openAccount();
		type(a, R.id.tbl_login_account, pp);
		type(a, R.id.tbl_login_pass, "wrong12");
		// Three failed attempts, each waiting for its tip, make the captcha row visible.
		for (int i = 0; i < 3; i++) {
			tipAfterClick(a, R.id.tbl_login_wrong_tips, R.id.tbl_login_login);
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.tbl_login_vcode_layout).getVisibility());
		ImageView captcha = a.findViewById(R.id.tbl_login_vrification_img);
		// Waits until the captcha bitmap, 140 pixels wide, has been set on the image view.
		waitFor(() -> ((BitmapDrawable) captcha.getDrawable()).getBitmap().getWidth() == 140);
		String log = newLog();
		// Takes the last "CAPTCHA <word>: <digits>" entry in the newly written log. The regex
		// keeps only the digits.
		String code = log.substring(log.lastIndexOf("CAPTCHA ")).replaceAll("(?s)^CAPTCHA \\w+: (\\d+).*", "$1");

		// The right password together with the captcha code logs in as the created uid.
		type(a, R.id.tbl_login_pass, "secret1");
		type(a, R.id.tbl_login_vrification, code);
		click(a, R.id.tbl_login_login);
		awaitLogin(user.uid);
	}

	@Test
	public void quickLoginMakesSavesAndLogsInATemporaryAccount() throws Exception {
		TBLAccountActivity a = openAccount();
		// No typing is needed: the quick login button alone creates the account.
		click(a, R.id.tbl_login_quick_login);
		awaitLogin(null);
		TBLUserModel saved = UserDBManager.getInstance(a).currentUser();
		// The quick account is saved with a pp starting with "tbl" and type "2", and it becomes
		// the logged-in uid.
		assertTrue(saved.pp.startsWith("tbl"));
		assertEquals("2", saved.type);
		assertEquals(saved.uid, calls.login.uid);
	}

	@Test
	public void rememberedAccountIsCheckedLockedAndLoggedIn() throws Exception {
		TBLUserModel user = remember(createAccount(phone(), "secret1"));
		TBLAccountActivity a = openAccount();
		// The remembered account fills and locks the account field once loaded. The password field
		// is locked too, so a single click logs in.
		waitFor(() -> !enabled(a, R.id.tbl_login_account));
		assertEquals(user.pp, text(a, R.id.tbl_login_account));
		assertFalse(enabled(a, R.id.tbl_login_pass));
		click(a, R.id.tbl_login_login);
		awaitLogin(user.uid);
	}

	@Test
	public void switchAccountPicksAddsAndDeletesAccounts() throws Exception {
		TBLUserModel first = remember(createAccount(phone(), "secret1"));
		// The pause gives the two saves different times, so the second account is the newer one.
		Thread.sleep(5);
		remember(createAccount(phone(), "secret2"));
		TBLAccountActivity a = openAccount();
		waitFor(() -> !enabled(a, R.id.tbl_login_account) && latestPopup() != null);

		click(a, R.id.tbl_login_switch_account);
		ListView list = latestPopup().getContentView().findViewById(R.id.tbl_accounts_list);
		assertTrue(latestPopup().isShowing());
		// The list has three rows. Picking row 1 loads the older first account and locks the
		// field. Picking row 2 empties and unlocks the field.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		waitFor(() -> first.pp.equals(text(a, R.id.tbl_login_account)) && !enabled(a, R.id.tbl_login_account));

		click(a, R.id.tbl_login_switch_account);
		list.performItemClick(null, 2, 2);
		assertEquals("", text(a, R.id.tbl_login_account));
		assertTrue(enabled(a, R.id.tbl_login_account));

		click(a, R.id.tbl_login_switch_account);
		// By now row 0 holds the first account. Deleting it needs the confirm dialog's positive
		// button, and one stored account is left.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tbl_item_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> UserDBManager.getInstance(a).findUserByUid(first.uid) == null);
		assertEquals(1, UserDBManager.getInstance(a).findAll().size());
	}

	@Test
	public void logoutDropsTheTokenAndClearsTheFields() throws Exception {
		TBLUserModel user = remember(createAccount(phone(), "secret1"));
		TBLAccountActivity a = openAccount();
		// With a remembered account, the forget-password link reads 注销 (log out). Clicking it
		// clears and unlocks the account field.
		waitFor(() -> "注销".equals(text(a, R.id.tbl_login_forget_pass)));
		click(a, R.id.tbl_login_forget_pass);
		waitFor(() -> text(a, R.id.tbl_login_account).isEmpty());
		assertTrue(enabled(a, R.id.tbl_login_account));
		// The server answers code 0 when checking the old mutk, so logout also dropped the token
		// on the server.
		assertEquals(0, post("https://login.account-service.example/user/checkmutk/", "mutk=" + user.mutk).getInt("code"));
	}

	@Test
	public void registerByPhoneCountsDownChecksInputAndLogsIn() throws Exception {
		TBLAccountActivity a = openAccount();
		click(a, R.id.tbl_login_regist);
		// A 5-digit number fails the phone format check before any code is sent.
		type(a, R.id.tbl_register_phone_account, "12345");
		click(a, R.id.tbl_register_phone_verification_btn);
		assertEquals("手机号格式不正确", text(a, R.id.tbl_register_wrong_tips));

		String pp = phone();
		// sentCode(pp, "reg") supplies the registration code issued for this number.
		leaveDuringCountdown(a, R.id.tbl_register_phone_account, R.id.tbl_register_phone_verification_btn, pp);
		type(a, R.id.tbl_register_phone_verification, sentCode(pp, "reg"));
		type(a, R.id.tbl_register_phone_new_pass, "secret1");
		type(a, R.id.tbl_register_phone_confirm_pass, "secret2");
		// Mismatched passwords stop at a tip. Matching ones log in and store the new phone as the
		// current user.
		click(a, R.id.tbl_register_phone_next);
		assertEquals("两次密码不一致", text(a, R.id.tbl_register_wrong_tips));

		type(a, R.id.tbl_register_phone_confirm_pass, "secret1");
		click(a, R.id.tbl_register_phone_next);
		awaitLogin(null);
		assertEquals(pp, UserDBManager.getInstance(a).currentUser().pp);
	}

	@Test
	public void registerByMailChecksTheAddressAndLogsIn() throws Exception {
		TBLAccountActivity a = openAccount();
		click(a, R.id.tbl_login_regist);
		click(a, R.id.tbl_register_phone_email);
		// An address with no @ fails the mail format check before any code is sent.
		type(a, R.id.tbl_register_mail_account, "not-a-mail");
		click(a, R.id.tbl_register_mail_verification_btn);
		assertEquals("邮箱格式不正确", text(a, R.id.tbl_register_mail_wrong_tips));

		String pp = mail();
		// The "reg" form registers the address, logs in, and makes the address the current user.
		submitMailForm(a, pp, "reg");
		awaitLogin(null);
		assertEquals(pp, UserDBManager.getInstance(a).currentUser().pp);
	}

	@Test
	public void changePasswordChecksTheConfirmationAndLogsIn() throws Exception {
		String pp = phone();
		TBLUserModel user = remember(createAccount(pp, "secret1"));
		TBLAccountActivity a = openAccount();
		// For a remembered regular account this link reads 修改密码 (change password). openBindPage
		// shows that a temporary account gets 关联 on the same view.
		waitFor(() -> "修改密码".equals(text(a, R.id.tbl_login_edit_pass)));
		click(a, R.id.tbl_login_edit_pass);
		type(a, R.id.tbl_editpass_old_pass, "secret1");
		type(a, R.id.tbl_editpass_new_pass, "secret2");
		type(a, R.id.tbl_editpass_confirm_pass, "secret3");
		// A confirmation that differs from the new password stops at a tip without a request.
		click(a, R.id.tbl_edit_pass_btn);
		assertEquals("两次密码输入不一致", text(a, R.id.tbl_editpass_wrong_tips));

		type(a, R.id.tbl_editpass_confirm_pass, "secret2");
		click(a, R.id.tbl_edit_pass_btn);
		awaitLogin(user.uid);
		// After the change, a direct login with the MD5 of the new password returns code 1.
		assertEquals(1, post(LOGIN_URL, "pp=" + pp + "&pwd=" + MD5.encode("secret2")).getInt("code"));
	}

	@Test
	public void findPasswordPageLeadsToPhoneAndMail() throws Exception {
		TBLAccountActivity a = openAccount();
		// The same link opens the find-password page when no account is remembered. From there the
		// phone and mail pages open, and back returns between them.
		click(a, R.id.tbl_login_forget_pass);
		click(a, R.id.tbl_find_pass_phone);
		assertNotNull(a.findViewById(R.id.tbl_find_pass_phone_account));
		click(a, R.id.tbl_find_pass_phone_back);
		click(a, R.id.tbl_find_pass_mail);
		assertNotNull(a.findViewById(R.id.tbl_find_pass_mail_account));
	}

	@Test
	public void resetPasswordByPhoneNeedsTheCodeAndLogsIn() throws Exception {
		String pp = phone();
		TBLUserModel user = createAccount(pp, "secret1");
		TBLAccountActivity a = openAccount();
		click(a, R.id.tbl_login_forget_pass);
		click(a, R.id.tbl_find_pass_phone);
		type(a, R.id.tbl_find_pass_phone_account, pp);
		type(a, R.id.tbl_find_pass_phone_new_pass, "secret2");
		type(a, R.id.tbl_find_pass_phone_pass_confirm, "secret2");
		// Even with matching passwords, an empty code stops the form at the code tip.
		click(a, R.id.tbl_find_pass_phone_btn);
		assertEquals("请输入验证码", text(a, R.id.tbl_find_pass_phone_wrong_tips));

		// A code requested with purpose "reset" lets the phone reset log in as the same uid, and
		// the server then accepts the new password.
		leaveDuringCountdown(a, R.id.tbl_find_pass_phone_account, R.id.tbl_find_pass_phone_vrification_btn, pp);
		type(a, R.id.tbl_find_pass_phone_vrification, sentCode(pp, "reset"));
		type(a, R.id.tbl_find_pass_phone_new_pass, "secret2");
		type(a, R.id.tbl_find_pass_phone_pass_confirm, "secret2");
		click(a, R.id.tbl_find_pass_phone_btn);
		awaitLogin(user.uid);
		assertEquals(1, post(LOGIN_URL, "pp=" + pp + "&pwd=" + MD5.encode("secret2")).getInt("code"));
	}

	@Test
	public void resetPasswordByMailLogsIn() throws Exception {
		String pp = mail();
		TBLUserModel user = createAccount(pp, "secret1");
		TBLAccountActivity a = openAccount();
		click(a, R.id.tbl_login_forget_pass);
		click(a, R.id.tbl_find_pass_mail);
		// The mail reset follows the same steps with the address in place of a phone and ends
		// logged in as the same uid.
		leaveDuringCountdown(a, R.id.tbl_find_pass_mail_account, R.id.tbl_find_pass_mail_vrification_btn, pp);
		type(a, R.id.tbl_find_pass_mail_vrification, sentCode(pp, "reset"));
		type(a, R.id.tbl_find_pass_mail_new_pass, "secret2");
		type(a, R.id.tbl_find_pass_mail_pass_confirm, "secret2");
		click(a, R.id.tbl_find_pass_mail_btn);
		awaitLogin(user.uid);
	}

	/** Opens the bind page of a stored temporary account through its "关联" button. */
	private TBLAccountActivity openBindPage(TBLUserModel temp) throws Exception {
		TBLAccountActivity a = openAccount();
		// Waits for both the locked field and the 关联 label, so the click lands on the bind action
		// for the loaded temporary account.
		waitFor(() -> !enabled(a, R.id.tbl_login_account) && "关联".equals(text(a, R.id.tbl_login_edit_pass)));
		click(a, R.id.tbl_login_edit_pass);
		// The bind flow opens on the phone tab.
		assertEquals("手机关联", text(a, R.id.tbl_register_phone_title));
		return a;
	}

	@Test
	public void bindPhoneMakesTheTemporaryAccountRegular() throws Exception {
		TBLUserModel temp = remember(temporaryAccount());
		TBLAccountActivity a = openBindPage(temp);
		// Next with no phone shows the phone tip.
		click(a, R.id.tbl_register_phone_next);
		assertEquals("请输入手机号", text(a, R.id.tbl_register_wrong_tips));

		String pp = phone();
		submitPhoneForm(a, pp, "bind");
		// Binding keeps the temporary uid, stores the new pp and sets type to "1".
		awaitLogin(temp.uid);
		TBLUserModel saved = UserDBManager.getInstance(a).findUserByUid(temp.uid);
		assertEquals(pp, saved.pp);
		assertEquals("1", saved.type);
	}

	@Test
	public void bindMailMakesTheTemporaryAccountRegular() throws Exception {
		TBLUserModel temp = remember(temporaryAccount());
		TBLAccountActivity a = openBindPage(temp);
		// The mail tab of the bind page is titled 邮箱关联, and binding by mail also sets type "1".
		click(a, R.id.tbl_register_phone_email);
		assertEquals("邮箱关联", text(a, R.id.tbl_register_mail_title));
		String pp = mail();
		submitMailForm(a, pp, "bind");
		awaitLogin(temp.uid);
		assertEquals("1", UserDBManager.getInstance(a).findUserByUid(temp.uid).type);
	}

	@Test
	public void noticeShowsOverLoginClosesAndLeavesWithThePage() throws Exception {
		TBLAccountActivity a = openAccount();
		// The notice opens over the login page with HTML loaded for game 2001, and its close
		// button hides it.
		waitFor(() -> latestPopup() != null && latestPopup().isShowing());
		PopupWindow notice = latestPopup();
		WebView web = notice.getContentView().findViewById(R.id.tbl_notice_web);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("stand-in notice for game 2001"));
		notice.getContentView().findViewById(R.id.tbl_notice_close_btn).performClick();
		assertFalse(notice.isShowing());

		// A second screen shows a new notice. Moving to the register page hides it, so the notice
		// does not stay over other pages.
		TBLAccountActivity b = openAccount();
		waitFor(() -> latestPopup() != notice && latestPopup().isShowing());
		click(b, R.id.tbl_login_regist);
		assertFalse(latestPopup().isShowing());
	}

	@Test
	public void backOnTheLoginPageCancelsLogin() throws Exception {
		Calls earlier = new Calls();
		// an earlier caller whose login screen closed without a result
		TBLUserCenter.initClient(demo(), TBLUserCenter.ACTION_TYPE_LOGIN, earlier, params(null));
		TBLAccountActivity a = openAccount();
		// Back on the login page reports code 10000 only to the callback from the latest start.
		// The earlier caller's failLogin stays null.
		a.onBackPressed();
		assertEquals(Integer.valueOf(10000), calls.failLogin);
		assertNull(earlier.failLogin);
		assertTrue(a.isFinishing());
	}
}
