// Stand-in for the app's own content server (the CMS, see cms/API.java and cms/Parser.java): a small HTTP server on
// 127.0.0.1 that computes each XML reply from the data in cmsstub/data.xml and from the request (region, tags, paging,
// search, accounts, ratings, tracking). Start it with CmsServer.start(port) or `java cmsstub.CmsServer PORT [data.xml]`.
package cmsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import cmsstub.CmsData.Account;
import cmsstub.CmsData.Activity;
import cmsstub.CmsData.Advert;
import cmsstub.CmsData.Article;
import cmsstub.CmsData.Feed;
import cmsstub.CmsData.Link;
import cmsstub.CmsData.Provider;
import cmsstub.CmsData.Region;
import cmsstub.CmsData.Topic;
import cmsstub.CmsData.User;

public final class CmsServer {

	/** The base paths handed out by GetConfig for the app's services (UserService ... BackgroundService). */
	private static final String[][] SERVICES = {
		{ "UserService", "/user" }, { "NewsService", "/news" }, { "ConnectService", "/connect" }, { "SocialService", "/social" },
		{ "TrackingService", "/tracking" }, { "ImageServiceCDN", "/img" }, { "BackgroundService", "/bg" },
	};

	private final HttpServer m_server;
	private final ExecutorService m_executor;
	private final CmsData m_data;
	private final String m_url;
	private final List<String> m_log = Collections.synchronizedList(new ArrayList<>());

	private CmsServer(int port, CmsData data) throws IOException {
		m_data = data;
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "cms-stub");
			t.setDaemon(true);
			return t;
		});
		m_server.setExecutor(m_executor);
		m_server.createContext("/", this::handle);
		m_url = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	/** Starts a server on 127.0.0.1 at the port (0: a free one) with the data shipped beside this class. */
	public static CmsServer start(int port) throws IOException {
		try (InputStream in = CmsServer.class.getResourceAsStream("data.xml")) {
			if (in == null)
				throw new IOException("cmsstub/data.xml is not on the classpath");
			return start(port, in);
		}
	}

	public static CmsServer start(int port, InputStream data) throws IOException {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		CmsServer server;
		try {
			server = new CmsServer(port, CmsData.load(data));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad CMS data: " + e, e);
		}
		server.m_server.start();
		return server;
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	/** The global service URL (what the app's GetConfig call is made on), e.g. http://127.0.0.1:PORT. */
	public String getUrl() {
		return m_url;
	}

	/** The requests served so far, as "METHOD /path?query". */
	public List<String> getLog() {
		synchronized (m_log) {
			return new ArrayList<>(m_log);
		}
	}

	public void stop() {
		m_server.stop(0);
		m_executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		CmsServer server;
		if (args.length > 1) {
			try (InputStream in = new FileInputStream(args[1])) {
				server = start(port, in);
			}
		} else
			server = start(port);
		System.out.println(server.getUrl());
		System.out.flush();
		Thread.currentThread().join();
	}

	// HTTP

	private static final class Req {
		String method, path, contentType;
		byte[] body = new byte[0];
		final Map<String, String> query = new LinkedHashMap<>();
		final Map<String, String> form = new LinkedHashMap<>();

		String get(String name) {
			String v = query.containsKey(name) ? query.get(name) : form.get(name);
			return v != null && !v.isEmpty() ? v : null;
		}

		int num(String name, int defValue) {
			try {
				String v = get(name);
				return v != null ? Integer.parseInt(v.trim()) : defValue;
			} catch (NumberFormatException e) {
				return defValue;
			}
		}

		int[] ints(String name) {
			return CmsData.ints(get(name));
		}
	}

	private static final class Reply {
		int status = 200;
		String type = "text/xml; charset=utf-8";
		String cache = "no-store";
		byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		Reply(Xml xml) {
			this.body = xml.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req();
			req.method = ex.getRequestMethod();
			req.path = ex.getRequestURI().getRawPath();
			String raw = ex.getRequestURI().getRawQuery();
			m_log.add(req.method + " " + req.path + (raw != null ? "?" + raw : ""));
			parseForm(raw, req.query);
			req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			req.body = ex.getRequestBody().readAllBytes();
			if (req.contentType != null && req.contentType.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(req.body, StandardCharsets.UTF_8), req.form);
			if (req.path.endsWith("/i.img") || req.path.endsWith("/icon.img"))
				reply = image(req);
			else {
				synchronized (m_data) {
					reply = route(req);
				}
			}
		} catch (Exception e) {
			reply = new Reply("text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
			reply.status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.getResponseHeaders().set("Cache-Control", reply.cache);
		ex.sendResponseHeaders(reply.status, reply.body.length > 0 ? reply.body.length : -1);
		if (reply.body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		}
		ex.close();
	}

	private static void parseForm(String s, Map<String, String> map) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int p = kv.indexOf('=');
			map.put(decode(p >= 0 ? kv.substring(0, p) : kv), p >= 0 ? decode(kv.substring(p + 1)) : "");
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** The number a path part starts with ("12.html" gives 12), or -1. */
	private static int idIn(String s) {
		String digits = s.replaceAll("\\D.*", "");
		return digits.isEmpty() || digits.length() > 9 ? -1 : Integer.parseInt(digits);
	}

	private static Reply empty() {
		return new Reply("text/plain; charset=utf-8", new byte[0]);
	}

	private static Reply notFound(String what) {
		Reply r = new Reply("text/plain; charset=utf-8", ("Not found: " + what).getBytes(StandardCharsets.UTF_8));
		r.status = 404;
		return r;
	}

	private Reply route(Req req) throws Exception {
		String path = req.path;
		if (path.startsWith("/pic/"))
			return picture(req);
		if (path.startsWith("/a/"))
			return articlePage(req);
		if (path.equals("/web"))
			return webSearch(req);
		if (path.equals("/comments"))
			return commentsPage(req);
		if (m_data.pages.containsKey(path)) {
			String[] page = m_data.pages.get(path);
			String link = page[2].isEmpty() ? "" : "<p><a href=\"" + esc(local(page[2])) + "\">" + esc(page[3]) + "</a></p>";
			return page(page[0], html(esc(page[1])) + link);
		}
		String[] seg = path.substring(1).split("/");
		if (seg.length < 2 || seg.length > 3)
			return notFound(path);
		switch (seg[seg.length - 2] + "/" + seg[seg.length - 1]) {
		case "Config/GetConfig": return getConfig(req);
		case "Config/GetSession": return getSession(req);
		case "Config/SetAuthCode": return setAuthCode(req);
		case "Flow/GetHome": return getHome(req);
		case "Flow/GetItems": return getItems(req);
		case "Flow/GetDigest": return getDigest(req);
		case "Flow/GetTags": return getRelatedTags(req);
		case "Flow/GetTagsNames": return getTagNames(req, true);
		case "Flow/GetHTCLegacyTags": return getTagNames(req, false);
		case "Flow/GetProviders2": return getProviders(req);
		case "Flow/SaveTag": return saveTag(req, true);
		case "Flow/RemoveTag": return saveTag(req, false);
		case "Flow/UpdateProviders": return updateProviders(req);
		case "Flow/SetArticleRate": return setArticleRate(req);
		case "Search/GetTopTags": return getTopTags(req);
		case "Search/GetTags": return searchTags(req);
		case "Share/GetTemplate": return getTemplate(req);
		case "Account/Connect": return connect(req);
		case "Account/GetStatus": return getStatus(req);
		case "Account/UpdateAccount": return updateAccount(req);
		case "Account/Disconnect": return disconnect(req);
		case "Account/ForgotPassword": m_data.resets.add(req.get("Email")); return empty();
		case "Account/SetContacts": m_data.contacts.add(req.num("AccountId", 0) + ":" + new String(req.body, StandardCharsets.UTF_8)); return empty();
		case "Social/GetAccount": return getAccount(req);
		case "Social/GetFollowings": return getAccounts(req, 0);
		case "Social/GetFollowers": return getAccounts(req, 1);
		case "Social/GetSuggested": return getAccounts(req, 2);
		case "Social/GetTopUsers": return getAccounts(req, 3);
		case "Social/GetExperts": return getAccounts(req, 4);
		case "Social/SearchAccounts": return getAccounts(req, 5);
		case "Social/AddFollowed": return follow(req, true);
		case "Social/RemoveFollowed": return follow(req, false);
		case "Social/Like": return like(req);
		case "Social/RequestExpertStatus": return requestExpert(req);
		case "Social/SendInvite": m_data.invites.add(req.num("AccountId", 0) + ":" + req.get("ContactId")); return empty();
		case "Social/UploadPicture": return uploadPicture(req);
		case "Social/GetActivities": return getActivities(req);
		case "Tracking/SetActivities": return setActivities(req, true);
		case "Tracking/DeleteActivities": return setActivities(req, false);
		default: return notFound(path);
		}
	}

	// Config

	private Region chooseRegion(Req req) {
		int id = req.num("RegionId", 0);
		if (id != 0)
			return m_data.region(id);
		String country = req.get("Country"), language = req.get("Language");
		for (Region r : m_data.regions)
			if (country != null && r.code.equalsIgnoreCase(country))
				return r;
		for (Region r : m_data.regions)
			if (language != null && r.locale.startsWith(language + "_"))
				return r;
		return m_data.regions.get(0);
	}

	private static void setting(Xml x, String name, Object value) {
		x.open("Setting").attr("name", name).attr("value", value).end();
	}

	private Reply getConfig(Req req) {
		Region region = chooseRegion(req);
		Xml x = new Xml().open("Config").open("Settings");
		for (String[] s : SERVICES)
			setting(x, s[0], m_url + s[1]);
		setting(x, "RegionId", region.id);
		return new Reply(x.end().end());
	}

	private User user(Req req) {
		String id = req.get("UserId");
		return id != null ? m_data.users.get(id) : null;
	}

	private Reply getSession(Req req) {
		String id = req.get("UserId");
		User user = id != null ? m_data.users.get(id) : null;
		if (user == null) {
			user = new User();
			user.id = id != null ? id : UUID.randomUUID().toString();
			m_data.users.put(user.id, user);
		}
		Region region = chooseRegion(req);
		user.regionId = region.id;
		int accountId = req.num("AccountId", 0);
		if (m_data.accounts.containsKey(accountId))
			user.accountId = accountId;
		Xml x = new Xml().open("Config").open("Settings");
		setting(x, "UserId", user.id);
		setting(x, "RegionCode", region.code);
		setting(x, "Locale", region.locale);
		for (Feed f : m_data.feeds)
			setting(x, f.setting, f.id);
		for (Map.Entry<String, String> e : m_data.settings.entrySet())
			setting(x, e.getKey(), local(e.getValue()));
		x.end().open("Regions");
		for (Region r : m_data.regions)
			x.open("Region").attr("RegionId", r.id).attr("Label", r.label).attr("IconUrl", m_url + "/img/icon.img?t=region&id=" + r.id)
				.attr("RegionCode", r.code).attr("Locale", r.locale).end();
		x.end().open("Links");
		for (Link l : m_data.links)
			x.open("Link").attr("LinkId", l.id).attr("Type", l.type).attr("Label", l.label).attr("Description", l.description).attr("Url", local(l.url)).end();
		x.end().open("EditoTypes");
		for (Map.Entry<Integer, String> e : m_data.editos.entrySet())
			x.open("EditoType").attr("Id", e.getKey()).attr("Label", e.getValue()).end();
		x.end().open("Adverts");
		for (Advert a : m_data.adverts)
			if (a.articles == null)
				advert(x, a);
		x.end().open("Events");
		for (Map.Entry<Integer, String> e : m_data.events.entrySet()) {
			String seed = "event-" + e.getKey();
			x.open("Event").attr("TagId", e.getKey()).attr("Name", e.getValue()).attr("Tile", pictureUrl(seed, 640, 360))
				.attr("Icon", pictureUrl(seed + "-icon", 64, 64)).attr("Header", pictureUrl(seed + "-header", 320, 48)).end();
		}
		return new Reply(x.end().end());
	}

	private static void advert(Xml x, Advert a) {
		x.open("Advert").attr("AdvertiserId", a.id).attr("Type", a.type).attr("TagId", a.tagId).attr("Info1", a.info1).attr("Info2", a.info2).end();
	}

	/** A value of the data file that names a path of this server ("/terms") as its address. */
	private String local(String value) {
		return value.startsWith("/") ? m_url + value : value;
	}

	private Reply setAuthCode(Req req) {
		User user = user(req);
		if (user != null)
			user.authCode = req.get("AuthCode");
		return empty();
	}

	// Articles

	private static boolean contains(int[] a, int v) {
		for (int i : a)
			if (i == v)
				return true;
		return false;
	}

	private static Set<Integer> set(int[] a) {
		Set<Integer> s = new LinkedHashSet<>();
		for (int i : a)
			if (i != 0)
				s.add(i);
		return s;
	}

	private static String join(int[] a) {
		StringBuilder b = new StringBuilder();
		for (int i : a)
			b.append(b.length() > 0 ? "," : "").append(i);
		return b.toString();
	}

	/** "2001_12,901_0" (GetHome) or "2001,901": pairs of {id, lastIdx}. */
	private static List<int[]> tagList(String s) {
		List<int[]> list = new ArrayList<>();
		if (s != null)
			for (String p : s.split(",")) {
				String[] f = p.trim().split("_");
				try {
					list.add(new int[] { Integer.parseInt(f[0]), f.length > 1 ? Integer.parseInt(f[1]) : 0 });
				} catch (NumberFormatException e) {
					/* skip */
				}
			}
		return list;
	}

	private Comparator<Article> order(String kind, int sortBy, int mood) {
		Comparator<Article> byDate = Comparator.comparingLong((Article a) -> a.date).thenComparingInt(a -> a.id).reversed();
		Comparator<Article> first;
		if (sortBy == 2)
			first = Comparator.comparingInt(a -> mood >= 1 && mood <= 16 ? a.moods[mood - 1] : CmsData.sum(a.moods));
		else if (sortBy == 3)
			first = Comparator.comparingInt(m_data::score);
		else if ("mooded".equals(kind))
			first = Comparator.comparingInt(a -> CmsData.sum(a.moods));
		else if ("trending".equals(kind) || "profile".equals(kind))
			first = Comparator.comparingInt(m_data::score);
		else if ("commented".equals(kind))
			first = Comparator.comparingInt(m_data::comments);
		else
			return byDate;
		return first.reversed().thenComparing(byDate);
	}

	/** The articles of a topic or feed, newest first (or in the feed's own order), without the excluded providers. */
	private List<Article> articles(int tagId, int regionId, Set<Integer> favorites, Set<Integer> excluded, boolean videoOnly, int sortBy, int mood) {
		Topic topic = m_data.topics.get(tagId);
		Feed feed = topic == null ? m_data.feed(tagId) : null;
		String kind = feed != null ? feed.kind : null;
		List<Article> list = new ArrayList<>();
		for (Article a : m_data.articles.values()) {
			if (excluded.contains(a.providerId) || videoOnly && a.video == null)
				continue;
			boolean in;
			if (topic != null)
				in = contains(a.topics, tagId);
			else if (kind == null)
				in = false;
			else {
				boolean region = a.regionId == regionId;
				switch (kind) {
				case "mine": case "onefeed": case "digest": case "profile":
					in = favorites.isEmpty() ? region : favorites.stream().anyMatch(t -> contains(a.topics, t));
					break;
				case "breaking": in = region && a.breaking; break;
				case "edito": in = region && a.edito != 0; break;
				case "gallery": in = region && a.pictures >= 3; break;
				case "video": in = region && a.video != null; break;
				case "social": in = false; break;
				default: in = region;
				}
			}
			if (in)
				list.add(a);
		}
		list.sort(order(kind, sortBy, mood));
		return list;
	}

	private String pictureUrl(String seed, int w, int h) {
		return m_url + "/img/i.img?u=" + encode(seed) + "&w=" + w + "&h=" + h;
	}

	private static String html(String text) {
		StringBuilder b = new StringBuilder();
		for (String p : (text != null ? text : "").split("\\n\\s*\\n"))
			b.append("<p>").append(p.trim().replaceAll("\\s+", " ")).append("</p>");
		return b.toString();
	}

	private void article(Xml x, Article a, boolean edito, boolean social) {
		Provider p = m_data.providers.get(a.providerId);
		x.open("Article").attr("ArticleId", a.id).attr("ProviderId", a.providerId).attr("ProviderName", p != null ? p.name : null)
			.attr("Title", a.title).attr("PubDate", CmsData.dateFormat().format(a.date)).attr("Description", html(a.text))
			.attr("Link", m_url + "/a/" + a.id).attr("Moods", join(a.moods)).attr("NbComments", m_data.comments(a))
			.attr("NbShares", m_data.shares(a)).attr("TrendingScore", m_data.score(a));
		Topic first = a.topics.length > 0 ? m_data.topics.get(a.topics[0]) : null;
		if (m_data.shareLink != null && first != null)
			x.attr("ShareLink", m_data.shareLink + "?regionid=" + a.regionId + "&articleid=" + a.id + "&tagid=" + first.id + "&tagname=" + encode(first.name));
		if (a.survey != null)
			x.attr("Type", 2).attr("MoodsLabels", a.survey).attr("SurveyEndDate", a.surveyEnd != 0 ? CmsData.dateFormat().format(a.surveyEnd) : null);
		if (edito && a.edito != 0)
			x.attr("EditoType", a.edito);
		x.open("Medias");
		if (a.video != null)
			x.open("Media").attr("Url", pictureUrl("a" + a.id + "-video", 640, 360)).attr("Type", "vid")
				.attr("Link", a.video.startsWith("/") ? m_url + a.video : a.video).attr("Width", 640).attr("Height", 360).end();
		for (int i = 0; i < a.pictures; i++)
			x.open("Media").attr("Url", pictureUrl("a" + a.id + "-" + i, 640, 360)).attr("Type", "img").attr("Width", 640).attr("Height", 360)
				.attr("Copyright", p != null ? p.name : null).end();
		x.end().open("Tags");
		for (int t : a.topics) {
			Topic topic = m_data.topics.get(t);
			if (topic != null)
				x.open("Tag").attr("TagId", topic.id).attr("Text", topic.name).attr("RegionId", topic.regionId).end();
		}
		x.end().open("Adverts");
		for (Advert ad : m_data.adverts)
			if (ad.articles != null && (ad.articles.equals("*") || contains(CmsData.ints(ad.articles), a.id)))
				advert(x, ad);
		x.end();
		if (social) {
			x.open("Activities");
			for (Activity act : m_data.activitiesOf(a))
				if (act.type.equals("rec") || act.type.equals("com"))
					activity(x, act, false);
			x.end();
		}
		x.end();
	}

	private List<Article> page(List<Article> list, int bottomId, int size) {
		int from = 0;
		if (bottomId > 0) {
			from = list.size();
			for (int i = 0; i < list.size(); i++)
				if (list.get(i).id == bottomId)
					from = i + 1;
		}
		return list.subList(from, Math.min(list.size(), from + Math.max(0, size)));
	}

	private Reply getItems(Req req) {
		int regionId = req.num("RegionId", m_data.regions.get(0).id);
		int articleId = req.num("ArticleId", 0);
		Xml x = new Xml();
		if (articleId != 0) {
			Article a = m_data.articles.get(articleId);
			x.open("Articles").attr("Nb", a != null ? 1 : 0);
			if (a != null)
				article(x, a, req.num("Edito", 0) == 1, true);
			return new Reply(x.end());
		}
		List<int[]> tags = tagList(req.get("Tags"));
		Set<Integer> ids = new LinkedHashSet<>();
		for (int[] t : tags)
			if (t[0] != 0)
				ids.add(t[0]);
		boolean videoOnly = req.num("VideoOnly", 0) == 1;
		boolean aggregate = !req.query.containsKey("Tags");
		int tagId;
		Set<Integer> favorites = new LinkedHashSet<>();
		if (aggregate) {
			// One Feed, videos, all my news: the favourites come in the body
			Feed feed = m_data.feedOfKind(videoOnly ? "video" : "onefeed");
			tagId = feed != null ? feed.id : 0;
			if (!videoOnly)
				favorites.addAll(ids);
		} else
			tagId = ids.isEmpty() ? 0 : ids.iterator().next();
		List<Article> all = articles(tagId, regionId, favorites, set(req.ints("Filter")), videoOnly, req.num("SortBy", 1), req.num("Mood", 0));
		List<Article> page = page(all, req.num("BottomArticleId", 0), req.num("PageSize", 20));
		x.open("Articles").attr("Nb", all.size());
		for (Article a : page)
			article(x, a, req.num("Edito", 0) == 1, req.num("Social", 0) == 1);
		if (m_data.groups.containsKey(tagId) && req.num("BottomArticleId", 0) == 0) {
			// The topic's group of articles, after its first page
			x.open("Group");
			for (int id : m_data.groups.get(tagId))
				if (m_data.articles.containsKey(id))
					article(x, m_data.articles.get(id), false, false);
			x.end();
		}
		return new Reply(x.end());
	}

	private List<Topic> favoriteTopics(int regionId) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : m_data.topics.values())
			if (t.regionId == regionId && t.favorite)
				list.add(t);
		return list;
	}

	private Reply getHome(Req req) {
		int regionId = req.num("RegionId", m_data.regions.get(0).id);
		int nb = req.num("NbItems", 3);
		boolean counters = req.num("NbArticles", 0) == 1;
		List<int[]> tags = tagList(req.get("Tags"));
		if (req.get("Tags") == null)
			for (Topic t : favoriteTopics(regionId))
				tags.add(new int[] { t.id, 0 });
		Set<Integer> favorites = new LinkedHashSet<>();
		for (int[] t : tags)
			if (m_data.topics.containsKey(t[0]))
				favorites.add(t[0]);
		Set<Integer> excluded = set(req.ints("Filter"));
		Xml x = new Xml().open("Tags");
		for (int[] t : tags) {
			Topic topic = m_data.topics.get(t[0]);
			Feed feed = topic == null ? m_data.feed(t[0]) : null;
			if (topic == null && feed == null)
				continue;
			x.open("Tag").attr("TagId", t[0]).attr("Text", topic != null ? topic.name : m_data.feedName(feed))
				.attr("RegionId", topic != null ? topic.regionId : regionId);
			if (feed != null && feed.kind.equals("social")) {
				List<Activity> acts = socialFeed(0, 0, Long.MAX_VALUE);
				x.attr("Nb", acts.size());
				for (Activity act : acts.subList(0, Math.min(nb, acts.size())))
					activity(x, act, true);
			} else {
				List<Article> list = articles(t[0], regionId, favorites, excluded, false, 0, 0);
				int top = 0, fresh = 0;
				for (Article a : list) {
					top = Math.max(top, a.id);
					if (t[1] > 0 && a.id > t[1])
						fresh++;
				}
				x.attr("Nb", list.size()).attr("New", counters ? fresh : 0).attr("TopIndex", top).attr("LastIndex", t[1]);
				for (Article a : list.subList(0, Math.min(nb, list.size())))
					article(x, a, false, false);
			}
			x.end();
		}
		return new Reply(x.end());
	}

	private Reply getDigest(Req req) {
		int regionId = req.num("RegionId", m_data.regions.get(0).id);
		List<Topic> topics = new ArrayList<>();
		for (int id : req.ints("Tags"))
			if (m_data.topics.containsKey(id))
				topics.add(m_data.topics.get(id));
		if (topics.isEmpty())
			topics = favoriteTopics(regionId);
		Set<Integer> excluded = set(req.ints("Filter")), shown = new LinkedHashSet<>();
		Xml x = new Xml().open("Sections");
		for (Topic t : topics) {
			List<Article> list = new ArrayList<>();
			for (Article a : articles(t.id, regionId, Collections.emptySet(), excluded, false, 3, 0))
				if (list.size() < 3 && shown.add(a.id))
					list.add(a);
			if (list.isEmpty())
				continue;
			x.open("Section").attr("TagId", t.id).attr("Text", t.name).attr("Nb", list.size()).end();
			for (Article a : list)
				article(x, a, true, req.num("Social", 0) == 1);
		}
		return new Reply(x.end());
	}

	// Tags

	private int count(Topic t) {
		int n = 0;
		for (Article a : m_data.articles.values())
			if (contains(a.topics, t.id))
				n++;
		return n;
	}

	private void tag(Xml x, Topic t, boolean end) {
		x.open("Tag").attr("TagId", t.id).attr("Text", t.name).attr("RegionId", t.regionId).attr("Nb", count(t));
		if (end)
			x.end();
	}

	private Reply getRelatedTags(Req req) {
		Set<Integer> ids = set(req.ints("Tags"));
		Map<Integer, Integer> co = new LinkedHashMap<>();
		for (Article a : m_data.articles.values())
			if (ids.stream().anyMatch(t -> contains(a.topics, t)))
				for (int t : a.topics)
					if (!ids.contains(t) && m_data.topics.containsKey(t))
						co.merge(t, 1, Integer::sum);
		List<Integer> related = new ArrayList<>(co.keySet());
		related.sort(Comparator.comparing((Integer t) -> co.get(t)).reversed());
		int size = req.num("PageSize", 20);
		Xml x = new Xml().open("Tags").attr("Nb", related.size());
		for (int t : related.subList(0, Math.min(size, related.size())))
			tag(x, m_data.topics.get(t), true);
		return new Reply(x.end());
	}

	private Reply getTagNames(Req req, boolean feeds) {
		Xml x = new Xml().open("Tags");
		for (int id : req.ints("Tags")) {
			Topic t = m_data.topics.get(id);
			Feed f = m_data.feed(id);
			if (t != null)
				tag(x, t, true);
			else if (f != null && feeds)
				x.open("Tag").attr("TagId", f.id).attr("Text", m_data.feedName(f)).end();
		}
		return new Reply(x.end());
	}

	private Reply getTopTags(Req req) {
		int regionId = req.num("RegionId", m_data.regions.get(0).id);
		int type = req.num("TopType", 7);
		List<Topic> topics = new ArrayList<>();
		for (Topic t : m_data.topics.values())
			if (t.regionId == regionId)
				topics.add(t);
		Xml x = new Xml().open("Tags");
		if (type == 5) {
			// The catalog: the region's topics by category
			String category = null;
			for (Topic t : topics) {
				if (!t.category.equals(category)) {
					if (category != null)
						x.end();
					category = t.category;
					x.open("Category").attr("Text", category);
				}
				tag(x, t, true);
			}
			if (category != null)
				x.end();
			return new Reply(x.end());
		}
		Map<Integer, Integer> score = new LinkedHashMap<>();
		Map<Integer, Article> best = new LinkedHashMap<>();
		for (Topic t : topics)
			for (Article a : articles(t.id, regionId, Collections.emptySet(), Collections.emptySet(), false, 3, 0)) {
				score.merge(t.id, type == 8 ? m_data.score(a) : 1, Integer::sum);
				best.putIfAbsent(t.id, a);
			}
		topics.removeIf(t -> score.getOrDefault(t.id, 0) == 0);
		topics.sort(Comparator.comparing((Topic t) -> score.get(t.id)).reversed());
		x.attr("Nb", topics.size());
		for (Topic t : topics) {
			tag(x, t, false);
			if (type == 8)
				article(x, best.get(t.id), false, false);
			x.end();
		}
		return new Reply(x.end());
	}

	private Reply searchTags(Req req) {
		int regionId = req.num("RegionId", m_data.regions.get(0).id);
		String text = req.get("TextSearch");
		String q = text != null ? text.trim().toLowerCase() : "";
		List<Topic> found = new ArrayList<>();
		boolean rss = "rss".equals(req.get("TypeSearch"));
		if (!q.isEmpty())
			for (Topic t : m_data.topics.values())
				if (t.regionId == regionId && (rss ? q.equals(t.rss.toLowerCase()) : t.name.toLowerCase().contains(q)))
					found.add(t);
		found.sort(Comparator.comparing((Topic t) -> !t.name.toLowerCase().startsWith(q)).thenComparing(t -> t.name));
		int size = req.num("PageSize", 20), from = Math.min(found.size(), req.num("PageIndex", 0) * size);
		Xml x = new Xml().open("Tags").attr("Nb", found.size());
		for (Topic t : found.subList(from, Math.min(found.size(), from + size)))
			tag(x, t, true);
		return new Reply(x.end());
	}

	// Providers, favourites, ratings

	private Reply getProviders(Req req) {
		int regionId = req.num("RegionId", m_data.regions.get(0).id);
		Set<Integer> filtered = set(req.ints("Filter"));
		Xml x = new Xml().open("Providers");
		int category = 0;
		for (Provider p : m_data.providers.values()) {
			if (!contains(p.regions, regionId))
				continue;
			if (p.categoryId != category) {
				category = p.categoryId;
				x.open("Category").attr("CategoryId", category).attr("Name", p.category).end();
			}
			x.open("Provider").attr("ProviderId", p.id).attr("Name", p.name).attr("Description", p.desc).attr("New", p.isNew ? 1 : 0)
				.attr("Filter", filtered.contains(p.id) ? "true" : "false").end();
		}
		return new Reply(x.end());
	}

	private Account account(Req req, String key) {
		return m_data.accounts.get(req.num(key, 0));
	}

	private static int[] nonZero(int[] a) {
		return set(a).stream().mapToInt(Integer::intValue).toArray();
	}

	private Reply saveTag(Req req, boolean add) {
		Set<Integer> tags = set(req.ints("Tags"));
		int id = req.num("TagId", 0);
		if (add && id != 0)
			tags.add(id);
		else
			tags.remove(id);
		int[] a = tags.stream().mapToInt(Integer::intValue).toArray();
		User user = user(req);
		if (user != null)
			user.tags = a;
		Account account = account(req, "AccountId");
		if (account != null)
			account.tags = a;
		return empty();
	}

	private Reply updateProviders(Req req) {
		int[] filter = nonZero(req.ints("Filter"));
		User user = user(req);
		if (user != null)
			user.filter = filter;
		Account account = account(req, "AccountId");
		if (account != null)
			account.filter = filter;
		return empty();
	}

	private Reply setArticleRate(Req req) {
		Article a = m_data.articles.get(req.num("ArticleId", 0));
		int mood = req.num("Mood", 0);
		if (a == null || mood == 0 || Math.abs(mood) > 16)
			return notFound("article or mood");
		User user = user(req);
		Integer old = user != null ? user.moods.get(a.id) : null;
		if (mood > 0) {
			if (old != null)
				a.moods[old - 1] = Math.max(0, a.moods[old - 1] - 1);
			a.moods[mood - 1]++;
			if (user != null)
				user.moods.put(a.id, mood);
		} else if (user == null || old != null && old == -mood) {
			a.moods[-mood - 1] = Math.max(0, a.moods[-mood - 1] - 1);
			if (user != null)
				user.moods.remove(a.id);
		}
		return empty();
	}

	// Share

	private Reply getTemplate(Req req) {
		Article a = m_data.articles.get(req.num("ArticleId", 0));
		Xml x = new Xml().open("Template");
		if (a != null) {
			Provider p = m_data.providers.get(a.providerId);
			String text = a.text != null ? a.text.replaceAll("\\s+", " ").trim() : "";
			int dot = text.indexOf(". ");
			x.open("Title").text(a.title).end();
			x.open("Description").text(dot > 0 ? text.substring(0, dot + 1) : text).end();
			x.open("Link").text(m_url + "/a/" + a.id).end();
			if (p != null)
				x.open("Provider").text(p.name).end();
			if (a.pictures > 0)
				x.open("Media").text(pictureUrl("a" + a.id + "-0", 640, 360)).end();
		} else {
			Region r = m_data.region(req.num("RegionId", 0));
			x.open("Title").text(r.template).end();
			x.open("Link").text(m_url + "/web?q=").end();
		}
		return new Reply(x.end());
	}

	// Accounts

	private String avatar(Account a) {
		return a.picture != null ? a.picture : pictureUrl("account-" + a.id, 128, 128);
	}

	private void account(Xml x, Account a, Integer status) {
		StringBuilder followers = new StringBuilder();
		for (Account f : m_data.followers(a))
			followers.append(followers.length() > 0 ? "," : "").append(f.id);
		x.open("Account");
		if (status != null)
			x.attr("Status", status);
		x.attr("AccountId", a.id).attr("OauthProvider", a.provider).attr("OauthUID", a.uid).attr("MainRegionId", a.regionId != 0 ? a.regionId : null)
			.attr("FirstName", a.first).attr("LastName", a.last).attr("Email", a.email).attr("Description", a.description)
			.attr("Picture", avatar(a)).attr("EmailOptin", a.optin ? 1 : 0).attr("DailyDigest", a.digest ? 1 : 0)
			.attr("ProfilePrivate", a.privacy).attr("Tags", join(a.tags)).attr("Filter", join(a.filter))
			.attr("Ranking", m_data.ranking(a)).attr("Rank", a.rank)
			.attr("Followings", join(a.followings.stream().mapToInt(Integer::intValue).toArray())).attr("Followers", followers)
			.attr("ActivitiesCount", m_data.activityCount(a)).attr("Likes", a.likers.size()).attr("ReadingProfile", a.profile)
			.attr("Views", a.views).attr("Moods", a.nbMoods).attr("Shares", a.nbShares);
		for (int t : a.expertise)
			if (m_data.topics.containsKey(t))
				x.open("Tag").attr("TagId", t).attr("Text", m_data.topics.get(t).name).end();
		x.end();
	}

	private Reply accountReply(Account a, int status) {
		Xml x = new Xml();
		account(x, a, status);
		return new Reply(x);
	}

	private static Reply accountError(int status, String message) {
		return new Reply(new Xml().open("Account").attr("Status", status).attr("Message", message).end());
	}

	/** Copies the account fields the request carries (Connect, UpdateAccount). */
	private void fill(Account a, Req req) {
		if (req.get("FirstName") != null)
			a.first = req.get("FirstName");
		if (req.get("LastName") != null)
			a.last = req.get("LastName");
		if (req.get("Email") != null)
			a.email = req.get("Email");
		if (req.get("Password") != null)
			a.password = req.get("Password");
		if (req.get("Description") != null)
			a.description = req.get("Description");
		if (req.get("Picture") != null)
			a.picture = "null".equals(req.get("Picture")) ? null : req.get("Picture");
		if (req.get("EmailOptin") != null)
			a.optin = req.num("EmailOptin", 0) != 0;
		if (req.get("DailyDigest") != null)
			a.digest = req.num("DailyDigest", 0) != 0;
		if (req.get("ProfilePrivate") != null)
			a.privacy = req.num("ProfilePrivate", 0);
		if (req.get("Tags") != null)
			a.tags = nonZero(req.ints("Tags"));
		if (req.get("Filter") != null)
			a.filter = nonZero(req.ints("Filter"));
		if (req.get("ReadingProfile") != null)
			a.profile = req.get("ReadingProfile");
		a.views = req.num("Views", a.views);
		a.nbMoods = req.num("Moods", a.nbMoods);
		a.nbShares = req.num("Shares", a.nbShares);
	}

	private Reply connect(Req req) {
		boolean create = req.num("ConnectionType", 1) == 0;
		String provider = req.get("OAuthProvider"), uid = req.get("OAuthUID");
		String email = req.get("Email"), password = req.get("Password");
		boolean oauth = provider != null && !provider.equalsIgnoreCase("MR") && uid != null;
		Account a = oauth ? m_data.accountByOAuth(provider, uid) : null;
		if (a == null)
			a = m_data.accountByEmail(email);
		int status;
		if (a == null) {
			if (!create)
				return accountError(1, "No account for " + (email != null ? email : uid));
			if (!oauth && (email == null || password == null))
				return accountError(2, "An email and a password are needed");
			a = new Account();
			a.id = m_data.nextAccountId++;
			a.provider = provider != null ? provider : "MR";
			a.uid = uid;
			a.regionId = req.num("RegionId", 0);
			fill(a, req);
			m_data.accounts.put(a.id, a);
			status = 3;
		} else {
			if (!oauth && (a.password == null || !a.password.equals(password)))
				return accountError(6, "Wrong password");
			if (oauth && a.uid == null) {
				a.provider = provider;
				a.uid = uid;
			}
			if (a.tags.length == 0)
				a.tags = nonZero(req.ints("Tags"));
			if (a.filter.length == 0)
				a.filter = nonZero(req.ints("Filter"));
			status = 5;
		}
		User user = user(req);
		if (user != null)
			user.accountId = a.id;
		return accountReply(a, status);
	}

	private Reply getStatus(Req req) {
		Account a = account(req, "AccountId");
		if (a == null)
			return accountError(4, "Unknown account");
		if (req.get("Tags") != null)
			a.tags = nonZero(req.ints("Tags"));
		if (req.get("Filter") != null)
			a.filter = nonZero(req.ints("Filter"));
		return accountReply(a, 1);
	}

	private Reply updateAccount(Req req) {
		Account a = account(req, "AccountId");
		String action = req.get("Action");
		if (a == null) {
			if (action != null || req.num("AccountId", 0) <= 0)
				return accountError(4, "Unknown account");
			// A bare data slot (UpdateAccount without an action keeps a profile)
			a = new Account();
			a.id = req.num("AccountId", 0);
			m_data.accounts.put(a.id, a);
		}
		if ("addoauthprovider".equals(action)) {
			a.provider = req.get("OAuthProvider");
			a.uid = req.get("OAuthUID");
		} else if ("readingprofile".equals(action) || action == null) {
			a.profile = req.get("ReadingProfile");
			a.views = req.num("Views", a.views);
		} else
			fill(a, req);
		return accountReply(a, 1);
	}

	private Reply disconnect(Req req) {
		User user = user(req);
		if (user != null && user.accountId == req.num("AccountId", 0))
			user.accountId = 0;
		return empty();
	}

	private Reply getAccount(Req req) {
		Account a = req.get("TargetAccountId") != null ? account(req, "TargetAccountId") : account(req, "AccountId");
		return a != null ? accountReply(a, 1) : accountError(4, "Unknown account");
	}

	private Reply getAccounts(Req req, int type) {
		Account me = account(req, "AccountId");
		Account target = req.get("TargetAccountId") != null ? account(req, "TargetAccountId") : me;
		List<Account> list = new ArrayList<>();
		String q = req.get("TextSearch") != null ? req.get("TextSearch").toLowerCase() : "";
		for (Account a : m_data.accounts.values()) {
			boolean in;
			switch (type) {
			case 0: in = target != null && target.followings.contains(a.id); break;
			case 1: in = target != null && a.followings.contains(target.id); break;
			case 2: in = a != me && (me == null || !me.followings.contains(a.id)) && a.privacy == 1; break;
			case 3: in = a.privacy == 1 && m_data.ranking(a) > req.num("BottomRanking", 0); break;
			case 4: in = "expert".equals(a.rank); break;
			default: in = !q.isEmpty() && (a.first + " " + a.last).toLowerCase().contains(q);
			}
			if (in)
				list.add(a);
		}
		list.sort(Comparator.comparingInt(m_data::ranking));
		int size = type == 3 || type == 5 ? req.num("PageSize", 20) : req.num("Limit", 20);
		int from = type == 5 ? Math.min(list.size(), req.num("PageIndex", 0) * size) : 0;
		Xml x = new Xml().open("Accounts");
		for (Account a : list.subList(from, Math.min(list.size(), from + size)))
			account(x, a, null);
		return new Reply(x.end());
	}

	private Reply follow(Req req, boolean add) {
		Account me = account(req, "AccountId");
		int other = req.num("FollowedAccountId", 0);
		if (me == null || !m_data.accounts.containsKey(other))
			return notFound("account");
		if (add)
			me.followings.add(other);
		else
			me.followings.remove(other);
		return empty();
	}

	private Reply like(Req req) {
		Account target = account(req, "TargetAccountId");
		if (target == null)
			return notFound("account");
		String who = req.get("AccountId") != null ? req.get("AccountId") : req.get("UserId");
		if (req.num("Like", 1) != 0)
			target.likers.add(who);
		else
			target.likers.remove(who);
		return empty();
	}

	private Reply requestExpert(Req req) {
		Account me = account(req, "AccountId");
		if (me == null)
			return notFound("account");
		me.rank = "expert";
		return empty();
	}

	private Reply uploadPicture(Req req) {
		Account me = account(req, "AccountId");
		if (me == null || req.body.length == 0)
			return notFound("account or picture");
		m_data.pictures.put(me.id, req.body);
		me.picture = m_url + "/pic/" + me.id + "?v=" + req.body.length;
		return new Reply("text/plain; charset=utf-8", me.picture.getBytes(StandardCharsets.UTF_8));
	}

	private Reply picture(Req req) {
		byte[] bytes = m_data.pictures.get(idIn(req.path.substring(5)));
		return bytes != null ? new Reply("image/jpeg", bytes) : notFound(req.path);
	}

	// Activities

	/** Recent activities with an item, of one account (target), of the accounts someone follows (me), or of all. */
	private List<Activity> socialFeed(int targetId, int meId, long before) {
		Account me = m_data.accounts.get(meId);
		Set<Integer> who = new LinkedHashSet<>();
		if (targetId != 0)
			who.add(targetId);
		else if (me != null && !me.followings.isEmpty()) {
			who.addAll(me.followings);
			who.add(me.id);
		}
		List<Activity> list = new ArrayList<>();
		for (Activity act : m_data.activities)
			if (act.time < before && (who.isEmpty() || who.contains(act.accountId)) && m_data.accounts.containsKey(act.accountId)
					&& (m_data.articles.containsKey(act.intParam("a")) || m_data.topics.containsKey(act.intParam("t"))))
				list.add(act);
		list.sort(Comparator.comparingLong((Activity a) -> a.time).reversed());
		return list;
	}

	private void activity(Xml x, Activity act, boolean withItem) {
		Account a = m_data.accounts.get(act.accountId);
		if (a == null)
			return;
		x.open("Activity").attr("Type", act.type).attr("Params", act.params).attr("Timestamp", act.time).attr("AccountId", a.id)
			.attr("AccountFirstName", a.first).attr("AccountLastName", a.last).attr("AccountPicture", avatar(a)).attr("AccountRank", a.rank);
		if (withItem) {
			Article art = m_data.articles.get(act.intParam("a"));
			if (art != null)
				article(x, art, false, false);
			else
				tag(x, m_data.topics.get(act.intParam("t")), true);
		}
		x.end();
	}

	private Reply getActivities(Req req) {
		long before = req.get("BottomActivityTimestamp") != null ? Long.parseLong(req.get("BottomActivityTimestamp")) : Long.MAX_VALUE;
		List<Activity> list = socialFeed(req.num("TargetAccountId", 0), req.num("AccountId", 0), before);
		int size = req.num("PageSize", 20);
		Xml x = new Xml().open("Activities");
		for (Activity act : list.subList(0, Math.min(size, list.size())))
			activity(x, act, true);
		return new Reply(x.end());
	}

	private Reply setActivities(Req req, boolean add) {
		String lines = req.get("Activities");
		int accountId = req.num("AccountId", 0);
		if (lines != null)
			for (String line : lines.split("\n")) {
				String[] f = line.trim().split("\\|", 3);
				if (f.length < 3)
					continue;
				Activity act = new Activity();
				try {
					act.time = Long.parseLong(f[0]);
				} catch (NumberFormatException e) {
					continue;
				}
				act.type = f[1];
				act.params = f[2];
				act.accountId = accountId;
				if (add)
					m_data.activities.add(act);
				else
					m_data.activities.removeIf(o -> o.accountId == accountId && o.time == act.time && o.type.equals(act.type));
			}
		return empty();
	}

	// Web pages (article links and the "search on the web" link)

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Reply page(String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
		return new Reply("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private Reply articlePage(Req req) {
		Article a = m_data.articles.get(idIn(req.path.substring(3)));
		if (a == null)
			return notFound(req.path);
		Provider p = m_data.providers.get(a.providerId);
		StringBuilder b = new StringBuilder("<h1>").append(esc(a.title)).append("</h1><p>").append(p != null ? esc(p.name) : "")
			.append(", ").append(CmsData.dateFormat().format(a.date)).append("</p>");
		for (int i = 0; i < a.pictures; i++)
			b.append("<img src=\"").append(esc(pictureUrl("a" + a.id + "-" + i, 640, 360))).append("\">");
		b.append(html(esc(a.text != null ? a.text : "")));
		return page(a.title, b.toString());
	}

	private Reply webSearch(Req req) {
		String q = req.get("q") != null ? req.get("q").toLowerCase() : "";
		StringBuilder b = new StringBuilder("<ul>");
		for (Article a : m_data.articles.values())
			if (!q.isEmpty() && (a.title.toLowerCase().contains(q) || a.text != null && a.text.toLowerCase().contains(q)))
				b.append("<li><a href=\"/a/").append(a.id).append("\">").append(esc(a.title)).append("</a></li>");
		return page(q, b.append("</ul>").toString());
	}

	/** The comments box of an article (FacebookCommentsUrl): the Facebook comments plugin on the article's share link. */
	private Reply commentsPage(Req req) {
		String title = req.get("title") != null ? req.get("title") : "";
		return page(title, "<h1>" + esc(title) + "</h1><div class=\"fb-comments\" data-href=\"" + esc(String.valueOf(req.get("url")))
			+ "\" data-width=\"" + req.num("width", 300) + "\" data-numposts=\"10\"></div>");
	}

	// Images: a small PNG drawn from the request (the same URL always gives the same picture)

	private Reply image(Req req) throws IOException {
		boolean icon = req.path.endsWith("/icon.img");
		String seed = icon ? req.get("t") + "-" + req.get("id") : String.valueOf(req.get("u"));
		int w = req.num("w", -1), h = req.num("h", -1);
		if (w <= 0 && h <= 0) {
			w = icon ? 64 : 640;
			h = icon ? 64 : 360;
		} else if (w <= 0)
			w = icon ? h : h * 16 / 9;
		else if (h <= 0)
			h = icon ? w : w * 9 / 16;
		w = Math.max(1, Math.min(w, 1600));
		h = Math.max(1, Math.min(h, 1600));
		int hash = seed.hashCode() * 0x9E3779B1; // spread: seeds a character apart (provider-1, provider-2) get colours far apart
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c1 = Color.getHSBColor((hash & 0xff) / 255f, 0.55f, 0.85f), c2 = Color.getHSBColor(((hash >> 8) & 0xff) / 255f, 0.6f, 0.5f);
		g.setPaint(new GradientPaint(0, 0, c1, w, h, c2));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(255, 255, 255, 160));
		int d = Math.min(w, h) / 2;
		g.fillOval(icon ? (w - d) / 2 : ((hash >>> 16) % Math.max(1, w - d)), (h - d) / 2, d, d);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		Reply r = new Reply("image/png", out.toByteArray());
		r.cache = "max-age=86400";
		return r;
	}

	// XML

	/** Writes XML: open(name).attr(..)...end(); an element with nothing inside is closed as <name .../>. */
	static final class Xml {
		private final StringBuilder m_buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		private final ArrayDeque<String> m_stack = new ArrayDeque<>();
		private boolean m_pending;

		Xml open(String name) {
			closeStart();
			m_buf.append('<').append(name);
			m_stack.push(name);
			m_pending = true;
			return this;
		}

		/** Adds an attribute; null or "" is left out (Parser reads an empty attribute as a missing one). */
		Xml attr(String name, Object value) {
			if (value != null && !value.toString().isEmpty())
				m_buf.append(' ').append(name).append("=\"").append(escape(value.toString(), true)).append('"');
			return this;
		}

		Xml text(String s) {
			closeStart();
			m_buf.append(escape(s, false));
			return this;
		}

		Xml end() {
			String name = m_stack.pop();
			if (m_pending)
				m_buf.append("/>");
			else
				m_buf.append("</").append(name).append('>');
			m_pending = false;
			return this;
		}

		private void closeStart() {
			if (m_pending)
				m_buf.append('>');
			m_pending = false;
		}

		private static String escape(String s, boolean attr) {
			StringBuilder b = new StringBuilder(s.length());
			for (char c : s.toCharArray()) {
				switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append(attr ? "&quot;" : "\""); break;
				case '\n': case '\r': case '\t': b.append(attr ? "&#" + (int) c + ";" : String.valueOf(c)); break;
				default:
					if (c >= 0x20)
						b.append(c);
				}
			}
			return b.toString();
		}

		@Override
		public String toString() {
			while (!m_stack.isEmpty())
				end();
			return m_buf.toString();
		}
	}
}
