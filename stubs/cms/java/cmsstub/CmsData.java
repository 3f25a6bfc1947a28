// Stand-in for the app's own content server (the CMS): the data it serves, loaded from cmsstub/data.xml, and the
// state it keeps in memory (users, accounts, ratings, tracked activities). Used by CmsServer only.
package cmsstub;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class CmsData {

	static final class Region {
		int id;
		String label, code, locale, template;
	}

	/**
	 * An advert of a place (Bottom, Full, NativeAd ...) on a network (AdvertiserId); a place's adverts are tried in order.
	 * A place of the session, or of the articles that it names (null: the session's; "*": every article's).
	 */
	static final class Advert {
		int id, tagId;
		String type, info1, info2, articles;
	}

	/** A link of the config (a "search on the web" link ...); its URL may be a path of this server. */
	static final class Link {
		int id;
		String type, label, description, url;
	}

	/** A feed of the app (latest news, videos ...): its id is handed out by GetSession under the setting's name. */
	static final class Feed {
		int id;
		String setting, kind;
	}

	static final class Topic {
		int id, regionId;
		String name, category, rss;
		boolean favorite;
	}

	static final class Provider {
		int id, categoryId;
		String name, desc, category;
		boolean isNew;
		int[] regions;
	}

	static final class Article {
		int id, regionId, providerId, edito, pictures, shares, saves;
		int[] topics;
		int[] moods = new int[16];
		long date;
		String title, text, video, survey;
		long surveyEnd;
		boolean breaking;
	}

	static final class Account {
		int id, regionId, privacy, views, nbMoods, nbShares;
		String first = "", last = "", email, password, provider, uid, description, picture, profile;
		String rank = "citizen";
		boolean optin, digest;
		int[] tags = new int[0], filter = new int[0], expertise = new int[0];
		final Set<Integer> followings = new LinkedHashSet<>();
		final Set<String> likers = new LinkedHashSet<>();
	}

	/** A user's action, as the app's tracking lines say it: "timestamp|type|params". */
	static final class Activity {
		long time;
		String type, params;
		int accountId;

		String param(String name) {
			for (String kv : params.split("&")) {
				int p = kv.indexOf('=');
				if (p > 0 && kv.substring(0, p).equals(name))
					return CmsServer.decode(kv.substring(p + 1));
			}
			return null;
		}

		int intParam(String name) {
			try {
				String s = param(name);
				return s != null ? Integer.parseInt(s.trim()) : 0;
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		String line() {
			return time + "|" + type + "|" + params;
		}
	}

	/** An install of the app, known by the UserId that GetSession gave it. */
	static final class User {
		String id;
		int regionId, accountId;
		int[] tags = new int[0], filter = new int[0];
		final Map<Integer, Integer> moods = new LinkedHashMap<>();
		String authCode;
	}

	final List<Region> regions = new ArrayList<>();
	final List<Feed> feeds = new ArrayList<>();
	final Map<Integer, String> editos = new LinkedHashMap<>();
	final Map<String, String> settings = new LinkedHashMap<>();
	final List<Advert> adverts = new ArrayList<>();
	final List<Link> links = new ArrayList<>();
	final Map<Integer, String> events = new LinkedHashMap<>();
	final Map<Integer, int[]> groups = new LinkedHashMap<>();
	/** Web pages by path: title, text, and the address and label of a link at their end (empty: none). */
	final Map<String, String[]> pages = new LinkedHashMap<>();
	String shareLink;
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final Map<Integer, Provider> providers = new LinkedHashMap<>();
	final Map<Integer, Article> articles = new LinkedHashMap<>();
	final Map<Integer, Account> accounts = new LinkedHashMap<>();
	final List<Activity> activities = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<Integer, byte[]> pictures = new LinkedHashMap<>();
	final List<String> contacts = new ArrayList<>();
	final List<String> invites = new ArrayList<>();
	final List<String> resets = new ArrayList<>();
	int nextAccountId = 1000;

	static SimpleDateFormat dateFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	static CmsData load(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		CmsData data = new CmsData();
		SimpleDateFormat dates = dateFormat();
		for (Element e : children(root)) {
			switch (e.getTagName()) {
			case "region": {
				Region r = new Region();
				r.id = num(e, "id");
				r.label = e.getAttribute("label");
				r.code = e.getAttribute("code");
				r.locale = e.getAttribute("locale");
				r.template = e.getAttribute("template");
				data.regions.add(r);
				break;
			}
			case "feed": {
				Feed f = new Feed();
				f.id = num(e, "id");
				f.setting = e.getAttribute("setting");
				f.kind = e.getAttribute("kind");
				data.feeds.add(f);
				break;
			}
			case "edito":
				data.editos.put(num(e, "id"), e.getAttribute("label"));
				break;
			case "setting":
				data.settings.put(e.getAttribute("name"), e.getAttribute("value"));
				break;
			case "advert": {
				Advert a = new Advert();
				a.id = num(e, "id");
				a.type = e.getAttribute("type");
				a.tagId = e.hasAttribute("topic") ? num(e, "topic") : 0;
				a.info1 = e.getAttribute("info1");
				a.info2 = e.getAttribute("info2");
				a.articles = e.hasAttribute("articles") ? e.getAttribute("articles") : null;
				data.adverts.add(a);
				break;
			}
			case "link": {
				Link l = new Link();
				l.id = num(e, "id");
				l.type = e.getAttribute("type");
				l.label = e.getAttribute("label");
				l.description = e.getAttribute("description");
				l.url = e.getAttribute("url");
				data.links.add(l);
				break;
			}
			case "event":
				data.events.put(num(e, "topic"), e.getAttribute("name"));
				break;
			case "group":
				data.groups.put(num(e, "topic"), ints(e.getAttribute("articles")));
				break;
			case "page":
				data.pages.put(e.getAttribute("path"), new String[] { e.getAttribute("title"), e.getTextContent().trim(), e.getAttribute("link"), e.getAttribute("label") });
				break;
			case "share":
				data.shareLink = e.getAttribute("link");
				break;
			case "slot": {
				// The data slot of an account that the app reads and writes by its id (GetStatus, UpdateAccount)
				Account a = new Account();
				a.id = num(e, "account");
				a.profile = e.getAttribute("data");
				a.views = num(e, "views");
				data.accounts.put(a.id, a);
				break;
			}
			case "category":
				for (Element t : children(e)) {
					Topic topic = new Topic();
					topic.id = num(t, "id");
					topic.name = t.getAttribute("name");
					topic.regionId = num(e, "region");
					topic.category = e.getAttribute("name");
					topic.favorite = "true".equals(t.getAttribute("favorite"));
					topic.rss = t.getAttribute("rss");
					data.topics.put(topic.id, topic);
				}
				break;
			case "providers":
				for (Element p : children(e)) {
					Provider provider = new Provider();
					provider.id = num(p, "id");
					provider.name = p.getAttribute("name");
					provider.desc = p.getAttribute("description");
					provider.isNew = "true".equals(p.getAttribute("new"));
					provider.regions = ints(p.getAttribute("regions"));
					provider.categoryId = num(e, "id");
					provider.category = e.getAttribute("name");
					data.providers.put(provider.id, provider);
				}
				break;
			case "writer": {
				Account a = new Account();
				a.id = num(e, "id");
				a.first = e.getAttribute("first");
				a.last = e.getAttribute("last");
				a.email = e.getAttribute("email");
				a.password = e.getAttribute("password");
				a.provider = "MR";
				a.description = e.getAttribute("description");
				a.regionId = num(e, "region");
				a.rank = e.hasAttribute("rank") ? e.getAttribute("rank") : "citizen";
				a.expertise = ints(e.getAttribute("expertise"));
				a.privacy = 1;
				for (int id : ints(e.getAttribute("follows")))
					a.followings.add(id);
				data.accounts.put(a.id, a);
				data.nextAccountId = Math.max(data.nextAccountId, a.id + 1);
				break;
			}
			case "article": {
				Article a = new Article();
				a.id = num(e, "id");
				a.regionId = num(e, "region");
				a.providerId = num(e, "provider");
				a.topics = ints(e.getAttribute("topics"));
				a.date = dates.parse(e.getAttribute("date")).getTime();
				a.title = e.getAttribute("title");
				a.pictures = e.hasAttribute("pictures") ? num(e, "pictures") : 1;
				a.edito = e.hasAttribute("edito") ? num(e, "edito") : 0;
				a.breaking = "true".equals(e.getAttribute("breaking"));
				a.video = e.hasAttribute("video") ? e.getAttribute("video") : null;
				a.shares = e.hasAttribute("shares") ? num(e, "shares") : 0;
				a.saves = e.hasAttribute("saves") ? num(e, "saves") : 0;
				a.survey = e.hasAttribute("survey") ? e.getAttribute("survey") : null;
				a.surveyEnd = e.hasAttribute("ends") ? dates.parse(e.getAttribute("ends")).getTime() : 0;
				int[] moods = ints(e.getAttribute("moods"));
				System.arraycopy(moods, 0, a.moods, 0, Math.min(16, moods.length));
				for (Element c : children(e)) {
					if (c.getTagName().equals("text"))
						a.text = c.getTextContent().trim();
					else if (c.getTagName().equals("comment")) {
						Activity act = new Activity();
						act.type = "com";
						act.accountId = num(c, "writer");
						act.time = dates.parse(c.getAttribute("date")).getTime();
						act.params = "a=" + a.id + "&c=" + CmsServer.encode(c.getTextContent().trim());
						data.activities.add(act);
					}
				}
				data.articles.put(a.id, a);
				break;
			}
			}
		}
		return data;
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static int num(Element e, String name) {
		return Integer.parseInt(e.getAttribute(name).trim());
	}

	static int[] ints(String s) {
		if (s == null || s.trim().isEmpty())
			return new int[0];
		String[] parts = s.split(",");
		int[] a = new int[parts.length];
		int n = 0;
		for (String p : parts) {
			try {
				a[n] = Integer.parseInt(p.trim());
				n++;
			} catch (NumberFormatException e) {
				/* skip */
			}
		}
		return java.util.Arrays.copyOf(a, n);
	}

	// Queries

	Region region(int id) {
		for (Region r : regions)
			if (r.id == id)
				return r;
		return regions.get(0);
	}

	Feed feed(int id) {
		for (Feed f : feeds)
			if (f.id == id)
				return f;
		return null;
	}

	Feed feedOfKind(String kind) {
		for (Feed f : feeds)
			if (f.kind.equals(kind))
				return f;
		return null;
	}

	String feedName(Feed f) {
		return f.setting.replace("NewsTagId", "").replace("TagId", "");
	}

	List<Activity> activitiesOf(Article a) {
		List<Activity> list = new ArrayList<>();
		for (Activity act : activities)
			if (act.intParam("a") == a.id)
				list.add(act);
		return list;
	}

	int shares(Article a) {
		int n = a.shares;
		for (Activity act : activitiesOf(a))
			if (act.type.equals("sha"))
				n++;
		return n;
	}

	int saves(Article a) {
		int n = a.saves;
		for (Activity act : activitiesOf(a))
			if (act.type.equals("sav"))
				n += act.intParam("s") != 0 ? 1 : -1;
		return Math.max(0, n);
	}

	int comments(Article a) {
		int n = 0;
		for (Activity act : activitiesOf(a))
			if (act.type.equals("com") || act.type.equals("rec") && act.param("c") != null && !act.param("c").isEmpty())
				n++;
		return n;
	}

	int recommendations(Article a) {
		int n = 0;
		for (Activity act : activitiesOf(a))
			if (act.type.equals("rec"))
				n++;
		return n;
	}

	static int sum(int[] moods) {
		int n = 0;
		for (int m : moods)
			n += m;
		return n;
	}

	/** Trending score: what people did with the article. */
	int score(Article a) {
		return sum(a.moods) + 2 * shares(a) + 2 * saves(a) + 3 * comments(a) + 3 * recommendations(a);
	}

	int activityCount(Account a) {
		int n = 0;
		for (Activity act : activities)
			if (act.accountId == a.id)
				n++;
		return n;
	}

	/** Position of the account among all by activity (1 = the most active). */
	int ranking(Account a) {
		int rank = 1, mine = activityCount(a);
		for (Account o : accounts.values()) {
			int n = activityCount(o);
			if (n > mine || n == mine && o.id < a.id)
				rank++;
		}
		return rank;
	}

	List<Account> followers(Account a) {
		List<Account> list = new ArrayList<>();
		for (Account o : accounts.values())
			if (o.followings.contains(a.id))
				list.add(o);
		return list;
	}

	Account accountByEmail(String email) {
		for (Account a : accounts.values())
			if (email != null && email.equalsIgnoreCase(a.email))
				return a;
		return null;
	}

	Account accountByOAuth(String provider, String uid) {
		for (Account a : accounts.values())
			if (uid != null && provider != null && provider.equalsIgnoreCase(a.provider) && uid.equals(a.uid))
				return a;
		return null;
	}
}
