/*
 * Runs the payment activity end to end: opening from the demo after login, refusing a uid that is
 * not the current user, and sending a temporary account to bind first. It also covers Alipay and
 * bank payment, the order record list, cancelling, and the success page. Results are read from
 * calls.pay and calls.failPay, where 10000 follows a cancel and 10009 a uid that does not match
 * the stored current user. PayTask.setResultStatusForTest sets what the Alipay call returns.
 */
package com.zaldelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.zaldelio.sdk.activitys.TBLAccountActivity;
import com.zaldelio.sdk.activitys.TBLPaymentActivity;
import com.zaldelio.sdk.assistants.MD5;
import com.zaldelio.sdk.fragments.payments.TBLPaySuccessFragment;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.views.XListView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The payment center, each flow from its start, through the stand-in server. */
public class PaymentCenterTest extends SdkTestCase {

	/**
	 * Creates and remembers a regular account, then opens payment for its uid.
	 */
	private TBLPaymentActivity openPaymentOfNewAccount() throws Exception {
		TBLUserModel user = remember(createAccount(phone(), "secret1"));
		return openPayment(user.uid);
	}

	@Test
	public void paymentOpensFromTheDemoAfterALoginAndShowsTheOrder() throws Exception {
		TBLUserModel user = remember(createAccount(phone(), "secret1"));
		MainActivity demo = demo();
		click(demo, R.id.demo_login);
		TBLAccountActivity login = next(demo);
		waitFor(() -> !login.findViewById(R.id.tbl_login_account).isEnabled());
		// A one-click login with the remembered account comes before the charge.
		click(login, R.id.tbl_login_login);

		click(demo, R.id.demo_charge);
		TBLPaymentActivity pay = next(demo);
		assertEquals(user.pp, text(pay, R.id.tbl_payment_user_account));
		// The order shown is built from the demo's charge params.
		assertEquals("￥1", text(pay, R.id.tbl_payment_amount));
		assertEquals("游戏：大话西游", text(pay, R.id.tbl_payment_game_name));
		assertEquals("条目：20颗钻石", text(pay, R.id.tbl_payment_game_item));
		assertEquals("单号：232382923", text(pay, R.id.tbl_payment_game_order));
		// A pay view event with code 114, error 0 and the uid reaches the log.
		waitFor(() -> logHas("component=pay&action=view&code=114&error=0&uid=" + user.uid));
	}

	@Test
	public void paymentWithoutTheLoggedInUserFailsWith10009() throws Exception {
		// With no stored user, and again with a stored user but a different uid, payment fails
		// with 10009 and closes.
		TBLPaymentActivity noUser = openPayment("10001");
		assertEquals(Integer.valueOf(10009), calls.failPay);
		assertTrue(noUser.isFinishing());

		remember(createAccount(phone(), "secret1"));
		calls.failPay = null;
		TBLPaymentActivity otherUid = openPayment("another");
		assertEquals(Integer.valueOf(10009), calls.failPay);
		assertTrue(otherUid.isFinishing());
	}

	@Test
	public void temporaryAccountBindsItsPhoneBeforePaying() throws Exception {
		TBLUserModel temp = remember(temporaryAccount());
		TBLPaymentActivity pay = openPayment(temp.uid);
		// Payment closes itself and opens the account activity with the bind tip.
		waitFor(pay::isFinishing);
		TBLAccountActivity bind = next(pay);
		assertEquals("为了您的支付安全请绑定账号", text(bind, R.id.tbl_register_wrong_tips));

		String pp = phone();
		submitPhoneForm(bind, pp, "bind");
		waitFor(bind::isFinishing);
		assertNull("no notice in the pay-bind flow", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		// After binding, payment opens again showing the new pp. Backing out of it then cancels
		// with 10000.
		TBLPaymentActivity again = next(bind);
		assertEquals(pp, text(again, R.id.tbl_payment_user_account));
		click(again, R.id.tbl_payment_back);
		assertEquals(Integer.valueOf(10000), calls.failPay);
	}

	@Test
	public void temporaryAccountBoundElsewhereShowsTheOrder() throws Exception {
		TBLUserModel temp = remember(temporaryAccount());
		String pp = phone();
		String pass = MD5.encode("secret1");
		// The bind is made directly on the server, so the device still stores the temporary
		// account.
		post("https://login.sdk-host.example/tools/sendcode/", "type=phone&stype=bind&pp=" + pp);
		post("https://login.sdk-host.example/user/bind/", "mutk=" + temp.mutk + "&pp=" + pp + "&pwd=" + pass
				+ "&repwd=" + pass + "&vcode=" + sentCode(pp, "bind"));
		TBLPaymentActivity pay = openPayment(temp.uid);
		// Opening payment picks up the bound pp from the server and saves type "1" locally.
		waitFor(() -> pp.equals(text(pay, R.id.tbl_payment_user_account)));
		assertEquals("单号：A100", text(pay, R.id.tbl_payment_game_order));
		assertEquals("1", UserDBManager.getInstance(pay).currentUser().type);
	}

	@Test
	public void alipayIsUnpaidUntilTheStandInIsSetToPay() throws Exception {
		TBLPaymentActivity pay = openPaymentOfNewAccount();
		click(pay, R.id.tbl_payment_ali);
		// Before the status is set, Alipay shows a 支付失败 (payment failed) toast and no pay callback
		// arrives.
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(calls.pay);

		// With status 9000, the pay callback arrives with code 1 and plat "3".
		PayTask.setResultStatusForTest("9000");
		click(pay, R.id.tbl_payment_ali);
		waitFor(() -> calls.pay != null);
		assertEquals(1, calls.pay.code);
		assertEquals("3", calls.pay.plat);
	}

	@Test
	public void bankPageLoadsTheReturnedUrlGoesBackAndClosesPaid() throws Exception {
		TBLPaymentActivity pay = openPaymentOfNewAccount();
		click(pay, R.id.tbl_payment_bank);
		waitFor(() -> pay.findViewById(R.id.tbl_pay_back_webview) != null);
		// Back from the bank page returns to the method choice, where the Alipay button is present
		// again.
		click(pay, R.id.tbl_payment_back);
		assertNotNull(pay.findViewById(R.id.tbl_payment_ali));

		click(pay, R.id.tbl_payment_bank);
		waitFor(() -> pay.findViewById(R.id.tbl_pay_back_webview) != null);
		WebView web = pay.findViewById(R.id.tbl_pay_back_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://pay.payhost.example/bank/?order="));
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The greedy (?s).* before href takes the last link in the page, not the first.
		String closeUrl = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		// Handing that link to the web view client, as a tap would, reports code 1 and closes
		// payment.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, closeUrl);
		assertEquals(1, calls.pay.code);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void recordsListTheOrdersAndLoadTheNextPage() throws Exception {
		TBLUserModel user = remember(createAccount(phone(), "secret1"));
		// Eleven orders are created: the first ten with platform 3 and the last with platform 1.
		for (int i = 0; i < 11; i++) {
			post("https://pay.sdk-service.example/pay/", "mutk=" + user.mutk + "&uid=" + user.uid
					+ "&gold=10&pay_amount=6&goods_id=1&platform_id=" + (i < 10 ? "3" : "1"));
		}
		TBLPaymentActivity pay = openPayment(user.uid);
		assertEquals("记录", text(pay, R.id.tbl_payment_right));
		click(pay, R.id.tbl_payment_right);
		XListView list = pay.findViewById(R.id.tbl_pay_record_list);
		waitFor(() -> list.getFooterViewsCount() == 1);
		// The adapter counts headers and footers, so 11 here is ten records plus the load-more
		// footer. The newest, platform 1 order is at index 0 and shows as 网银 (online banking).
		assertEquals(11, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("网银-10金币", ((TextView) newest.findViewById(R.id.tbl_item_pay_label)).getText().toString());
		assertEquals("6", ((TextView) newest.findViewById(R.id.tbl_item_pay_money)).getText().toString());
		assertEquals("待支付", ((TextView) newest.findViewById(R.id.tbl_item_pay_status)).getText().toString());
		assertTrue(((TextView) newest.findViewById(R.id.tbl_item_pay_time)).getText().length() > 0);
		assertNotNull(((ImageView) newest.findViewById(R.id.tbl_item_pay_icon)).getDrawable());

		// Index 10 is the footer. Clicking it calls onLoadMore, after which there are 11 records
		// and no footer.
		list.getAdapter().getView(10, null, list).performClick();
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(11, list.getAdapter().getCount());
	}

	@Test
	public void backButtonAndBackKeyCancelThePayment() throws Exception {
		TBLPaymentActivity pay = openPaymentOfNewAccount();
		click(pay, R.id.tbl_payment_back);
		// The back button and the back key both cancel with 10000.
		assertEquals(Integer.valueOf(10000), calls.failPay);
		assertTrue(pay.isFinishing());

		calls.failPay = null;
		TBLPaymentActivity again = openPayment(UserDBManager.getInstance(pay).currentUser().uid);
		again.onBackPressed();
		assertEquals(Integer.valueOf(10000), calls.failPay);
	}

	@Test
	public void paySuccessScreenGoesHomeAndDialsTheServicePhone() throws Exception {
		TBLPaymentActivity pay = openPaymentOfNewAccount();
		TBLPaySuccessFragment success = new TBLPaySuccessFragment();
		// The listener is set before the fragment is committed, so the fragment's buttons can
		// reach the activity.
		success.setPageChangeListener(pay);
		pay.getSupportFragmentManager().beginTransaction().replace(R.id.payment_content, success).commit();
		pay.getSupportFragmentManager().executePendingTransactions();
		click(pay, R.id.tbl_pay_success_service_phone);
		Intent dial = shadowOf(pay).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The service phone opens the dialer with the fixed number, and back closes payment.
		assertEquals("tel:4008001234", dial.getDataString());
		click(pay, R.id.tbl_pay_success_back);
		assertTrue(pay.isFinishing());
	}
}
