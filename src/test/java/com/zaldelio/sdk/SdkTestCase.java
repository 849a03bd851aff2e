package com.zaldelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.zaldelio.sdk.activitys.TBLAccountActivity;
import com.zaldelio.sdk.activitys.TBLPaymentActivity;
import com.zaldelio.sdk.assistants.MD5;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLResultMsg;
import com.zaldelio.sdk.models.TBLTransferParams;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.JsonUtils;
import com.zaldelio.sdk.utils.VolleyUtils;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against the stand-in server (started here when nothing answers on port 80) with
 * the SDK's singletons reset, and gives the steps the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	static final Path LOG = Paths.get("target/stand-in.log");
	static final Random RANDOM = new Random();
	protected final Calls calls = new Calls();
	private long logMark;

	@BeforeClass
	public static void startStandIn() throws Exception {
		if (answers()) {
			return;
		}
		Files.createDirectories(LOG.getParent());
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/StandInServer.java").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(LOG.toFile())).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 600 && !answers(); i++) {
			Thread.sleep(100);
		}
		assertTrue("stand-in server did not start, see " + LOG, answers());
	}

	private static boolean answers() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Before
	public void resetSdk() throws Exception {
		Object volley = staticField(VolleyUtils.class, "mInstance", null);
		if (volley != null) {
			Field queue = VolleyUtils.class.getDeclaredField("mRequestQueue");
			queue.setAccessible(true);
			((RequestQueue) queue.get(volley)).stop();
		}
		staticField(UserDBManager.class, "mManager", null);
		TBLUserCenter.mUserCenter = null;
		PayTask.setResultStatusForTest("6001");
		logMark = LOG.toFile().length();
	}

	private static Object staticField(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/** What the stand-in server printed since this test began. */
	protected String newLog() throws Exception {
		byte[] all = Files.readAllBytes(LOG);
		return new String(all, (int) logMark, all.length - (int) logMark, StandardCharsets.UTF_8);
	}

	/** The code the stand-in sent to pp for stype, read from its output as a person reads the SMS. */
	protected String sentCode(String pp, String stype) throws Exception {
		String line = " to " + pp + " (" + stype + "): ";
		waitFor(() -> logHas(line));
		String log = newLog();
		int at = log.lastIndexOf(line) + line.length();
		return log.substring(at, log.indexOf('\n', at));
	}

	protected boolean logHas(String text) {
		try {
			return newLog().contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	/** A form POST straight to the stand-in server, as another device of the user would send it. */
	protected static JSONObject post(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	protected static String phone() {
		return "139" + (10000000 + RANDOM.nextInt(89999999));
	}

	protected static String mail() {
		return "u" + RANDOM.nextInt(Integer.MAX_VALUE) + "@example.com";
	}

	/** A regular account made on the stand-in server, not stored on this device. */
	protected TBLUserModel createAccount(String pp, String pwd) throws Exception {
		String host = "http://login.gamesdk.example/";
		post(host + "tools/sendcode/", "type=phone&stype=reg&pp=" + pp);
		String pass = MD5.encode(pwd);
		JSONObject reply = post(host + "user/reg/", "pp=" + pp + "&pwd=" + pass + "&repwd=" + pass
				+ "&vcode=" + sentCode(pp, "reg"));
		return JsonUtils.qkJson2UserModel(reply.getString("data"));
	}

	protected TBLUserModel temporaryAccount() throws Exception {
		JSONObject reply = post("http://login.gamesdk.example/user/qk_reg/", "");
		return JsonUtils.qkJson2UserModel(reply.getString("data"));
	}

	protected TBLUserModel remember(TBLUserModel user) {
		assertTrue(UserDBManager.getInstance(RuntimeEnvironment.getApplication()).saveOrUpdateUser(user));
		return user;
	}

	protected static TBLTransferParams params(String uid) {
		TBLTransferParams params = new TBLTransferParams();
		params.uid = uid;
		params.frm = "test";
		params.fdata = "test data";
		params.cp_param = "1";
		params.goodsId = 1;
		params.gold = 10;
		params.sid = 1;
		params.pay_amount = 6;
		params.gameName = "game";
		params.goodsItem = "60 gems";
		params.ordernum = "A100";
		return params;
	}

	/** The demo app, started as Android starts it. */
	protected static MainActivity demo() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The activity that from asked Android to start, started. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	protected TBLAccountActivity openAccount() throws Exception {
		MainActivity host = demo();
		TBLUserCenter.initClient(host, TBLUserCenter.ACTION_TYPE_LOGIN, calls, params(null));
		return next(host);
	}

	protected TBLPaymentActivity openPayment(String uid) throws Exception {
		MainActivity host = demo();
		TBLUserCenter.initClient(host, TBLUserCenter.ACTION_TYPE_CHARGE, calls, params(uid));
		return next(host);
	}

	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// runs what is due on the main thread and lets Android's clock follow the real one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the server's answer that puts a tip into the view with the given id. */
	protected static String tipAfterClick(Activity a, int tipId, int buttonId) {
		type(a, tipId, "");
		click(a, buttonId);
		waitFor(() -> !text(a, tipId).isEmpty());
		return text(a, tipId);
	}

	/**
	 * Asks for a code for account, leaves the app during the countdown and comes back: the code
	 * button is usable again. The page cleared its fields, so account is typed in again.
	 */
	protected static void leaveDuringCountdown(Activity a, int accountId, int buttonId, String account) {
		type(a, accountId, account);
		click(a, buttonId);
		waitFor(() -> text(a, buttonId).endsWith("秒"));
		assertFalse(a.findViewById(buttonId).isEnabled());
		Instrumentation host = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		host.callActivityOnPause(a);
		host.callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.findViewById(buttonId).isEnabled());
		assertEquals("获取验证码", text(a, buttonId));
		type(a, accountId, account);
	}

	/** Fills the phone form (register or bind) with the code the stand-in sent, and submits it. */
	protected void submitPhoneForm(Activity a, String pp, String stype) throws Exception {
		leaveDuringCountdown(a, R.id.tbl_register_phone_account, R.id.tbl_register_phone_verification_btn, pp);
		type(a, R.id.tbl_register_phone_verification, sentCode(pp, stype));
		type(a, R.id.tbl_register_phone_new_pass, "secret1");
		type(a, R.id.tbl_register_phone_confirm_pass, "secret1");
		click(a, R.id.tbl_register_phone_next);
	}

	/** The same on the mail form. */
	protected void submitMailForm(Activity a, String pp, String stype) throws Exception {
		leaveDuringCountdown(a, R.id.tbl_register_mail_account, R.id.tbl_register_mail_verification_btn, pp);
		type(a, R.id.tbl_register_mail_verification, sentCode(pp, stype));
		type(a, R.id.tbl_register_mail_new_pass, "secret1");
		type(a, R.id.tbl_register_mail_confirm_pass, "secret1");
		click(a, R.id.tbl_register_mail_next);
	}

	/** Records what the SDK hands back to its caller. */
	protected static class Calls implements ITBLCallback {
		TBLResultMsg login, pay;
		Integer failLogin, failPay;

		public void loginCallBack(TBLResultMsg resultMsg) {
			login = resultMsg;
		}

		public void failLoginCallBack(int failCode) {
			failLogin = failCode;
		}

		public void payCallBack(TBLResultMsg resultMsg) {
			pay = resultMsg;
		}

		public void failPayCallBack(int failCode) {
			failPay = failCode;
		}
	}
}
