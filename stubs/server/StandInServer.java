/*
 * Stand-in for the game's account, payment and statistics servers, which cannot be reached here.
 * It is not the real service: one plain-Java process that keeps every account, code and order in
 * memory and answers every host name the SDK uses by path, http on 127.0.0.1:80 and https on
 * 127.0.0.1:443. stubs/hosts points those names at this machine (-Djdk.net.hosts.file) and
 * stubs/server.jks, whose certificate names the https hosts, serves TLS.
 *
 * Codes that an SMS or a mail would deliver, captcha codes and statistics reports are printed on
 * standard output, one line each.
 *
 * Run from the project folder: java stubs/server/StandInServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	static final String BANK_HOST = "http://pay.payhost.example/";
	static final SecureRandom RANDOM = new SecureRandom();

	static class User {
		String uid, mutk, type, pp, pwd, accessToken;
	}

	static class Order {
		int id;
		String uid, goodsId, gold, payAmount, platformId, mtime;
		int status = 2;
	}

	final String supplierKey;
	final Properties notices = new Properties();
	final Map<String, User> usersByPp = new HashMap<>();
	final Map<String, User> usersByMutk = new HashMap<>();
	final Map<String, String> sentCodes = new HashMap<>(); // stype:pp -> code
	final Map<String, String> captchas = new HashMap<>(); // cookie value -> code
	final Map<String, Integer> wrongTries = new HashMap<>(); // pp -> wrong passwords in a row
	final List<Order> orders = new ArrayList<>();
	int nextUid = 10001;

	StandInServer(String supplierKey) {
		this.supplierKey = supplierKey;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
		Matcher key = Pattern.compile("TBL_SUPPLIER_KEY\"\\s+android:value=\"([^\"]*)\"").matcher(manifest);
		if (!key.find()) {
			throw new IllegalStateException("no TBL_SUPPLIER_KEY in src/main/AndroidManifest.xml");
		}
		StandInServer server = new StandInServer(key.group(1));
		try (FileInputStream in = new FileInputStream("stubs/server/notices.properties")) {
			server.notices.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", server::handle);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext("stubs/server.jks", "standin")));
		https.createContext("/", server::handle);
		http.start();
		https.start();
		System.out.println("READY stand-in server on 127.0.0.1:80 and :443");
	}

	static SSLContext sslContext(String file, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
			p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (p.containsKey("sign") && !signOk(p)) {
				json(ex, reply(0, "签名错误", null));
				return;
			}
			switch (path) {
			case "/tools/sendcode/": json(ex, sendCode(p)); break;
			case "/tools/getlogincode/": captcha(ex); break;
			case "/user/reg/": json(ex, register(p)); break;
			case "/user/login/": json(ex, login(p, cookies(ex))); break;
			case "/user/qk_reg/": json(ex, quickRegister()); break;
			case "/user/checkmutk/": json(ex, checkMutk(p)); break;
			case "/user/logout/": json(ex, logout(cookies(ex))); break;
			case "/user/setpwd/": json(ex, setPassword(p)); break;
			case "/user/resetpwd/": json(ex, resetPassword(p)); break;
			case "/user/bind/": json(ex, bind(p)); break;
			case "/notice/g": json(ex, notice(p)); break;
			case "/pay/": json(ex, pay(p)); break;
			case "/bank/": html(ex, bankPage(p)); break;
			case "/close/": html(ex, close(p)); break;
			case "/record/": json(ex, record(p)); break;
			case "/":
				System.out.println("REPORT " + ex.getRequestURI().getRawQuery());
				send(ex, 200, "text/plain", new byte[0]);
				break;
			default: send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace(System.out);
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- accounts ----

	String sendCode(Map<String, String> p) {
		String pp = p.get("pp");
		if (isEmpty(pp) || isEmpty(p.get("stype"))) {
			return reply(0, "参数错误", null);
		}
		String code = digits(6);
		sentCodes.put(p.get("stype") + ":" + pp, code);
		System.out.println(("mail".equals(p.get("type")) ? "MAIL to " : "SMS to ") + pp + " (" + p.get("stype") + "): " + code);
		return reply(1, "发送成功", null);
	}

	/** True once: the code that was sent to pp for stype. */
	boolean takeCode(String stype, String pp, String vcode) {
		String key = stype + ":" + pp;
		if (vcode == null || !vcode.equals(sentCodes.get(key))) {
			return false;
		}
		sentCodes.remove(key);
		return true;
	}

	String register(Map<String, String> p) {
		String pp = p.get("pp");
		if (isEmpty(pp) || usersByPp.containsKey(pp)) {
			return reply(0, "账号已存在", null);
		}
		if (!passwordsMatch(p)) {
			return reply(0, "两次密码不一致", null);
		}
		if (!takeCode("reg", pp, p.get("vcode"))) {
			return reply(0, "验证码错误", null);
		}
		User user = newUser(pp, "1");
		user.pwd = p.get("pwd");
		return reply(1, "注册成功", userJson(user));
	}

	String login(Map<String, String> p, Map<String, String> cookies) {
		String pp = p.get("pp");
		User user = usersByPp.get(pp);
		int tries = wrongTries.getOrDefault(pp, 0);
		if (tries >= 3) {
			String cookieCode = null;
			for (Map.Entry<String, String> c : cookies.entrySet()) {
				if (captchas.containsKey(c.getValue())) {
					cookieCode = captchas.remove(c.getValue());
				}
			}
			if (cookieCode == null || !cookieCode.equals(p.get("vcode"))) {
				return reply(-8, "请输入正确的验证码", null);
			}
		}
		if (user == null || user.pwd == null || !user.pwd.equals(p.get("pwd"))) {
			wrongTries.put(pp, tries + 1);
			return reply(tries + 1 >= 3 ? -8 : 0, "账号或密码错误", null);
		}
		wrongTries.remove(pp);
		newSession(user);
		return reply(1, "登录成功", userJson(user));
	}

	void captcha(HttpExchange ex) throws IOException {
		String code = digits(4);
		String cookie = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		captchas.put(cookie, code);
		System.out.println("CAPTCHA " + cookie + ": " + code);
		ex.getResponseHeaders().add("Set-Cookie", "tblcaptcha=" + cookie + "; path=/");
		send(ex, 200, "image/png", captchaPng(code));
	}

	String quickRegister() {
		User user = newUser("tbl" + nextUid, "2");
		return reply(1, "注册成功", userJson(user));
	}

	String checkMutk(Map<String, String> p) {
		User user = usersByMutk.get(p.get("mutk"));
		if (user == null) {
			return reply(0, "登录已失效，请重新登录", null);
		}
		return reply(1, "ok", userJson(user));
	}

	String logout(Map<String, String> cookies) {
		User user = usersByMutk.remove(cookies.get("mutk"));
		if (user != null) {
			user.mutk = null;
		}
		return reply(1, "已注销", null);
	}

	String setPassword(Map<String, String> p) {
		User user = usersByMutk.get(p.get("mutk"));
		if (user == null) {
			return reply(0, "登录已失效，请重新登录", null);
		}
		if (user.pwd == null || !user.pwd.equals(p.get("oldpwd"))) {
			return reply(0, "原密码错误", null);
		}
		if (!passwordsMatch(p)) {
			return reply(0, "两次密码不一致", null);
		}
		user.pwd = p.get("pwd");
		return reply(1, "修改成功", userJson(user));
	}

	String resetPassword(Map<String, String> p) {
		User user = usersByPp.get(p.get("pp"));
		if (user == null) {
			return reply(0, "账号不存在", null);
		}
		if (!passwordsMatch(p)) {
			return reply(0, "两次密码不一致", null);
		}
		if (!takeCode("reset", user.pp, p.get("vcode"))) {
			return reply(0, "验证码错误", null);
		}
		user.pwd = p.get("pwd");
		wrongTries.remove(user.pp);
		newSession(user);
		return reply(1, "密码已重置", userJson(user));
	}

	String bind(Map<String, String> p) {
		User user = usersByMutk.get(p.get("mutk"));
		String pp = p.get("pp");
		if (user == null || !"2".equals(user.type)) {
			return reply(0, "只有临时账号可以关联", null);
		}
		if (isEmpty(pp) || usersByPp.containsKey(pp)) {
			return reply(0, "账号已存在", null);
		}
		if (!passwordsMatch(p)) {
			return reply(0, "两次密码不一致", null);
		}
		if (!takeCode("bind", pp, p.get("vcode"))) {
			return reply(0, "验证码错误", null);
		}
		usersByPp.remove(user.pp);
		user.pp = pp;
		user.pwd = p.get("pwd");
		user.type = "1";
		usersByPp.put(pp, user);
		return reply(1, "关联成功", userJson(user));
	}

	static boolean passwordsMatch(Map<String, String> p) {
		return !isEmpty(p.get("pwd")) && p.get("pwd").equals(p.get("repwd"));
	}

	User newUser(String pp, String type) {
		User user = new User();
		user.uid = String.valueOf(nextUid++);
		user.pp = pp;
		user.type = type;
		usersByPp.put(pp, user);
		newSession(user);
		return user;
	}

	void newSession(User user) {
		if (user.mutk != null) {
			usersByMutk.remove(user.mutk);
		}
		user.mutk = token();
		user.accessToken = token();
		usersByMutk.put(user.mutk, user);
	}

	String notice(Map<String, String> p) {
		String content = notices.getProperty(String.valueOf(p.get("gid")));
		if (content == null) {
			return reply(0, "没有公告", null);
		}
		return reply(1, "ok", "{\"gid\":" + quote(p.get("gid")) + ",\"content\":" + quote(content) + "}");
	}

	// ---- payment ----

	String pay(Map<String, String> p) {
		User user = usersByMutk.get(p.get("mutk"));
		if (user == null || !user.uid.equals(p.get("uid"))) {
			return reply(0, "用户信息不正确请重新登录", null);
		}
		Order order = new Order();
		order.id = orders.size() + 1;
		order.uid = user.uid;
		order.goodsId = p.get("goods_id");
		order.gold = p.get("gold");
		order.payAmount = p.get("pay_amount");
		order.platformId = p.get("platform_id");
		order.mtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		orders.add(order);
		if ("3".equals(order.platformId)) {
			String param = "out_trade_no=\"" + order.id + "\"&subject=\"gold\"&total_fee=\"" + order.payAmount + "\"";
			return reply(1, "ok", "{\"param\":" + quote(param) + "}");
		}
		return reply(1, "ok", "{\"url\":" + quote(BANK_HOST + "bank/?order=" + order.id) + "}");
	}

	String bankPage(Map<String, String> p) {
		return "<html><body><p>stand-in bank, order " + p.get("order") + "</p><a href=\"" + BANK_HOST
				+ "close/?order=" + p.get("order") + "\">pay</a></body></html>";
	}

	String close(Map<String, String> p) {
		for (Order order : orders) {
			if (String.valueOf(order.id).equals(p.get("order"))) {
				order.status = 3;
			}
		}
		return "<html><body>paid</body></html>";
	}

	String record(Map<String, String> p) {
		User user = usersByMutk.get(p.get("mutk"));
		if (user == null) {
			return reply(0, "登录已失效，请重新登录", null);
		}
		int page = Integer.parseInt(p.getOrDefault("page", "1"));
		int num = Integer.parseInt(p.getOrDefault("num", "10"));
		List<Order> mine = new ArrayList<>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			if (orders.get(i).uid.equals(user.uid)) {
				mine.add(orders.get(i));
			}
		}
		StringBuilder list = new StringBuilder();
		for (int i = (page - 1) * num; i < Math.min(page * num, mine.size()); i++) {
			Order o = mine.get(i);
			list.append(list.length() == 0 ? "" : ",").append("{\"order_id\":").append(o.id)
					.append(",\"goods_desc\":\"金币\",\"status\":").append(o.status)
					.append(",\"pay_amount\":").append(quote(o.payAmount)).append(",\"mtime\":").append(quote(o.mtime))
					.append(",\"gold\":").append(quote(o.gold)).append(",\"platform_id\":").append(quote(o.platformId))
					.append(",\"platform_name\":").append(quote("3".equals(o.platformId) ? "支付宝" : "网银")).append("}");
		}
		return reply(1, "ok", "{\"status\":{\"2\":\"待支付\",\"3\":\"支付成功\",\"4\":\"支付失败\"},\"result\":{\"order\":["
				+ list + "]}}");
	}

	// ---- signing, forms and replies ----

	/** The sign as TBLParamsMap.setSign builds it: sorted, URL-encoded pairs, then the key, MD5. */
	boolean signOk(Map<String, String> p) {
		TreeMap<String, String> sorted = new TreeMap<>(p);
		sorted.remove("sign");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		return md5(sb + supplierKey).equals(p.get("sign"));
	}

	static Map<String, String> parseForm(String form) {
		Map<String, String> map = new HashMap<>();
		if (form == null || form.isEmpty()) {
			return map;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> map = new HashMap<>();
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
				}
			}
		}
		return map;
	}

	static String reply(int code, String msg, String data) {
		return "{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"data\":" + (data == null ? "\"\"" : quote(data)) + "}";
	}

	static String userJson(User u) {
		return "{\"uid\":" + quote(u.uid) + ",\"mutk\":" + quote(u.mutk) + ",\"type\":" + quote(u.type)
				+ ",\"pp\":" + quote(u.pp) + ",\"access_token\":" + quote(u.accessToken) + "}";
	}

	static String quote(String s) {
		if (s == null) {
			return "\"\"";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	static String token() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The code drawn as seven-segment digits, so that no font is needed. */
	static byte[] captchaPng(String code) throws IOException {
		// segments a-g of 0-9
		int[] segs = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		int[][] rects = { { 4, 0, 16, 4 }, { 20, 4, 4, 18 }, { 20, 26, 4, 18 }, { 4, 44, 16, 4 },
				{ 0, 26, 4, 18 }, { 0, 4, 4, 18 }, { 4, 22, 16, 4 } };
		BufferedImage image = new BufferedImage(140, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 140, 60);
		g.setColor(new Color(0x1A237E));
		for (int i = 0; i < code.length(); i++) {
			int bits = segs[code.charAt(i) - '0'];
			for (int s = 0; s < 7; s++) {
				if ((bits & (1 << s)) != 0) {
					int[] r = rects[s];
					g.fillRect(10 + i * 32 + r[0], 6 + r[1], r[2], r[3]);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
