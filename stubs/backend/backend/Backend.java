/*
 * Stands in for the app's backend, which cannot be had: the API host app.service.example, the
 * image hosts (img.app.example, img.sample-diary.example, img.service.example) and the upload
 * host pic.service.example:81, as ../shared/server-contract.md and the app's callers read them.
 * Every reply is computed from the in-memory state below, which starts from stubs/backend/seed.txt.
 *
 * Alone:    java -Djdk.net.hosts.file=stubs/hosts stubs/backend/backend/Backend.java   (from the repo root)
 * In tests: backend.Backend.start() (once per JVM; later calls do nothing), reset() to reload the seed.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Backend {

	/*
	 * Robolectric loads a test's classes once per sandbox, so this class may exist in several
	 * copies in one JVM. What must be shared (started or not, the seed generation, the last
	 * captcha) therefore lives in system properties, which all copies see.
	 */
	private static final String STARTED = "backend.started";
	private static final String GENERATION = "backend.generation";
	private static final String LAST_CAPTCHA = "backend.lastCaptcha";

	private static final String IMG = "http://img.app.example/pic/get/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	// the Netscape form, the one HttpClient 4.5's default cookie spec accepts for Expires
	private static final DateTimeFormatter COOKIE_TIME = DateTimeFormatter.ofPattern("EEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
	private static final int PAGE = 20;
	// indexes into User.notices, in the order /users/notice reports them
	private static final int SYS = 0, LET = 1, FOL = 2, AT = 3, REM = 4;
	private static final String[] NOTICE_KEYS = { "be_system_lettered", "be_lettered", "be_followed", "be_ated", "be_remarked" };
	// the hot wall's categories: id, name, and the count each one sorts by
	private static final String[] CLASSIFIES = { "1", "喜欢最多", "2", "评论最多", "3", "传阅最多" };

	static class User { int id; String email, password, name, face = "", intro = "", tags = ""; int[] notices = new int[5]; }
	static class Topic { int id, owner; String name, level, tags = ""; boolean del; }
	/** Topic `from` (a follower's topic) subscribes topic `to`. */
	static class Follow { int id, from, to; String at; }
	static class Tweet { int id, user, topic, parent; String at, content; boolean del; Set<Integer> mentions = new LinkedHashSet<Integer>(); }
	static class Remark { int id, user, tweet; String at, content; }
	/** A private letter, or a system letter when from is 0. */
	static class Letter { int id, from, to; String at, content; boolean hiddenFrom, hiddenTo; }
	/** A like, kept in the order they were given. */
	static class Like { int user, tweet; }
	static class Session { int user; String captcha; }
	static class Req { Session s; User me; String[] seg; Map<String, String> q, form; }

	private static final Object LOCK = new Object();
	private static String generation;
	private static int nextId;
	private static Map<Integer, User> users;
	private static Map<Integer, Topic> topics;
	private static Map<Integer, Tweet> tweets;
	private static List<Follow> follows;
	private static List<Remark> remarks;
	private static List<Letter> letters;
	private static List<Like> likes;
	private static List<String[]> feedbacks;
	private static Map<String, Session> sessions;
	private static Map<String, byte[]> pictures;

	public static void main(String[] args) {
		start();
		System.out.println("backend listening on ports 80 and 81");
	}

	/**
	 * Starts the servers on ports 80 and 81 of the address that the hosts file (stubs/hosts) gives
	 * the app's hosts, with the seed loaded, once per JVM.
	 */
	public static synchronized void start() {
		if (System.getProperty(STARTED) != null) {
			return;
		}
		try {
			synchronized (LOCK) {
				load();
			}
			for (int port : new int[] { 80, 81 }) {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("app.service.example"), port), 50);
				server.createContext("/", Backend::handle);
				server.start();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty(STARTED, "true");
	}

	/** Drops all state (users, sessions, pictures...) and reloads the seed. */
	public static void reset() {
		start();
		System.setProperty(GENERATION, String.valueOf(Long.parseLong(System.getProperty(GENERATION, "0")) + 1));
	}

	/** For in-process tests: the code drawn on the most recently issued captcha image. */
	public static String lastCaptcha() {
		return System.getProperty(LAST_CAPTCHA);
	}

	// ---------------------------------------------------------------- state

	private static void load() throws IOException {
		generation = System.getProperty(GENERATION, "0");
		nextId = 1;
		users = new LinkedHashMap<Integer, User>();
		topics = new LinkedHashMap<Integer, Topic>();
		tweets = new LinkedHashMap<Integer, Tweet>();
		follows = new ArrayList<Follow>();
		remarks = new ArrayList<Remark>();
		letters = new ArrayList<Letter>();
		likes = new ArrayList<Like>();
		feedbacks = new ArrayList<String[]>();
		sessions = new HashMap<String, Session>();
		pictures = new HashMap<String, byte[]>();
		// seed lines: kind|fields, '#' starts a comment; ids are handed out in file order
		for (String line : Files.readAllLines(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.txt")), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user":
				User u = newUser(f[1], f[2], f[3]);
				u.intro = f[4];
				u.tags = f[5];
				break;
			case "topic":
				newTopic(Integer.parseInt(f[1]), f[2], f[3]).tags = f[4];
				break;
			case "tweet":
				newTweet(Integer.parseInt(f[1]), f[3].replace("\\n", "\n"), 0).at = f[2];
				break;
			case "system":
				newLetter(0, Integer.parseInt(f[1]), f[3]).at = f[2];
				break;
			}
		}
		// the seed is a settled state: nothing in it is unread
		for (User u : users.values()) {
			u.notices = new int[5];
		}
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static User newUser(String email, String password, String name) {
		User u = new User();
		u.id = nextId++;
		u.email = email;
		u.password = password;
		u.name = name;
		users.put(u.id, u);
		return u;
	}

	private static Topic newTopic(int owner, String name, String level) {
		Topic t = new Topic();
		t.id = nextId++;
		t.owner = owner;
		t.name = name;
		t.level = "1".equals(level) ? "1" : "0";
		topics.put(t.id, t);
		return t;
	}

	/** Posts text into a topic; the author is the topic's owner. */
	private static Tweet newTweet(int topic, String text, int parent) {
		Tweet t = new Tweet();
		t.id = nextId++;
		t.topic = topic;
		t.user = topics.get(topic).owner;
		t.parent = parent;
		t.at = now();
		t.content = render(text, t.mentions);
		tweets.put(t.id, t);
		for (int u : t.mentions) {
			if (u != t.user) {
				users.get(u).notices[AT]++;
			}
		}
		return t;
	}

	private static Letter newLetter(int from, int to, String content) {
		Letter l = new Letter();
		l.id = nextId++;
		l.from = from;
		l.to = to;
		l.at = now();
		l.content = content;
		letters.add(l);
		users.get(to).notices[from == 0 ? SYS : LET]++;
		return l;
	}

	/**
	 * Turns posted plain text into the HTML the lists and the detail screen read: text escaped,
	 * /'NAME'/ into the picture markup, @name of a known user into an at: link, lines into <br/>.
	 */
	private static String render(String text, Set<Integer> mentions) {
		String s = text.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		Matcher m = Pattern.compile("/'([^'/]*)'/|@([^\\s@<>&'\"/:：,，.。!！?？;；]+)").matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String r = m.group();
			if (m.group(1) != null) {
				r = m.group(1).isEmpty() ? "" : "<div><a href=\"image:" + m.group(1) + "\"><img src=\"" + IMG + m.group(1) + ".M\" /></a></div>";
			} else {
				User u = userByName(m.group(2));
				if (u != null) {
					mentions.add(u.id);
					r = "<a href=\"at:" + u.name + "\">@" + u.name + "</a>";
				}
			}
			m.appendReplacement(b, Matcher.quoteReplacement(r));
		}
		m.appendTail(b);
		return b.toString().replace("\r\n", "\n").replace("\n", "<br/>");
	}

	/** The text of rendered content, for screens that show it without HTML. */
	private static String plain(String html) {
		return html.replace("<br/>", "\n").replaceAll("<[^>]+>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static User userByName(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private static User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private static Topic liveTopic(int id) {
		Topic t = topics.get(id);
		return t == null || t.del ? null : t;
	}

	/** A tweet the viewer may see: not deleted, and not in someone else's private topic. */
	private static boolean visible(Tweet t, int viewer) {
		Topic c = topics.get(t.topic);
		return !t.del && !c.del && ("0".equals(c.level) || c.owner == viewer);
	}

	private static boolean isPublic(Tweet t) {
		return !t.del && !topics.get(t.topic).del && "0".equals(topics.get(t.topic).level);
	}

	/** Tweets matching the filter, newest first. */
	private static List<Tweet> tweetsWhere(Predicate<Tweet> filter) {
		List<Tweet> list = new ArrayList<Tweet>();
		for (Tweet t : tweets.values()) {
			if (filter.test(t)) {
				list.add(0, t);
			}
		}
		return list;
	}

	private static boolean follows(int from, int to) {
		for (Follow f : follows) {
			if (f.from == from && f.to == to) {
				return true;
			}
		}
		return false;
	}

	/** The id of the viewer's topic that subscribes topic t, or 0. */
	private static int fid(Topic t, int viewer) {
		for (Follow f : follows) {
			if (f.to == t.id && topics.get(f.from).owner == viewer) {
				return f.from;
			}
		}
		return 0;
	}

	/** A topic's mix timeline: its own tweets and those of the topics it subscribes. */
	private static List<Tweet> topicMix(int topic, int viewer) {
		return tweetsWhere(t -> visible(t, viewer) && (t.topic == topic || follows(topic, t.topic)));
	}

	private static int count(Predicate<Tweet> filter) {
		return tweetsWhere(filter).size();
	}

	/** Other users whose topics subscribe a topic of u (fans), or whose topics u's topics subscribe. */
	private static Map<Integer, String> people(int u, boolean followings) {
		Map<Integer, String> people = new LinkedHashMap<Integer, String>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			Follow f = follows.get(i);
			int mine = topics.get(followings ? f.from : f.to).owner;
			int other = topics.get(followings ? f.to : f.from).owner;
			if (mine == u && other != u && !people.containsKey(other)) {
				people.put(other, f.at);
			}
		}
		return people;
	}

	// ---------------------------------------------------------------- replies

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> result(Object value) {
		return obj("result", value);
	}

	/** The error reply; its text is shown as a toast and never contains the word "result". */
	private static Map<String, Object> normal(String text) {
		return obj("normal", text);
	}

	private static Map<String, Object> userInfo(User u) {
		int fans = 0;
		for (Follow f : follows) {
			if (topics.get(f.to).owner == u.id) {
				fans++;
			}
		}
		return obj("face", u.face, "name", u.name,
				"timeline_sender_count", count(t -> t.user == u.id && !t.del),
				"id", u.id,
				"channel_count", topicsOf(u.id, u.id).size(),
				"follower_count", fans,
				"tags", u.tags,
				"user_follower_count", people(u.id, false).size(),
				"user_following_count", people(u.id, true).size(),
				"intro", u.intro, "email", u.email);
	}

	private static List<Topic> topicsOf(int owner, int viewer) {
		List<Topic> list = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			if (t.owner == owner && !t.del && ("0".equals(t.level) || owner == viewer)) {
				list.add(t);
			}
		}
		return list;
	}

	private static Map<String, Object> tweet(Tweet t, int viewer, boolean withParent) {
		Topic c = topics.get(t.topic);
		User u = users.get(t.user);
		int clike = 0, liked = 0, cremark = 0;
		for (Like l : likes) {
			if (l.tweet == t.id) {
				clike++;
				liked |= l.user == viewer ? 1 : 0;
			}
		}
		for (Remark r : remarks) {
			cremark += r.tweet == t.id ? 1 : 0;
		}
		Map<String, Object> m = obj("id", t.id, "del", t.del ? 1 : 0, "level", c.level, "parent_id", t.parent,
				"cremark", cremark, "cretweet", count(x -> x.parent == t.id && !x.del), "clike", clike,
				"reader_like_status", liked, "msg_at", t.at, "content", t.content,
				"user_id", u.id, "user_name", u.name, "user_face", u.face, "channel_id", c.id, "channel_name", c.name);
		if (withParent && t.parent != 0) {
			m.put("parent", tweet(tweets.get(t.parent), viewer, false));
		}
		return m;
	}

	private static <T> List<T> slice(List<T> list, int offset, int limit) {
		return list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(Math.max(offset, 0) + Math.max(limit, 0), list.size()));
	}

	private static Map<String, Object> tweetPage(List<Tweet> list, Req r, int defaultLimit) {
		List<Object> out = new ArrayList<Object>();
		for (Tweet t : slice(list, num(r.q.get("offset"), 0), num(r.q.get("limit"), defaultLimit))) {
			out.add(tweet(t, viewer(r), true));
		}
		return result(obj("tweets", out));
	}

	/**
	 * The walls page by time: last_time is the msg_at of the oldest tweet shown, and the next page
	 * holds the tweets older than it. A last_time that is no tweet's msg_at, or that is not in the
	 * past (the device's "now"), asks for the newest page.
	 */
	private static Map<String, Object> wall(List<Tweet> list, Req r) {
		String last = r.q.get("last_time");
		boolean cursor = false;
		for (Tweet t : list) {
			cursor |= t.at.equals(last) && last.compareTo(now()) < 0;
		}
		List<Object> out = new ArrayList<Object>();
		for (Tweet t : list) {
			if (out.size() < PAGE && (!cursor || t.at.compareTo(last) < 0)) {
				out.add(tweet(t, viewer(r), true));
			}
		}
		return result(obj("tweets", out));
	}

	private static int viewer(Req r) {
		return r.me == null ? 0 : r.me.id;
	}

	private static int num(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static int pageOffset(Req r) {
		return num(r.q.get("page"), 0) * PAGE;
	}

	private static String blank(String s) {
		return s == null ? "" : s.trim();
	}

	// ---------------------------------------------------------------- routes

	private static Object route(Req r) {
		String[] seg = r.seg;
		String path = seg.length == 0 ? "" : seg[0] + (seg.length > 1 ? "/" + seg[1] : "");
		int id = seg.length > 2 ? num(seg[2], -1) : -1;
		switch (path) {
		case "login": {
			User u = userByEmail(blank(r.form.get("user[email]")));
			if (u == null || !u.password.equals(r.form.get("user[password]"))) {
				return obj("success", "false");
			}
			r.s.user = u.id;
			return obj("success", "true");
		}
		case "users": {
			String email = blank(r.form.get("user[email]"));
			String password = r.form.get("user[password]");
			if (r.s.captcha == null || !r.s.captcha.equalsIgnoreCase(blank(r.form.get("captcha")))) {
				return normal("验证码不正确");
			}
			if (!email.contains("@")) {
				return normal("请填写正确的邮箱");
			}
			if (userByEmail(email) != null) {
				return normal("该邮箱已经注册过了");
			}
			if (password == null || password.isEmpty()) {
				return normal("请填写密码");
			}
			if (!password.equals(r.form.get("user[password_confirmation]"))) {
				return normal("两次输入的密码不一致");
			}
			String name = email.substring(0, email.indexOf('@'));
			User u = newUser(email, password, userByName(name) == null ? name : name + nextId);
			newLetter(0, u.id, "欢迎加入！先建一个日记主题，写下你的第一篇日记吧。");
			r.s.captcha = null;
			r.s.user = u.id;
			return result("true");
		}
		case "send_reset_password_link": {
			User u = userByEmail(blank(r.form.get("user[email]")));
			return normal(u == null ? "该邮箱还没有注册" : "重置密码的邮件已发送到 " + u.email);
		}
		case "app/version":
			return result(obj("version", System.getProperty("backend.version", "1.0"), "change_log", ""));
		case "index.php":
			// the older service calls, told apart by ssact; the app only logs them
			switch (blank(r.q.get("ssact"))) {
			case "getAndroidNotification":
				return Arrays.asList(obj("message", ""));
			case "getAndroidVersion":
				return obj("version", System.getProperty("backend.version", "1.0"), "downloadURL", "http://app.sample-diary.example/download/android_last");
			case "getDBVersion":
				return Arrays.asList(obj("dbVersion", "1", "dbUrl", ""));
			}
			break;
		case "users/info":
			if (seg.length > 2) {
				User u = users.get(id);
				return u == null ? normal("用户不存在") : result(userInfo(u));
			}
			break;
		case "users/channels":
			if (seg.length > 2) {
				List<Object> list = new ArrayList<Object>();
				for (Topic t : topicsOf(id, viewer(r))) {
					list.add(obj("id", t.id, "name", t.name, "level", t.level, "fid", fid(t, viewer(r))));
				}
				return result(list);
			}
			break;
		case "users/people_json":
			if (seg.length > 2) {
				return people(r, id);
			}
			break;
		case "channels/tweets_user": {
			User u = userByName(blank(r.q.get("name")));
			if (u == null) {
				return normal("用户不存在");
			}
			Map<String, Object> info = userInfo(u);
			info.remove("email");
			return result(obj("info", info, "tweets", tweetPage(tweetsWhere(t -> t.user == u.id && visible(t, viewer(r))), r, PAGE).get("result")));
		}
		case "channels/tweets": {
			boolean mix = "mix".equals(r.q.get("timeline"));
			List<Tweet> list;
			if ("true".equals(r.q.get("is_user"))) {
				// a user's own tweets, or (mix) everything in the user's topics and what they subscribe
				list = tweetsWhere(t -> visible(t, viewer(r)) && (mix ? topics.get(t.topic).owner == id || fid(topics.get(t.topic), id) != 0 : t.user == id));
			} else {
				list = mix ? topicMix(id, viewer(r)) : tweetsWhere(t -> t.topic == id && visible(t, viewer(r)));
			}
			return tweetPage(list, r, PAGE);
		}
		case "channels/info": {
			Topic t = liveTopic(id);
			if (t == null || !"0".equals(t.level) && t.owner != viewer(r)) {
				return normal("主题不存在");
			}
			int followers = 0, following = 0;
			for (Follow f : follows) {
				followers += f.to == t.id ? 1 : 0;
				following += f.from == t.id ? 1 : 0;
			}
			return result(obj("level", t.level, "timeline_mix_count", topicMix(t.id, viewer(r)).size(), "follower_count", followers,
					"user_following_count", following, "tags", t.tags, "name", t.name, "fid", fid(t, viewer(r))));
		}
		case "messages/remarks": {
			List<Object> list = new ArrayList<Object>();
			for (int i = remarks.size() - 1; i >= 0; i--) {
				Remark m = remarks.get(i);
				if (m.tweet == id) {
					User u = users.get(m.user);
					list.add(obj("id", m.id, "del", 0, "msg_at", m.at, "content", m.content, "user_id", u.id, "user_name", u.name, "user_face", u.face, "msg_id", m.tweet));
				}
			}
			return result(obj("remarks", slice(list, num(r.q.get("offset"), 0), num(r.q.get("limit"), PAGE))));
		}
		case "messages/pub":
			return wall(tweetsWhere(Backend::isPublic), r);
		case "messages/recent_tweets":
			return wall(tweetsWhere(t -> isPublic(t) && likes.stream().anyMatch(l -> l.tweet == t.id)), r);
		case "messages/show_json": {
			Tweet t = tweets.get(id);
			if (t == null || !"0".equals(topics.get(t.topic).level) && t.user != viewer(r)) {
				return normal("日记不存在");
			}
			return result(tweet(t, viewer(r), true));
		}
		case "messages/classifies": {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < CLASSIFIES.length; i += 2) {
				list.add(obj("id", CLASSIFIES[i], "name", CLASSIFIES[i + 1]));
			}
			return result(list);
		}
		case "messages/classify_message": {
			if (id < 1 || id > CLASSIFIES.length / 2) {
				return normal("没有这个分类");
			}
			String key = new String[] { "clike", "cremark", "cretweet" }[id - 1];
			List<Tweet> list = tweetsWhere(Backend::isPublic);
			Map<Tweet, Integer> score = new HashMap<Tweet, Integer>();
			for (Tweet t : list) {
				score.put(t, Integer.parseInt(String.valueOf(tweet(t, 0, false).get(key))));
			}
			list.sort(Comparator.comparing((Tweet t) -> -score.get(t)));
			return tweetPage(list, r, 30);
		}
		case "users/show_captcha_image":
			r.s.captcha = String.valueOf(1000 + new Random().nextInt(9000));
			System.setProperty(LAST_CAPTCHA, r.s.captcha);
			return captcha(r.s.captcha);
		}
		// everything below needs a logged-in session
		if (r.me == null) {
			return normal("请先登录");
		}
		User me = r.me;
		Map<String, String> f = r.form;
		switch (path) {
		case "users/info":
			return result(userInfo(me));
		case "users/notice": {
			Map<String, Object> m = obj();
			for (int i = 0; i < NOTICE_KEYS.length; i++) {
				m.put(NOTICE_KEYS[i], me.notices[i]);
			}
			return result(m);
		}
		case "users/channels": {
			List<Object> list = new ArrayList<Object>();
			for (Topic t : topicsOf(me.id, me.id)) {
				list.add(obj("id", t.id, "name", t.name, "level", t.level, "fid", fid(t, me.id)));
			}
			return result(list);
		}
		case "users/people_json":
			return people(r, me.id);
		case "users/tweets_at_me":
			me.notices[AT] = 0;
			return tweetPage(tweetsWhere(t -> t.mentions.contains(me.id) && visible(t, me.id)), r, PAGE);
		case "users/tweets_likes": {
			List<Tweet> list = new ArrayList<Tweet>();
			for (Like l : likes) {
				if (l.user == me.id && visible(tweets.get(l.tweet), me.id)) {
					list.add(0, tweets.get(l.tweet));
				}
			}
			int offset = num(r.q.get("offset"), 0);
			List<Object> out = new ArrayList<Object>();
			for (Tweet t : slice(list, offset, num(r.q.get("limit"), PAGE))) {
				Map<String, Object> m = tweet(t, me.id, true);
				m.put("index", offset + out.size());
				out.add(m);
			}
			return result(obj("tweets", out));
		}
		case "users/tweets_remarks": {
			me.notices[REM] = 0;
			List<Object> list = new ArrayList<Object>();
			for (int i = remarks.size() - 1; i >= 0; i--) {
				Remark m = remarks.get(i);
				Tweet t = tweets.get(m.tweet);
				if (t.user == me.id && !t.del) {
					User u = users.get(m.user);
					list.add(obj("id", m.id, "del", 0, "content", m.content, "created_at", m.at, "user_id", u.id, "user_name", u.name,
							"user_face", u.face, "msg_content", plain(t.content), "msg_id", t.id, "msg_user_id", me.id, "msg_user_name", me.name));
				}
			}
			return result(obj("remarks", slice(list, pageOffset(r), PAGE)));
		}
		case "users/follows_json": {
			me.notices[FOL] = 0;
			List<Object> list = new ArrayList<Object>();
			for (int i = follows.size() - 1; i >= 0; i--) {
				Follow w = follows.get(i);
				Topic from = topics.get(w.from), to = topics.get(w.to);
				if (to.owner == me.id) {
					User u = users.get(from.owner);
					list.add(obj("id", w.id, "name", from.name, "user_id", u.id, "user_name", u.name, "user_face", u.face,
							"follow_target_id", to.id, "follow_target_name", to.name, "follow_target_user_id", me.id, "followed_at", w.at));
				}
			}
			return result(obj("channels", slice(list, pageOffset(r), PAGE)));
		}
		case "users/update": {
			String name = f.get("user[name]"), email = f.get("user[email]");
			if (name != null && userByName(name.trim()) != null && userByName(name.trim()) != me) {
				return normal("这个名字已经有人用了");
			}
			if (email != null && userByEmail(email.trim()) != null && userByEmail(email.trim()) != me) {
				return normal("这个邮箱已经注册过了");
			}
			me.name = name == null ? me.name : name.trim();
			me.email = email == null ? me.email : email.trim();
			me.intro = f.containsKey("user[intro]") ? f.get("user[intro]") : me.intro;
			me.tags = f.containsKey("tags") ? f.get("tags") : me.tags;
			me.face = f.containsKey("user[face]") ? f.get("user[face]") : me.face;
			return result("true");
		}
		case "channels/create":
		case "channels/create_init": {
			boolean init = path.endsWith("init");
			String name = blank(f.get(init ? "channels" : "name"));
			if (init) {
				String userName = blank(f.get("name"));
				if (userName.isEmpty()) {
					return normal("请填写名字");
				}
				if (userByName(userName) != null && userByName(userName) != me) {
					return normal("这个名字已经有人用了");
				}
				me.name = userName;
			}
			if (name.isEmpty()) {
				return normal("主题名不能为空");
			}
			for (Topic t : topicsOf(me.id, me.id)) {
				if (t.name.equals(name)) {
					return normal("已经有同名的主题了");
				}
			}
			Topic t = newTopic(me.id, name, init ? "0" : f.get("level"));
			return result(init ? "true" : String.valueOf(t.id));
		}
		case "channels/tweet": {
			Topic t = liveTopic(id);
			String content = blank(r.form.get("content"));
			if (t == null || t.owner != me.id) {
				return normal("只能在自己的主题里写日记");
			}
			if (content.isEmpty()) {
				return normal("日记内容不能为空");
			}
			newTweet(t.id, content, 0);
			return result("true");
		}
		case "channels/follow": {
			Topic target = liveTopic(id), mine = liveTopic(num(r.q.get("new_id"), -1));
			if (target == null || mine == null || mine.owner != me.id) {
				return normal("订阅失败，主题不存在");
			}
			if (!follows(mine.id, target.id)) {
				Follow w = new Follow();
				w.id = nextId++;
				w.from = mine.id;
				w.to = target.id;
				w.at = now();
				follows.add(w);
				if (target.owner != me.id) {
					users.get(target.owner).notices[FOL]++;
				}
			}
			return result("true");
		}
		case "channels/unfollow": {
			int old = num(r.q.get("old_id"), 0);
			follows.removeIf(w -> w.to == id && (old == 0 ? topics.get(w.from).owner == me.id : w.from == old && topics.get(old).owner == me.id));
			return result("true");
		}
		case "channels/update": {
			Topic t = liveTopic(id);
			if (t == null || t.owner != me.id) {
				return normal("只能修改自己的主题");
			}
			String name = blank(f.get("channel[name]"));
			if (!name.isEmpty()) {
				for (Topic other : topicsOf(me.id, me.id)) {
					if (other != t && other.name.equals(name)) {
						return normal("已经有同名的主题了");
					}
				}
				t.name = name;
			}
			t.level = f.containsKey("level") ? ("1".equals(f.get("level")) ? "1" : "0") : t.level;
			t.tags = f.containsKey("tags") ? f.get("tags") : t.tags;
			return result("true");
		}
		case "channels/delete": {
			Topic t = liveTopic(id);
			if (t == null || t.owner != me.id) {
				return normal("只能删除自己的主题");
			}
			t.del = true;
			for (Tweet w : tweets.values()) {
				w.del |= w.topic == t.id;
			}
			follows.removeIf(w -> w.from == t.id || w.to == t.id);
			return result("true");
		}
		case "messages/remark": {
			Tweet t = tweets.get(id);
			String content = blank(r.form.get("content"));
			if (t == null || !visible(t, me.id)) {
				return normal("日记不存在");
			}
			if (content.isEmpty()) {
				return normal("回复内容不能为空");
			}
			Remark m = new Remark();
			m.id = nextId++;
			m.user = me.id;
			m.tweet = t.id;
			m.at = now();
			m.content = content;
			remarks.add(m);
			if (t.user != me.id) {
				users.get(t.user).notices[REM]++;
			}
			return result("true");
		}
		case "messages/like": {
			Tweet t = tweets.get(id);
			if (t == null || !visible(t, me.id)) {
				return normal("日记不存在");
			}
			for (Like l : likes) {
				if (l.user == me.id && l.tweet == t.id) {
					return normal("已经喜欢过这篇日记了");
				}
			}
			Like l = new Like();
			l.user = me.id;
			l.tweet = t.id;
			likes.add(l);
			return result("true");
		}
		case "messages/unlike":
			likes.removeIf(l -> l.user == me.id && l.tweet == id);
			return result("true");
		case "messages/retweet": {
			Tweet t = tweets.get(id);
			Topic mine = liveTopic(num(r.q.get("channel_id"), -1));
			if (t == null || !visible(t, me.id)) {
				return normal("日记不存在");
			}
			if (mine == null || mine.owner != me.id) {
				return normal("请选择自己的主题");
			}
			newTweet(mine.id, blank(r.form.get("content")), t.parent != 0 ? t.parent : t.id);
			return result("true");
		}
		case "messages/delete": {
			Tweet t = tweets.get(id);
			if (t == null || t.user != me.id) {
				return normal("只能删除自己的日记");
			}
			boolean was = t.del;
			t.del = true;
			return result(was ? "0" : "1");
		}
		case "letters/system_letters_json": {
			me.notices[SYS] = 0;
			List<Object> list = new ArrayList<Object>();
			for (int i = letters.size() - 1; i >= 0; i--) {
				Letter l = letters.get(i);
				if (l.from == 0 && l.to == me.id && !l.hiddenTo) {
					list.add(obj("id", l.id, "content", l.content, "created_at", l.at));
				}
			}
			return result(obj("letters", slice(list, pageOffset(r), PAGE)));
		}
		case "letters/home_json": {
			me.notices[LET] = 0;
			Map<Integer, Letter> latest = new LinkedHashMap<Integer, Letter>();
			for (int i = letters.size() - 1; i >= 0; i--) {
				Letter l = letters.get(i);
				if (l.from != 0 && (l.from == me.id && !l.hiddenFrom || l.to == me.id && !l.hiddenTo)) {
					latest.putIfAbsent(l.from == me.id ? l.to : l.from, l);
				}
			}
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<Integer, Letter> e : latest.entrySet()) {
				User other = users.get(e.getKey());
				Letter l = e.getValue();
				list.add(obj("id", l.id, "content", l.content, "other_name", other.name, "other_face", other.face, "created_at", l.at,
						"other_id", other.id, "user_id", l.from));
			}
			return result(obj("letters", slice(list, pageOffset(r), PAGE)));
		}
		case "letters/list_json": {
			List<Object> list = new ArrayList<Object>();
			for (int i = letters.size() - 1; i >= 0; i--) {
				Letter l = letters.get(i);
				if (l.from == me.id && l.to == id && !l.hiddenFrom || l.from == id && l.to == me.id && !l.hiddenTo) {
					User a = users.get(l.from), p = users.get(l.to);
					// the conversation's letters come with "/" and "'" escaped, which the app unescapes
					list.add(obj("id", l.id, "active_id", a.id, "content", l.content.replace("/", "&#x2F;").replace("'", "&#x27;"),
							"active_face", a.face, "active_name", a.name,
							"passive_id", p.id, "passive_name", p.name, "at", l.at));
				}
			}
			// newest first, as the detail's pull-down merge reads a page (new letters ahead of known
			// ones); the app sorts the chat by "at" itself
			return result(obj("letters", slice(list, pageOffset(r), PAGE)));
		}
		case "letters/talk": {
			String content = blank(r.form.get("content"));
			if (!users.containsKey(id) || id == me.id) {
				return normal("收信人不存在");
			}
			if (content.isEmpty()) {
				return normal("悄悄话不能为空");
			}
			newLetter(me.id, id, content);
			return result("true");
		}
		case "letters/delete":
		case "letters/delete_user":
		case "letters/delete_system_letter": {
			int n = 0;
			for (Letter l : letters) {
				boolean pick = path.equals("letters/delete") ? l.id == id
						: path.equals("letters/delete_user") ? l.from != 0 && (l.from == id || l.to == id) : l.from == 0 && l.id == id;
				if (pick && l.from == me.id && !l.hiddenFrom) {
					l.hiddenFrom = true;
					n++;
				}
				if (pick && l.to == me.id && !l.hiddenTo) {
					l.hiddenTo = true;
					n++;
				}
			}
			return result(n > 0 ? "1" : "0");
		}
		case "feedbacks/create_json": {
			if (blank(f.get("content")).isEmpty()) {
				return normal("反馈内容不能为空");
			}
			feedbacks.add(new String[] { String.valueOf(me.id), f.get("feedback_type"), f.get("content"), now() });
			return result("true");
		}
		}
		return normal("没有这个接口: /" + String.join("/", seg));
	}

	private static Object people(Req r, int u) {
		if (!users.containsKey(u)) {
			return normal("用户不存在");
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<Integer, String> e : people(u, "true".equals(r.q.get("followings"))).entrySet()) {
			User p = users.get(e.getKey());
			list.add(obj("id", p.id, "name", p.name, "face", p.face, "followed_at", e.getValue()));
		}
		return result(obj("users", slice(list, pageOffset(r), PAGE)));
	}

	// ---------------------------------------------------------------- HTTP

	private static void handle(HttpExchange ex) throws IOException {
		byte[] reply;
		String type = "application/json; charset=utf-8";
		try {
			// An in-process test may hand in a hook that holds the reply while it runs the app's
			// main thread (AppTestCase).
			Object hook = System.getProperties().get("backend.beforeReply");
			if (hook instanceof Runnable) {
				((Runnable) hook).run();
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String[] seg = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
			seg = seg.length == 1 && seg[0].isEmpty() ? new String[0] : seg;
			synchronized (LOCK) {
				if (!generation.equals(System.getProperty(GENERATION, "0"))) {
					load();
				}
				if (seg.length == 3 && seg[0].equals("pic") && seg[1].equals("get")) {
					String name = seg[2].contains(".") ? seg[2].substring(0, seg[2].lastIndexOf('.')) : seg[2];
					reply = pictures.containsKey(name) ? pictures.get(name) : placeholder();
					type = reply[0] == (byte) 0xFF ? "image/jpeg" : "image/png";
				} else if (seg.length == 2 && seg[0].equals("pic") && seg[1].equals("set")) {
					String name = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
					pictures.put(name, filePart(body));
					reply = ("<script>parent.uploaded('" + name + "')</script>").getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				} else {
					Req r = new Req();
					r.seg = seg;
					r.q = decode(ex.getRequestURI().getRawQuery());
					String text = new String(body, StandardCharsets.UTF_8);
					r.form = text.trim().startsWith("{") ? parseJson(text) : decode(text);
					String sid = null;
					for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
						for (String c : h.split(";")) {
							if (c.trim().startsWith("_session=") && sessions.containsKey(c.trim().substring(9))) {
								sid = c.trim().substring(9);
							}
						}
					}
					if (sid == null) {
						sid = UUID.randomUUID().toString().replace("-", "");
						sessions.put(sid, new Session());
						ex.getResponseHeaders().add("Set-Cookie", "_session=" + sid + "; Path=/; Max-Age=2592000; Expires="
								+ ZonedDateTime.now(ZoneOffset.UTC).plusDays(30).format(COOKIE_TIME));
					}
					r.s = sessions.get(sid);
					r.me = users.get(r.s.user);
					Object out = route(r);
					if (out instanceof byte[]) {
						reply = (byte[]) out;
						type = "image/png";
					} else {
						StringBuilder b = new StringBuilder();
						json(b, out);
						reply = b.toString().getBytes(StandardCharsets.UTF_8);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			type = "application/json; charset=utf-8";
			StringBuilder b = new StringBuilder();
			json(b, normal("服务器出错了: " + e.getClass().getSimpleName()));
			reply = b.toString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	/** Query or form text into a map; keys such as user[email] stay literal. */
	private static Map<String, String> decode(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) {
			return m;
		}
		// the request line arrives as ISO-8859-1 text, so raw UTF-8 bytes are put back together first
		s = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		for (String pair : s.split("&")) {
			if (!pair.isEmpty()) {
				int i = pair.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** A flat JSON object such as {"content":"..."}; non-string values are kept as their text. */
	private static Map<String, String> parseJson(String s) {
		Map<String, String> m = new HashMap<String, String>();
		int[] at = { s.indexOf('{') + 1 };
		while (true) {
			skip(s, at);
			if (at[0] >= s.length() || s.charAt(at[0]) != '"') {
				return m;
			}
			String key = string(s, at);
			skip(s, at);
			at[0]++; // ':'
			skip(s, at);
			String value;
			if (s.charAt(at[0]) == '"') {
				value = string(s, at);
			} else {
				int start = at[0];
				while (at[0] < s.length() && ",}".indexOf(s.charAt(at[0])) < 0) {
					at[0]++;
				}
				value = s.substring(start, at[0]).trim();
			}
			m.put(key, value);
			skip(s, at);
			if (at[0] < s.length() && s.charAt(at[0]) == ',') {
				at[0]++;
			}
		}
	}

	private static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
			at[0]++;
		}
	}

	private static String string(String s, int[] at) {
		StringBuilder b = new StringBuilder();
		int i = at[0] + 1;
		for (char c; (c = s.charAt(i)) != '"'; i++) {
			if (c == '\\') {
				c = s.charAt(++i);
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'u': c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
				}
			}
			b.append(c);
		}
		at[0] = i + 1;
		return b.toString();
	}

	private static void json(StringBuilder b, Object v) {
		if (v instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(sep);
				json(b, e.getKey());
				b.append(':');
				json(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (v instanceof List) {
			String sep = "[";
			for (Object o : (List<?>) v) {
				b.append(sep);
				json(b, o);
				sep = ",";
			}
			b.append(sep.equals("[") ? "[]" : "]");
		} else {
			// every value is sent as a string; the app reads them all with getString
			b.append('"');
			for (char c : String.valueOf(v).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}

	/** The bytes of the first file part of a multipart body (its first line is the boundary). */
	private static byte[] filePart(byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "\r\n" + text.substring(0, text.indexOf("\r\n"));
		int first = -1;
		for (int at = text.indexOf("\r\n"); at >= 0 && text.indexOf("\r\n\r\n", at) >= 0; at = text.indexOf(boundary, at + 2)) {
			int start = text.indexOf("\r\n\r\n", at) + 4;
			boolean file = text.substring(at, start).contains("filename=");
			if (file || first < 0) {
				first = start;
			}
			if (file) {
				break;
			}
		}
		int end = text.indexOf(boundary, first);
		return text.substring(first, end < 0 ? text.length() : end).getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- images

	/** The image served for a name that was never uploaded, e.g. the face of a user who set none. */
	private static byte[] placeholder() {
		int[] px = new int[48 * 48];
		Arrays.fill(px, 0xB0C4DE);
		return png(48, 48, px);
	}

	/** A PNG with the code drawn in digits, 3x5 pixel glyphs scaled by 4. */
	private static byte[] captcha(String code) {
		int[] glyphs = { 0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF };
		int w = 8 + code.length() * 16, h = 28;
		int[] px = new int[w * h];
		Arrays.fill(px, 0xFFFFFF);
		for (int k = 0; k < code.length(); k++) {
			int g = glyphs[code.charAt(k) - '0'];
			for (int y = 0; y < 20; y++) {
				for (int x = 0; x < 12; x++) {
					if ((g >> (14 - (y / 4) * 3 - x / 4) & 1) != 0) {
						px[(4 + y) * w + 6 + k * 16 + x] = 0x203060;
					}
				}
			}
		}
		return png(w, h, px);
	}

	private static byte[] png(int w, int h, int[] rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						int p = rgb[y * w + x];
						z.write(p >> 16);
						z.write(p >> 8);
						z.write(p);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(new byte[] { (byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length });
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
