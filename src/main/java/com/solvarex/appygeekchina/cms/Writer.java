/*
 * Serializes CMS data (configuration, tag lists, article flows and providers) into UTF-8 XML
 * written to a caller-supplied stream. Each public write method gets a serializer from
 * newSerializer, opens the document, nests elements through per-entity private helpers, then calls
 * endDocument, which flushes; no method here closes the stream. All element and attribute output
 * goes through thin wrappers that pass a null namespace, and the attribute wrapper strips UTF-16
 * surrogate characters on API levels below 22. Dates go through one shared UTC formatter, and
 * access to it is serialized by a synchronized method.
 */
package com.solvarex.appygeekchina.cms;

import android.ext.util.ArrayUtils;
import android.ext.util.Config;
import android.ext.util.IntArray;
import android.ext.util.LocaleUtils;
import android.util.SparseArray;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public final class Writer {
	/**
	 * SimpleDateFormat is not thread-safe, so every use goes through the synchronized formatDate.
	 */
	private static final DateFormat FORMAT;

	static {
		// Second precision with no zone suffix, so milliseconds are dropped and readers must
		// assume UTC.
		FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static XmlSerializer newSerializer(OutputStream out) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();

		// Wrapping batches the serializer's many small writes; the buffered bytes only reach the
		// caller's stream through the flush in endDocument.
		if (!(out instanceof BufferedOutputStream))
			out = new BufferedOutputStream(out);
		serializer.setOutput(out, "utf-8");

		return serializer;
	}

	private synchronized static String formatDate(long date) {
		return FORMAT.format(new Date(date));
	}

	/**
	 * Used for the article's rates, joined with a comma separator.
	 */
	private static String toString(int[] array) {
		return IntArray.toString(array, ",");
	}

	/**
	 * Used for survey choice labels, joined with a pipe separator.
	 */
	private static String toString(String[] array) {
		return ArrayUtils.toString(array, "|");
	}

	// Config

	private static void writeSetting(XmlSerializer xml, String name, String value) throws IOException {
		startTag(xml, "Setting");
		attribute(xml, "name", name);
		attribute(xml, "value", value);
		endTag(xml, "Setting");
	}

	private static void writeRegion(XmlSerializer xml, Region r) throws IOException {
		startTag(xml, "Region");
		// Concatenating with an empty string turns the int id into its decimal text.
		attribute(xml, "RegionId", "" + r.id);
		attribute(xml, "Label", r.name);
		// Optional values are left out entirely when null instead of being written as empty
		// attributes.
		if (r.iconUrl != null) {
			attribute(xml, "IconUrl", r.iconUrl);
		}
		attribute(xml, "RegionCode", r.code);
		attribute(xml, "Locale", LocaleUtils.toString(r.locale));
		endTag(xml, "Region");
	}

	private static void writeLink(XmlSerializer xml, Link l) throws IOException {
		startTag(xml, "Link");
		attribute(xml, "LinkId", "" + l.id);
		attribute(xml, "Type", l.type);
		// String concatenation writes the text "null" when title is null, unlike the other Label
		// values.
		attribute(xml, "Label", "" + l.title);
		attribute(xml, "Description", l.desc);
		attribute(xml, "Url", l.url);
		endTag(xml, "Link");
	}

	private static void writeAdvert(XmlSerializer xml, Advert a) throws IOException {
		startTag(xml, "Advert");
		attribute(xml, "AdvertiserId", "" + a.id);
		attribute(xml, "Type", a.type);
		attribute(xml, "TagId", "" + a.tagId);
		if (a.info1 != null) {
			attribute(xml, "Info1", a.info1);
		}
		if (a.info2 != null) {
			attribute(xml, "Info2", a.info2);
		}
		endTag(xml, "Advert");
	}

	private static void writeEvent(XmlSerializer xml, Event e) throws IOException {
		startTag(xml, "Event");
		attribute(xml, "TagId", "" + e.tagId);
		attribute(xml, "Name", e.name);
		if (e.mediaUrl != null) {
			attribute(xml, "Tile", e.mediaUrl);
		}
		if (e.iconUrl != null) {
			attribute(xml, "Icon", e.iconUrl);
		}
		if (e.headerUrl != null) {
			attribute(xml, "Header", e.headerUrl);
		}
		if (e.headerInverseUrl != null) {
			attribute(xml, "HeaderInverse", e.headerInverseUrl);
		}
		// Child sections come after all attributes, because a serializer only accepts attributes
		// before the first child element.
		for (Section s : e.sections) {
			writeSection(xml, s);
		}
		endTag(xml, "Event");
	}

	private static void writeSection(XmlSerializer xml, Section s) throws IOException {
		startTag(xml, "Section");
		attribute(xml, "TagId", "" + s.tagId);
		attribute(xml, "Name", s.name);
		if (s.url != null) {
			attribute(xml, "Url", s.url);
		}
		endTag(xml, "Section");
	}

	private static void writeEdito(XmlSerializer xml, int id, String label) throws IOException {
		startTag(xml, "EditoType");
		attribute(xml, "Id", "" + id);
		attribute(xml, "Label", label);
		endTag(xml, "EditoType");
	}

	public static void writeConfig(OutputStream out, Properties settings, ArrayList<Region> regions,
			ArrayList<Link> links, ArrayList<Advert> adverts, ArrayList<Event> events, SparseArray<String> editos)
			throws IOException {
		// The element order below is fixed: Settings, Regions, Links, Adverts, Events, EditoTypes;
		// an empty list still yields its empty wrapper element.
		XmlSerializer xml = newSerializer(out);
		startDocument(xml);

		startTag(xml, "Config");

		startTag(xml, "Settings");
		// Keys and values are cast to String, so a non-String entry throws ClassCastException;
		// Properties iteration order is unspecified, so setting order may vary between runs.
		for (Object o : settings.keySet()) {
			String name = (String) o;
			String value = (String) settings.get(o);
			writeSetting(xml, name, value);
		}
		endTag(xml, "Settings");

		startTag(xml, "Regions");
		for (Region r : regions) {
			writeRegion(xml, r);
		}
		endTag(xml, "Regions");

		startTag(xml, "Links");
		for (Link l : links) {
			writeLink(xml, l);
		}
		endTag(xml, "Links");

		startTag(xml, "Adverts");
		for (Advert a : adverts) {
			writeAdvert(xml, a);
		}
		endTag(xml, "Adverts");

		startTag(xml, "Events");
		for (Event e : events) {
			writeEvent(xml, e);
		}
		endTag(xml, "Events");

		startTag(xml, "EditoTypes");
		// SparseArray keeps keys sorted ascending, so edito types are written in increasing id
		// order.
		for (int i = 0, size = editos.size(); i < size; i++) {
			int id = editos.keyAt(i);
			String label = editos.valueAt(i);
			writeEdito(xml, id, label);
		}
		endTag(xml, "EditoTypes");

		endTag(xml, "Config");
		endDocument(xml);
	}

	// Tags

	private static void writeNull(XmlSerializer xml) throws IOException {
		// An empty placeholder element keeps positions aligned, so the index of each child still
		// matches the index in the source list.
		startTag(xml, "Null");
		endTag(xml, "Null");
	}

	private static void writeTag(XmlSerializer xml, Tag t) throws IOException {
		startTag(xml, "Tag");
		attribute(xml, "TagId", "" + t.id);
		attribute(xml, "Text", t.name);
		attribute(xml, "RegionId", "" + t.regionId);
		attribute(xml, "Nb", "" + t.count);
		attribute(xml, "New", "" + t.newCount);
		attribute(xml, "Weight", "" + t.weight);
		attribute(xml, "Position2", "" + t.position);
		attribute(xml, "Width", "" + t.width);
		attribute(xml, "Height", "" + t.height);
		// Url is the first media of the first flow item that has any media; with items of 0, 2 and
		// 1 media it comes from the second item, and with none the attribute is omitted.
		for (News n : t.flow) {
			if (n.medias.size() > 0) {
				attribute(xml, "Url", n.medias.get(0).url);
				break;
			}
		}
		attribute(xml, "TopIndex", "" + t.topIdx);
		attribute(xml, "LastIndex", "" + t.lastIdx);
		endTag(xml, "Tag");
	}

	public static void writeTags(OutputStream out, ArrayList<Tag> tags) throws IOException {
		XmlSerializer xml = newSerializer(out);
		startDocument(xml);

		startTag(xml, "Tags");
		// Nb is the list size including null entries, which become Null elements.
		attribute(xml, "Nb", "" + tags.size());
		for (Tag t : tags) {
			if (t != null) {
				writeTag(xml, t);
			} else {
				writeNull(xml);
			}
		}
		endTag(xml, "Tags");

		endDocument(xml);
	}

	// Flow

	private static void writeSection(XmlSerializer xml, Tag s) throws IOException {
		startTag(xml, "Section");
		attribute(xml, "TagId", "" + s.id);
		attribute(xml, "Text", s.name);
		attribute(xml, "Nb", "" + s.count);
		endTag(xml, "Section");
	}

	private static void writeMedia(XmlSerializer xml, Media m) throws IOException {
		startTag(xml, "Media");
		attribute(xml, "Url", m.url);
		attribute(xml, "Type", m.contentType);
		if (m.link != null) {
			attribute(xml, "Link", m.link);
		}
		attribute(xml, "Width", "" + m.width);
		attribute(xml, "Height", "" + m.height);
		if (m.title != null) {
			attribute(xml, "Title", m.title);
		}
		if (m.copyright != null) {
			attribute(xml, "Copyright", m.copyright);
		}
		endTag(xml, "Media");
	}

	private static void writeNews(XmlSerializer xml, News n) throws IOException {
		startTag(xml, "Article");
		attribute(xml, "ArticleId", "" + n.id);
		attribute(xml, "Type", "" + n.type);
		attribute(xml, "EditoType", "" + n.editoType);
		attribute(xml, "ProviderId", "" + n.provId);
		attribute(xml, "ProviderName", n.provName);
		if (n.provIcon != null) {
			attribute(xml, "ProviderIcon", n.provIcon);
		}
		attribute(xml, "AdvertiserId", "" + n.advertId);
		attribute(xml, "Title", n.title);
		// PubDate and SurveyEndDate share the synchronized UTC formatter.
		attribute(xml, "PubDate", formatDate(n.pubDate));
		attribute(xml, "Description", n.desc);
		if (n.copyright != null) {
			attribute(xml, "Copyright", n.copyright);
		}
		attribute(xml, "MoodTotal", "" + n.nbRates);
		attribute(xml, "Moods", toString(n.rates));
		if (n.choices != null) {
			attribute(xml, "MoodsLabels", toString(n.choices));
		}
		// An endDate of zero means the article has no survey, so SurveyEndDate is omitted.
		if (n.endDate != 0) {
			attribute(xml, "SurveyEndDate", formatDate(n.endDate));
		}
		attribute(xml, "NbComments", "" + n.nbComments);
		attribute(xml, "NbShares", "" + n.nbShares);
		if (n.locale != null) {
			attribute(xml, "Locale", LocaleUtils.toString(n.locale));
		}
		attribute(xml, "TrendingScore", "" + n.rank);
		if (n.link != null) {
			attribute(xml, "Link", n.link);
		}
		if (n.shareLink != null) {
			attribute(xml, "ShareLink", n.shareLink);
		}
		if (n.trackerNews != null) {
			attribute(xml, "ListImpressionUrl", n.trackerNews);
		}
		if (n.trackerFlow != null) {
			attribute(xml, "ArticleImpressionUrl", n.trackerFlow);
		}
		if (n.trackerVideo != null) {
			attribute(xml, "VideoImpressionUrl", n.trackerVideo);
		}

		// Medias and Tags are nested children and must follow every attribute written above.
		startTag(xml, "Medias");
		for (Media m : n.medias) {
			writeMedia(xml, m);
		}
		endTag(xml, "Medias");

		startTag(xml, "Tags");
		// Each tag is written in full, including the Url derived from that tag's own flow.
		for (Tag t : n.tags) {
			writeTag(xml, t);
		}
		endTag(xml, "Tags");

		endTag(xml, "Article");
	}

	public static void writeFlow(OutputStream out, ArrayList<News> flow) throws IOException {
		XmlSerializer xml = newSerializer(out);
		startDocument(xml);

		startTag(xml, "Articles");
		attribute(xml, "Nb", "" + flow.size());
		for (News n : flow) {
			if (n != null) {
				// The section, when present, is emitted just before its article so a reader can
				// group the articles that follow it.
				if (n.section != null) {
					writeSection(xml, n.section);
				}
				writeNews(xml, n);
			} else {
				writeNull(xml);
			}
		}
		endTag(xml, "Articles");

		endDocument(xml);
	}

	// Providers

	private static void writeProvider(XmlSerializer xml, Provider p) throws IOException {
		startTag(xml, "Provider");
		attribute(xml, "ProviderId", "" + p.id);
		attribute(xml, "Name", p.name);
		attribute(xml, "Description", p.desc);
		attribute(xml, "Filter", "" + p.filter);
		endTag(xml, "Provider");
	}

	public static void writeProviders(OutputStream out, ArrayList<Provider> providers) throws IOException {
		XmlSerializer xml = newSerializer(out);
		startDocument(xml);

		startTag(xml, "Providers");
		attribute(xml, "Nb", "" + providers.size());
		for (Provider p : providers) {
			writeProvider(xml, p);
		}
		endTag(xml, "Providers");

		endDocument(xml);
	}

	private static boolean isSurrogate(char ch) {
		return ch >= Character.MIN_SURROGATE && ch <= Character.MAX_SURROGATE;
	}

	private static String removeSurrogates(String str, int start, int end) {
		// Works on a copy, so the caller's string is unchanged and the cleaned text is returned.
		StringBuffer buf = new StringBuffer(str);
		for (int i = start; i < end; i++) {
			char ch = buf.charAt(i);
			if (isSurrogate(ch)) {
				// After a deletion the next char shifts into slot i, so i is stepped back to
				// re-check it and end shrinks to keep the same bound; "a", a surrogate pair, then
				// "b" becomes "ab".
				buf.deleteCharAt(i);
				i--;
				end--;
			}
		}
		return buf.toString();
	}

	private static void startDocument(XmlSerializer xml) throws IOException {
		xml.startDocument(null, null);
	}

	private static void startTag(XmlSerializer xml, String name) throws IOException {
		xml.startTag(null, name);
	}

	private static void attribute(XmlSerializer xml, String name, String value) throws IOException {
		// Surrogate halves encode characters outside the Basic Multilingual Plane, such as many
		// emoji; on these levels they are dropped from attribute values and other text passes
		// through.
		if (Config.API_LEVEL < 22) {
			// Below API level 22, strip surrogate chars from the value
			for (int i = 0, len = value.length(); i < len; i++) {
				char ch = value.charAt(i);
				if (isSurrogate(ch)) {
					// The scan starts at the first surrogate found and runs to the end of the
					// string; the break follows because removeSurrogates already cleans the rest.
					value = removeSurrogates(value, i, value.length());
					break;
				}
			}
		}
		xml.attribute(null, name, value);
	}

	private static void endTag(XmlSerializer xml, String name) throws IOException {
		xml.endTag(null, name);
	}

	private static void endDocument(XmlSerializer xml) throws IOException {
		xml.endDocument();
		// Flushing pushes out the BufferedOutputStream added in newSerializer; the stream itself
		// stays open for the caller.
		xml.flush();
	}

}
