/*
 * Stands in for the app's account, API, masters', feedback and update servers (../shared/SERVER-API.md), which cannot
 * be had: one HTTP server on the loopback address that the JVM's http.proxyHost/http.proxyPort point at, answering by
 * request path whatever host the caller names, and the same over HTTPS behind a CONNECT proxy for https.proxyHost/
 * https.proxyPort, with the certificate that the build makes (stubserver.p12, valid for the app's hosts).
 * Accounts come from users.json; everything else is kept in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {

	public static class User {
		public long id;
		public String username, password, email, nick, image, sex, birthday, province, city, similar, tips;
		public double lat, lng;
		public int vip_exp;
	}

	/** Field names are those of the app's MsgBean; msgid counts from 1 in each conversation. */
	public static class Msg {
		public long msgid, from_id, to_id, send_time;
		public String msg, msg_type, img;
		public transient boolean read;
	}

	/** A request to the masters: its form fields, and comments as "nick：content". */
	public static class Fate {
		public int id;
		public final Map<String, String> fields = new HashMap<String, String>();
		public final List<String> comments = new ArrayList<String>();
	}

	static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	static final String[] EYEBROW = { "眉形清秀,聪明机敏", "眉浓而长,重情重义", "眉尾上扬,果断有魄力", "眉间开阔,心胸宽广" };
	static final String[] EYE = { "眼神明亮,洞察力强", "眼形细长,心思缜密", "双眼有神,精力充沛", "眼角微垂,待人温和" };
	static final String[] NOSE = { "鼻梁挺直,意志坚定", "鼻头圆润,财运亨通", "鼻翼饱满,善于理财", "山根高耸,事业有成" };
	static final String[] MOUTH = { "唇形端正,言而有信", "嘴角上扬,乐观开朗", "唇厚而润,重视感情", "口型方正,处事稳重" };
	static final String[] TIPS = { "你外柔内刚，遇事沉着", "你心直口快，朋友众多", "你心思细腻，善解人意", "你志向高远，不甘平庸" };
	static final String[] BOTTOM = { "相由心生，境随心转", "面相随心而变，善念自有福报", "知命而不认命，努力方有好运" };
	static final String[] JRYS = { "今日运势平稳，宜静心做事", "今日贵人相助，诸事顺遂", "今日宜主动沟通，忌冲动消费", "今日灵感充沛，适合学习与规划" };
	static final String[] DAILY = { "今日宜出行，会有意外收获", "今日财运平稳，量入为出", "今日桃花运旺，多与人交流", "今日事业顺利，宜推进计划", "今日宜静心读书，忌与人争执" };

	private HttpServer server;
	private HttpsServer tls;
	private ServerSocket tunnel;
	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final List<Msg> messages = new ArrayList<Msg>();
	public final List<Fate> fates = new ArrayList<Fate>();
	public final List<JsonObject> feedback = new ArrayList<JsonObject>();
	public final List<String> plainPaths = new ArrayList<String>(); // asked over HTTP, not HTTPS
	final Map<String, Long> sessions = new HashMap<String, Long>();
	final Set<String> follows = new HashSet<String>(); // "follower>followed"
	final Map<String, byte[]> pictures = new HashMap<String, byte[]>(); // served back by path
	int latestCode;
	String latestName = "", latestLog = "";

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		for (User u : gson.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream("users.json"), UTF_8), User[].class))
			s.users.put(u.id, u);
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.server.createContext("/", s);
		s.server.start();
		s.tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(true)));
		s.tls.createContext("/", s);
		s.tls.start();
		s.tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final StubServer started = s;
		daemon(new Runnable() {
			@Override
			public void run() {
				started.connects();
			}
		});
		return s;
	}

	/** The JDK's TLS with the build's key (server) or with its certificate as the one trusted (client). */
	public static SSLContext tlsContext(boolean server) throws IOException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(StubServer.class.getResourceAsStream("stubserver.p12"), "stubserver".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			if (server) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, "stubserver".toCharArray());
				ssl.init(kmf.getKeyManagers(), null, null);
			} else {
				KeyStore trusted = KeyStore.getInstance("PKCS12");
				trusted.load(null, null);
				trusted.setCertificateEntry("stubserver", ks.getCertificate("stubserver"));
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
				tmf.init(trusted);
				ssl.init(null, tmf.getTrustManagers(), null);
			}
			return ssl;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** The CONNECT proxy: each tunnel is piped both ways to the HTTPS server. */
	void connects() {
		while (!tunnel.isClosed()) {
			try {
				final Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0;)
					last = (last << 8) | c;
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
				final Socket https = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort());
				daemon(pipe(client, https));
				daemon(pipe(https, client));
			} catch (IOException e) {
				// closed by stop(), or one tunnel failed
			}
		}
	}

	static Runnable pipe(final Socket from, final Socket to) {
		return new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try {
					for (int n; (n = from.getInputStream().read(buf)) > 0;)
						to.getOutputStream().write(buf, 0, n);
				} catch (IOException e) {
					// the other side closed
				}
				try {
					to.close();
					from.close();
				} catch (IOException e) {
				}
			}
		};
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "stubserver");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("StubServer on port " + s.port() + ", its CONNECT proxy on port " + s.tunnelPort());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The CONNECT proxy's port, for https.proxyPort. */
	public int tunnelPort() {
		return tunnel.getLocalPort();
	}

	public void stop() throws IOException {
		server.stop(0);
		tls.stop(0);
		tunnel.close();
	}

	/** The update check answers update true while code is above the version_code asked. */
	public synchronized void setLatestVersion(int code, String name, String log) {
		latestCode = code;
		latestName = name;
		latestLog = log;
	}

	public synchronized long sendMessage(long fromId, long toId, String text) {
		return send(fromId, toId, text, "text", System.currentTimeMillis() / 1000);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = readAll(ex);
		Object answer;
		synchronized (this) {
			if (!(ex instanceof HttpsExchange))
				plainPaths.add(ex.getRequestURI().getPath());
			try {
				answer = answer(ex.getRequestURI().getPath(), form(ex.getRequestURI().getRawQuery(), new HashMap<String, byte[]>()),
						ex.getRequestHeaders().getFirst("Content-Type"), body);
			} catch (Exception e) {
				answer = err("ERR.REQ_PARAM_INVALID");
			}
		}
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out;
		if (answer instanceof byte[]) {
			out = (byte[]) answer;
			ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		} else if (answer instanceof String) {
			out = ((String) answer).getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		} else {
			out = gson.toJson(answer).getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	Object answer(String path, Map<String, byte[]> q, String ct, byte[] body) throws Exception {
		switch (path) {
		case "/account/login/": {
			JsonObject j = json(body);
			User u = find(str(j, "username"), str(j, "email"));
			if (u == null)
				return err("ERR.USER_NOT_EXIST");
			return u.password.equals(str(j, "password")) ? ok(signIn(u)) : err("ERR.WRONG_PASSWORD");
		}
		case "/account/password/get/": {
			JsonObject j = json(body);
			User u = find(str(j, "username"), str(j, "email"));
			if (u == null)
				return err("ERR.USER_NOT_EXIST");
			return u.email.isEmpty() ? err("ERR.EMAIL_NOT_BIND") : ok(null);
		}
		case "/account/profile/": {
			User u = session(str(q, "session_id"));
			return u == null ? err("ERR.NOT_LOGIN") : ok(profile(u));
		}
		case "/account/edit/": {
			JsonObject j = json(body);
			User u = session(str(j, "session_id"));
			if (u == null)
				return err("ERR.NOT_LOGIN");
			if (j.has("nick"))
				u.nick = str(j, "nick");
			if (j.has("sex"))
				u.sex = str(j, "sex");
			if (j.has("birthday"))
				u.birthday = str(j, "birthday");
			if (j.has("province")) {
				u.province = str(j, "province");
				u.city = str(j, "city");
			}
			return ok(null);
		}
		case "/account/avatar/edit/": {
			User u = session(str(q, "session_id"));
			if (u == null)
				return err("ERR.NOT_LOGIN");
			if (body.length == 0)
				return err("ERR.ERR.INVAILD_ARGS");
			pictures.put("/avatar/" + u.id + ".jpg", body);
			// a new URL each time, so that image caches take the new picture
			u.image = "http://img.fortune.example/avatar/" + u.id + ".jpg?v=" + System.currentTimeMillis();
			return ok(map("imageurl", u.image));
		}
		case "/user/friend/list/": {
			long me = aes(ct, body).get("user_id").getAsLong();
			List<Object> list = new ArrayList<Object>();
			for (User u : users.values())
				if (follows.contains(me + ">" + u.id))
					list.add(other(u, me));
			return ok(list);
		}
		case "/user/profile/": {
			JsonObject j = aes(ct, body);
			User u = users.get(j.get("query_id").getAsLong());
			return u == null ? err("ERR.USER_NOT_EXIST") : ok(other(u, j.get("user_id").getAsLong()));
		}
		case "/user/follow/": {
			JsonObject j = aes(ct, body);
			long id = j.get("follow_id").getAsLong();
			if (!users.containsKey(id))
				return err("ERR.USER_NOT_EXIST");
			follows.add(j.get("user_id").getAsLong() + ">" + id);
			return ok(null);
		}
		case "/msg/recentlist/": {
			long me = aes(ct, body).get("user_id").getAsLong();
			Map<Long, Map<String, Object>> rows = new LinkedHashMap<Long, Map<String, Object>>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Msg m = messages.get(i);
				if (m.from_id != me && m.to_id != me)
					continue;
				long friend = m.from_id == me ? m.to_id : m.from_id;
				if (!rows.containsKey(friend))
					rows.put(friend, map("friendid", friend, "to_id", m.to_id, "from_id", m.from_id, "send_time", m.send_time,
							"msg", m.msg, "msg_type", m.msg_type, "unreadcount", 0, "profile", other(users.get(friend), me)));
				if (m.to_id == me && !m.read)
					rows.get(friend).put("unreadcount", (Integer) rows.get(friend).get("unreadcount") + 1);
			}
			return ok(map("friend", new ArrayList<Object>(rows.values())));
		}
		case "/msg/send/": {
			JsonObject j = aes(ct, body);
			long from = j.get("from_id").getAsLong(), to = j.get("to_id").getAsLong();
			if (!users.containsKey(from) || !users.containsKey(to))
				return err("ERR.USER_NOT_EXIST");
			return ok(map("msg_id", send(from, to, str(j, "msg"), str(j, "msg_type"), j.get("send_time").getAsLong())));
		}
		case "/msg/recv/": {
			JsonObject j = aes(ct, body);
			long me = j.get("user_id").getAsLong(), id = j.get("msg_id").getAsLong();
			List<Msg> conv = conversation(me, j.get("from_id").getAsLong()), talk = new ArrayList<Msg>();
			if (j.get("get_new").getAsInt() == 1) {
				for (Msg m : conv)
					if (m.msgid > id)
						talk.add(m);
			} else {
				// ids are 1..n in order, so the page before id N ends at index N - 1
				int end = id > 0 ? (int) Math.min(id - 1, conv.size()) : conv.size();
				talk.addAll(conv.subList(Math.max(0, end - 10), end));
			}
			for (Msg m : talk) {
				if (m.to_id == me)
					m.read = true;
				m.img = users.get(m.from_id).image;
			}
			return ok(map("talk", talk, "talkinteval", 3));
		}
		case "/nearby/": {
			JsonObject j = aes(ct, body);
			final double lat = j.get("lat").getAsDouble(), lng = j.get("lng").getAsDouble();
			User me = users.get(j.get("id").getAsLong());
			if (me != null) {
				me.lat = lat;
				me.lng = lng;
			}
			List<User> others = new ArrayList<User>(users.values());
			others.remove(me);
			others.sort((a, b) -> Double.compare(km(a, lat, lng), km(b, lat, lng)));
			List<Object> list = new ArrayList<Object>();
			for (User u : others)
				list.add(map("user_id", u.id, "img", u.image, "distance", String.format(Locale.ROOT, "%.1f", km(u, lat, lng)), "similar", u.similar, "tips", u.tips));
			return ok(list);
		}
		case "/physiognomy/": {
			byte[] pic = fields(ct, body).get("file");
			BufferedImage img = null;
			try {
				img = pic == null ? null : ImageIO.read(new ByteArrayInputStream(pic));
			} catch (IOException e) {
			}
			return img == null ? err("没有结果") : ok(reading(pic, img.getWidth(), img.getHeight()));
		}
		case "/android/push/": {
			long id = aes(ct, body).get("user_id").getAsLong();
			return ok(map("title", "今日运势", "content", DAILY[(int) ((LocalDate.now().getDayOfYear() + id) % DAILY.length)]));
		}
		case "/yimian/fate/list/0/":
			return page();
		case "/fortune/api/fate/":
		case "/yimian/api/fate/": {
			Map<String, byte[]> f = fields(ct, body);
			if (session(str(f, "session_id")) == null)
				return err("ERR.NOT_LOGIN");
			Fate fate = new Fate();
			fate.id = fates.size() + 1;
			for (Map.Entry<String, byte[]> e : f.entrySet())
				if (!e.getKey().equals("photo"))
					fate.fields.put(e.getKey(), new String(e.getValue(), UTF_8));
			if (f.containsKey("photo"))
				pictures.put("/fate/" + fate.id + ".jpg", f.get("photo"));
			fates.add(fate);
			return ok(null);
		}
		case "/yimian/api/fate/comment/": {
			Map<String, byte[]> f = fields(ct, body);
			User u = session(str(f, "session_id"));
			if (u == null)
				return err("ERR.NOT_LOGIN");
			// an unknown or malformed fate_id throws, which answers ERR.REQ_PARAM_INVALID
			fates.get(Integer.parseInt(str(f, "fate_id")) - 1).comments.add(u.nick + "：" + str(f, "content"));
			return ok(null);
		}
		case "/browser/feedback/":
			feedback.add(json(body));
			return ok(null);
		case "/update/":
			return map("ok", true, "update", latestCode > Integer.parseInt(str(q, "version_code")), "version", latestName, "updateLog", latestLog);
		default:
			return pictures.get(path);
		}
	}

	Map<String, Object> signIn(User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.id);
		Map<String, Object> vip = map("is_vip", false, "vip_level", u.vip_exp / 100 + 1, "vip_exp", u.vip_exp,
				"level_upgrade", 100 - u.vip_exp % 100, "level_complete", u.vip_exp % 100);
		return map("session_id", sid, "user_id", u.id, "expire_seconds", 30 * 24 * 3600, "profile", profile(u), "vip_info", vip);
	}

	User find(String username, String email) {
		for (User u : users.values())
			if (u.username.equals(username) || (!u.email.isEmpty() && u.email.equals(email)))
				return u;
		return null;
	}

	User session(String sid) {
		Long id = sessions.get(sid);
		return id == null ? null : users.get(id);
	}

	static Map<String, Object> profile(User u) {
		return map("username", u.username, "nick", u.nick, "image", u.image, "sex", u.sex, "birthday", u.birthday, "province", u.province, "city", u.city);
	}

	/** ProfileOther of u as the user viewer sees it; gender as text, which ProfileFragment shows as it is. */
	Map<String, Object> other(User u, long viewer) {
		int followers = 0;
		for (String f : follows)
			if (f.endsWith(">" + u.id))
				followers++;
		String gender = "1".equals(u.sex) ? "男" : "0".equals(u.sex) ? "女" : "其他";
		return map("id", u.id, "nick", u.nick, "img", u.image, "gender", gender, "follower_count", followers, "birthday", u.birthday,
				"province", u.province, "city", u.city, "is_followed", follows.contains(viewer + ">" + u.id));
	}

	long send(long from, long to, String text, String type, long time) {
		Msg m = new Msg();
		m.msgid = conversation(from, to).size() + 1;
		m.from_id = from;
		m.to_id = to;
		m.msg = text;
		m.msg_type = type;
		m.send_time = time;
		messages.add(m);
		return m.msgid;
	}

	List<Msg> conversation(long a, long b) {
		List<Msg> c = new ArrayList<Msg>();
		for (Msg m : messages)
			if ((m.from_id == a && m.to_id == b) || (m.from_id == b && m.to_id == a))
				c.add(m);
		return c;
	}

	static double km(User u, double lat, double lng) {
		double dLat = Math.toRadians(u.lat - lat), dLng = Math.toRadians(u.lng - lng);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(u.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** The face reading: feature points in proportion to the picture, texts and scores picked by the picture's digest. */
	static Map<String, Object> reading(byte[] pic, int w, int h) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(pic);
		double pi = Math.PI;
		return map("eyebrow", pick(EYEBROW, d[0]), "eye", pick(EYE, d[1]), "nosebridge", pick(NOSE, d[2]), "mounth", pick(MOUTH, d[3]),
				"tips", pick(TIPS, d[4]), "bottomtips", pick(BOTTOM, d[5]), "jrys", pick(JRYS, d[6]),
				"zhili", "" + score(d[7]), "yuwang", "" + score(d[8]), "zhixingli", "" + score(d[9]),
				"caiyun", score(d[10]), "taohua", score(d[11]), "shiye", score(d[12]),
				"leyebrow_co", points(w * 0.37, h * 0.36, w * 0.09, h * 0.02, pi, 0, 5),
				"reyebrow_co", points(w * 0.63, h * 0.36, w * 0.09, h * 0.02, pi, 0, 5),
				"leye_co", points(w * 0.37, h * 0.42, w * 0.07, h * 0.02, pi, -pi * 2 / 3, 6),
				"reye_co", points(w * 0.63, h * 0.42, w * 0.07, h * 0.02, pi, -pi * 2 / 3, 6),
				"nosebridge_co", points(w * 0.5, h * 0.48, 0, h * 0.06, pi / 2, -pi / 2, 3),
				"nose_co", points(w * 0.5, h * 0.56, w * 0.06, h * 0.03, pi, 2 * pi, 5),
				"omounth_co", points(w * 0.5, h * 0.7, w * 0.12, h * 0.04, pi, -pi * 3 / 4, 8),
				"imounth_co", points(w * 0.5, h * 0.7, w * 0.09, h * 0.01, pi, 0, 4));
	}

	/** n points {x, y} on the ellipse around (cx, cy), angles from a0 to a1, y growing downwards. */
	static List<Object> points(double cx, double cy, double a, double b, double a0, double a1, int n) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < n; i++) {
			double t = a0 + (a1 - a0) * i / (n - 1);
			list.add(map("x", (int) Math.round(cx + a * Math.cos(t)), "y", (int) Math.round(cy - b * Math.sin(t))));
		}
		return list;
	}

	static String pick(String[] texts, byte b) {
		return texts[(b & 0xff) % texts.length];
	}

	static int score(byte b) {
		return (b & 0xff) % 11;
	}

	String page() {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>大师看相</title></head><body>");
		if (fates.isEmpty())
			sb.append("<p>还没有人请大师看相</p>");
		for (int i = fates.size() - 1; i >= 0; i--) {
			Fate f = fates.get(i);
			sb.append("<div><img src=\"/fate/").append(f.id).append(".jpg\" width=\"120\"><p>").append(esc(f.fields.get("pub_user_nickname")))
					.append(" 问").append(esc(f.fields.get("for_what"))).append("，生于").append(esc(f.fields.get("birthday"))).append(" ")
					.append(esc(f.fields.get("hour_slice"))).append("</p>");
			for (String c : f.comments)
				sb.append("<p>").append(esc(c)).append("</p>");
			sb.append("<a href=\"http://ymapi.opencomment/").append(f.id).append("\">评论</a></div><hr>");
		}
		return sb.append("</body></html>").toString();
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static JsonObject aes(String ct, byte[] body) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("suanmingkuaiwan1".getBytes(UTF_8), "AES"), new IvParameterSpec("1234567890abcdef".getBytes(UTF_8)));
		return json(c.doFinal(Base64.getDecoder().decode(str(fields(ct, body), "data"))));
	}

	static JsonObject json(byte[] b) {
		return JsonParser.parseString(new String(b, UTF_8)).getAsJsonObject();
	}

	static String str(JsonObject j, String key) {
		return j.has(key) && !j.get(key).isJsonNull() ? j.get(key).getAsString() : null;
	}

	static String str(Map<String, byte[]> f, String key) {
		return f.containsKey(key) ? new String(f.get(key), UTF_8) : null;
	}

	/** The form fields of a multipart or url-encoded body. */
	static Map<String, byte[]> fields(String ct, byte[] body) throws Exception {
		Map<String, byte[]> f = new HashMap<String, byte[]>();
		if (ct == null || !ct.startsWith("multipart/"))
			return form(new String(body, UTF_8), f);
		byte[] sep = ("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")).getBytes(UTF_8);
		for (int i = indexOf(body, sep, 0), next; i >= 0; i = next) {
			next = indexOf(body, sep, i + sep.length);
			if (next < 0)
				break;
			int split = indexOf(body, "\r\n\r\n".getBytes(UTF_8), i);
			Matcher m = NAME.matcher(new String(body, i, split - i, UTF_8));
			if (m.find())
				f.put(m.group(1), Arrays.copyOfRange(body, split + 4, next - 2));
		}
		return f;
	}

	static Map<String, byte[]> form(String s, Map<String, byte[]> f) throws IOException {
		if (s != null)
			for (String kv : s.split("&"))
				if (kv.indexOf('=') > 0)
					f.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8").getBytes(UTF_8));
		return f;
	}

	static int indexOf(byte[] b, byte[] p, int from) {
		for (int i = from; i <= b.length - p.length; i++) {
			int k = 0;
			while (k < p.length && b[i + k] == p[k])
				k++;
			if (k == p.length)
				return i;
		}
		return -1;
	}

	static byte[] readAll(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok(Object data) {
		Map<String, Object> m = map("ok", true);
		if (data != null)
			m.put("data", data);
		return m;
	}

	static Map<String, Object> err(String reason) {
		return map("ok", false, "reason", reason);
	}
}
