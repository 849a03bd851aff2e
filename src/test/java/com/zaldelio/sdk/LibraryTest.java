/*
 * Checks the helpers the screens call: event reporting, the local user store, request signing,
 * Alipay result parsing, captcha loading, input checks, dialling and screen size. user builds a
 * regular account record with pp "pp"+uid and type "1".
 */
package com.zaldelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.zaldelio.sdk.alipay.Result;
import com.zaldelio.sdk.assistants.ParamsMap;
import com.zaldelio.sdk.assistants.TBLParamsMap;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.DeviceUtils;
import com.zaldelio.sdk.utils.ReportTool;
import com.zaldelio.sdk.utils.Tools;
import com.zaldelio.sdk.utils.VolleyUtils;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The library calls the screens rest on. */
public class LibraryTest extends SdkTestCase {

	private static TBLUserModel user(String uid, String mutk) {
		TBLUserModel user = new TBLUserModel();
		user.uid = uid;
		user.mutk = mutk;
		user.pp = "pp" + uid;
		user.type = "1";
		return user;
	}

	@Test
	public void reportSendsEveryFieldWithTheCurrentUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		remember(user("4242", "m"));
		ReportTool.report(app, 102, "login", "error", 10003);
		// The device id must be the same on every call, since it goes into each report.
		String did = DeviceUtils.getId(app);
		assertEquals(did, DeviceUtils.getId(app));
		// The line lists every field in order: device id with did_type 2, OS release, SDK version,
		// supplier and game ids, component, action, code 102 as passed, error 10003, and the
		// remembered uid 4242.
		waitFor(() -> logHas("REPORT did=" + did + "&did_type=2&sys_ver=" + Build.VERSION.RELEASE
				+ "&sdk_ver=1.0.4&supplier_id=1001&gid=2001&component=login&action=error&code=102&error=10003&uid=4242\n"));
	}

	@Test
	public void userStoreUpdatesByUidAndKeepsTheNewestFirst() throws Exception {
		UserDBManager db = UserDBManager.getInstance(RuntimeEnvironment.getApplication());
		// An empty store has no current user and no rows, and deleteCurrentUser reports false.
		assertNull(db.currentUser());
		assertTrue(db.findAll().isEmpty());
		assertFalse(db.deleteCurrentUser());

		assertTrue(db.saveOrUpdateUser(user("1", "old")));
		// Short sleeps give distinct save times, so the latest save becomes the current user.
		Thread.sleep(5);
		assertTrue(db.saveOrUpdateUser(user("2", "b")));
		assertEquals("2", db.currentUser().uid);
		Thread.sleep(5);
		// Saving uid 1 again updates its row instead of adding one. Two rows remain, and uid 1
		// moves to the front with mutk "new".
		assertTrue(db.saveOrUpdateUser(user("1", "new")));
		assertEquals(2, db.findAll().size());
		assertEquals("1", db.findAll().get(0).uid);
		assertEquals("new", db.findUserByUid("1").mutk);
		// existUser matches by uid, even when mutk is null.
		assertTrue(db.existUser(user("2", null)));

		// Deleting the current user removes uid 1. Deleting uid 2 twice returns true, then false,
		// leaving no current user.
		assertTrue(db.deleteCurrentUser());
		assertNull(db.findUserByUid("1"));
		assertTrue(db.deleteUser(user("2", null)));
		assertFalse(db.deleteUser(user("2", null)));
		assertNull(db.currentUser());
	}

	@Test
	public void signIsTheMd5OfTheSortedEncodedParamsAndTheKey() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("b", "2");
		params.put("a", "x y");
		params.put("c", "");
		params.put("d", "游戏");
		// The copy is taken before signing because setSign adds "sign" to the map it is given.
		HashMap<String, String> copy = new HashMap<String, String>(params);
		// md5("a=x+y&b=2&c=&d=%E6%B8%B8%E6%88%8Fk"), worked out apart from the SDK
		String expected = "fe5c746bb0518d14922fbbabdd42fdd7";
		// TBLParamsMap and ParamsMap must each match the digest above and store it under "sign".
		new TBLParamsMap<String, String>().setSign(params, "k");
		assertEquals(expected, params.get("sign"));
		new ParamsMap<String, String>().setSign(copy, "k");
		assertEquals(expected, copy.get("sign"));
	}

	@Test
	public void alipayResultGivesItsStatus() {
		assertEquals("9000", new Result("resultStatus={9000};memo={ok};result={a=\"1\"}").resultStatus);
		// The order of fields does not matter, and a string without resultStatus leaves null.
		assertEquals("6001", new Result("memo={};resultStatus={6001};result={}").resultStatus);
		assertNull(new Result("memo={none}").resultStatus);
	}

	@Test
	public void captchaImageIsLoadedIntoTheView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ImageView view = new ImageView(activity);
		// The captcha URL loads a 140-pixel-wide bitmap into the view.
		VolleyUtils.getInstance(activity).disPlayVcodeImg("https://login.account-service.example/tools/getlogincode/", view);
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 140);

		VolleyError[] failed = new VolleyError[1];
		// An unknown path must reach the error listener. The success listener does nothing.
		VolleyUtils.getInstance(activity).getVcodeImg("https://login.account-service.example/tools/none/",
				response -> {}, error -> failed[0] = error);
		waitFor(() -> failed[0] != null);
	}

	@Test
	public void toolsCheckAccountsPasswordsAndForms() {
		assertTrue(Tools.checkEmail("a.b@example.com"));
		assertFalse(Tools.checkEmail("a.b@example"));
		assertTrue(Tools.isMobileNO("13912345678"));
		assertFalse(Tools.isMobileNO("2391234567"));
		// checkPwdLen returns true for a length outside 6–18: 5 and 19 characters give true, 6 and
		// 18 give false.
		assertTrue(Tools.checkPwdLen("12345"));
		assertFalse(Tools.checkPwdLen("123456"));
		assertFalse(Tools.checkPwdLen("123456789012345678"));
		assertTrue(Tools.checkPwdLen("1234567890123456789"));

		// getVcodeAllowable returns a tip for bad input and null when a code may be requested.
		assertEquals("请输入手机号", Tools.getVcodeAllowable(Tools.TYPE_PHONE, ""));
		assertEquals("邮箱格式不正确", Tools.getVcodeAllowable(Tools.TYPE_MAIL, "a@"));
		assertNull(Tools.getVcodeAllowable(Tools.TYPE_MAIL, "a@b.cn"));

		String phone = "13912345678";
		// submitAllowable checks the account format, code, password, length, confirmation and
		// match in that order, and returns the first tip. Null means the form may be sent, and
		// type 9 gives null even with empty fields.
		assertEquals("手机号格式不正确", Tools.submitAllowable(Tools.TYPE_PHONE, "139", "1", "secret1", "secret1"));
		assertEquals("请输入验证码", Tools.submitAllowable(Tools.TYPE_PHONE, phone, "", "secret1", "secret1"));
		assertEquals("请输入密码", Tools.submitAllowable(Tools.TYPE_PHONE, phone, "1", "", "secret1"));
		assertEquals("密码长度为6-18", Tools.submitAllowable(Tools.TYPE_PHONE, phone, "1", "123", "123"));
		assertEquals("请输入确认密码", Tools.submitAllowable(Tools.TYPE_PHONE, phone, "1", "secret1", ""));
		assertEquals("两次密码不一致", Tools.submitAllowable(Tools.TYPE_MAIL, "a@b.cn", "1", "secret1", "secret2"));
		assertNull(Tools.submitAllowable(Tools.TYPE_MAIL, "a@b.cn", "1", "secret1", "secret1"));
		assertNull(Tools.submitAllowable(9, "", "", "", ""));
	}

	@Test
	public void toolsDialAndMeasureTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Tools.callPhone(activity, "4008001234");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// getHight equals the shorter screen side.
		assertEquals(Math.min(dm.widthPixels, dm.heightPixels), Tools.getHight(activity));
	}
}
