/*
 * Turns XML responses from the content server into client model objects: configuration settings,
 * tag catalogs and lists, article and item flows, providers, activities, accounts and templates.
 * Each public method builds a fresh pull parser over the stream, checks the root element at depth
 * 1, then walks START_TAG events and hands each recognised child element to a private builder that
 * reads its attributes. Builders for nested elements (tags, articles, activities, accounts)
 * consume events up to their own END_TAG, so the calling loop resumes after the whole subtree.
 * Attribute strings pass through small converters that apply defaults for missing or empty values
 * and turn format errors into ParseException, which each public method rethrows as NetworkError.
 * The one shared date formatter is only touched inside a synchronized method.
 */
package com.solvarex.appygeekchina.cms;

import android.ext.app.Application;
import android.ext.net.NetworkError;
import android.ext.text.Html;
import android.ext.util.ArrayMap;
import android.ext.util.IntArray;
import android.ext.util.LocaleUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountException;
import com.solvarex.appygeekchina.accounts.AuthenticationManager;
import com.solvarex.appygeekchina.tagnav.TagNav;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class Parser
{
    /**
     * Built once when the class loads; newPullParser asks it for a new parser on every call, so no
     * parser instance is shared between two parses.
     */
    private static final XmlPullParserFactory FACTORY;
    private static final DateFormat FORMAT;
    private static final ThreadLocal<ArrayList<String>> ATTRS;
    private static final String[]   UNUSED;

    static {
        // A factory that cannot be created is rethrown unchecked, which fails class
        // initialisation, so no parse method can run without a factory.
        try {
            FACTORY = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException ex) {
            throw new RuntimeException(ex);
        }
        // The pattern has no zone field, so the UTC zone set below decides how each timestamp maps
        // to epoch milliseconds; Locale.US keeps digit and field parsing independent of the device
        // locale.
        FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

        // initialValue runs the first time a thread calls get(), so each thread receives its own
        // empty list.
        ATTRS = new ThreadLocal<ArrayList<String>>() {
            @Override
            protected ArrayList<String> initialValue() {
                return new ArrayList<String>();
            }
        };

        // Server attributes not read by the client
        UNUSED = new String[] {
            "Subscription.*",
            "Product.*",
            "Items.*",
            "Account.UserName",
            "Account.TopicsAdded",
            "Activity.AccountUserName",
            "Tags.*",
            "Tag.AffiliateLinkIds",
            "Tag.Push",
            "Articles.*",
            "Article.Index",
            "Article.Rating",
            "Article.MoodType",
            "Article.MoodTotal",
            "Media.Duration",
            "Providers.*",
            "Categories.Type",
        };

    }


    /**
     * Called at the start of every public parse method, so each response gets its own parser and
     * state.
     */
    private static XmlPullParser newPullParser(InputStream input) throws XmlPullParserException
    {
        final XmlPullParser parser = FACTORY.newPullParser();

        // Wraps the stream only when it is not already buffered, which avoids stacking a second
        // buffer on a caller's BufferedInputStream.
        if (! (input instanceof BufferedInputStream)) {
            input = new BufferedInputStream(input);
        }
        // A null encoding lets the parser pick the charset itself, for example from the XML
        // declaration.
        parser.setInput(input, null);
        return parser;
    }




    /**
     * A null or empty attribute yields defValue; any other text goes to the strict overload.
     */
    private static boolean parseBoolean(final String str, final boolean defValue) throws ParseException
    {
        return (str != null && str.length() > 0)
                ? parseBoolean(str)
                : defValue;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "1" or "yes" read
     * as false.
     */
    private static boolean parseBoolean(final String str) throws ParseException
    {
        try {
            return Boolean.parseBoolean(str);
        }
        catch (final NumberFormatException exc) {
            throw new ParseException("Invalid boolean value: " + str, 0);
        }
    }

    /**
     * A null or empty attribute yields defValue; anything else must be a valid int. Text is not
     * trimmed first, so " 42" reaches Integer.parseInt and ends as a ParseException.
     */
    private static int parseInteger(final String str, final int defValue) throws ParseException
    {
        return (str != null && str.length() > 0)
                ? parseInteger(str)
                : defValue;
    }

    /**
     * Used for required attributes: a missing attribute arrives as null, Integer.parseInt rejects
     * it with NumberFormatException, and the caller sees ParseException "Invalid integer value:
     * null".
     */
    private static int parseInteger(final String str) throws ParseException
    {
        try {
            return Integer.parseInt(str);
        }
        catch (final NumberFormatException exc) {
            throw new ParseException("Invalid integer value: " + str, 0);
        }
    }

    /**
     * A null or empty attribute yields defValue, which may itself be null, as parseNews relies on
     * for Moods.
     */
    private static int[] parseIntegers(final String str, final int[] defValue) throws ParseException
    {
        return (str != null && str.length() > 0)
                ? parseIntegers(str)
                : defValue;
    }

    /**
     * Parsing of the comma-separated list is delegated to IntArray.parse; only a
     * NumberFormatException from it is mapped to ParseException.
     */
    private static int[] parseIntegers(final String str) throws ParseException
    {
        try {
            return IntArray.parse(str, ",");
        }
        catch (final NumberFormatException exc) {
            throw new ParseException("Invalid integer array: " + str, 0);
        }
    }

    /**
     * Strict like parseInteger: a null or non-numeric Timestamp attribute ends in ParseException,
     * so parseActivity has no default timestamp.
     */
    private static long parseLong(final String str) throws ParseException
    {
        try {
            return Long.parseLong(str);
        }
        catch (final NumberFormatException exc) {
            throw new ParseException("Invalid long value: " + str, 0);
        }
    }

    /**
     * A null or empty attribute yields defValue; otherwise the text is split on sep, which
     * String.split reads as a regular expression.
     */
    private static String[] parseStrings(final String str, final String sep, final String[] defValue) throws ParseException
    {
        return (str != null && str.length() > 0)
                ? parseStrings(str, sep)
                : defValue;
    }

    /**
     * The empty check gives a zero-length array, whereas "".split(sep) would give one empty
     * string. Non-empty text follows String.split rules, which drop trailing empty parts: "a,b,"
     * with "," gives two elements.
     */
    private static String[] parseStrings(final String str, final String sep) throws ParseException
    {
        return (str.length() > 0)
                ? str.split(sep)
                : new String[0];
    }

    /**
     * A null or empty attribute yields defValue; parseNews passes 0 for a missing SurveyEndDate.
     */
    private static long parseDate(final String str, final long defValue) throws ParseException
    {
        return (str != null && str.length() > 0)
                ? parseDate(str)
                : defValue;
    }

    /**
     * synchronized because FORMAT is one shared SimpleDateFormat, and SimpleDateFormat keeps
     * mutable parse state that concurrent threads would corrupt. DateFormat.parse(String) only
     * needs a parsable prefix, so trailing text after the seconds field is ignored.
     */
    private synchronized static long parseDate(final String str) throws ParseException
    {
        try {
            return FORMAT.parse(str).getTime();
        }
        catch (final ParseException exc) {
            // The rethrown exception carries the offending text in its message instead of the
            // formatter's error offset.
            throw new ParseException("Invalid date format: " + str, 0);
        }
    }

    /**
     * A null or empty attribute yields defValue; parseAccount passes null for a missing
     * ReadingProfile.
     */
    private static byte[] parseByteArray(final String str, final byte[] defValue) throws ParseException
    {
        return (str != null && str.length() > 0)
                ? parseByteArray(str)
                : defValue;
    }

    /**
     * Base64.DEFAULT accepts standard Base64 with line breaks; malformed input raises
     * IllegalArgumentException, which becomes ParseException.
     */
    private static byte[] parseByteArray(final String str) throws ParseException
    {
        try {
            return Base64.decode(str, Base64.DEFAULT);
        }
        catch (final IllegalArgumentException exc) {
            throw new ParseException("Invalid encoded data: " + str, 0);
        }
    }

    /**
     * Null or empty text yields defValue; anything else is trimmed. Whitespace-only text is not
     * empty, so "  " trims to "" rather than falling back to defValue.
     */
    private static String fixString(final String str, final String defValue)
    {
        return (str != null && str.length() > 0)
                ? str.trim()
                : defValue;
    }

    /**
     * Required-attribute variant: a missing or empty value becomes ParseException "Missing
     * attribute", which does not name the attribute.
     */
    private static String fixString(final String str) throws ParseException
    {
        final String value = fixString(str, null);
        if (value == null) {
            throw new ParseException("Missing attribute", 0);
        }
        return value;
    }

    /**
     * Null or empty text yields defValue; otherwise the markup is stripped by Html.stripHtml. Used
     * for titles, which are shown as plain text.
     */
    private static String fixHtml(final String str, final String defValue)
    {
        return (str != null && str.length() > 0)
                ? fixHtml(str)
                : defValue;
    }

    private static String fixHtml(final String str)
    {
        return Html.stripHtml(str);
    }




    /* Parse types */


    private static Region parseRegion(final XmlPullParser parser) throws ParseException
    {
        // RegionId, RegionCode and Locale are required and fail the whole config parse when
        // missing; Label and IconUrl are optional.
        Region region = new Region();

        region.id = parseInteger(getAttributeValue(parser, "RegionId"));
        region.name = fixString(getAttributeValue(parser, "Label"), "");

        // Removes the marker from the label, so "Sports (NEW)" becomes "Sports"; the default ""
        // keeps replace from running on null.
        region.name = region.name.replace(" (NEW)", "");
        region.iconUrl = fixString(getAttributeValue(parser, "IconUrl"), null);
        region.code = fixString(getAttributeValue(parser, "RegionCode"));
        // The required Locale text is handed to LocaleUtils.parseLocale to build the region's
        // Locale.
        region.locale = LocaleUtils.parseLocale(fixString(getAttributeValue(parser, "Locale")));

        return region;
    }

    private static Link parseLink(final XmlPullParser parser) throws ParseException
    {
        // LinkId and Url are required; Type, Label and Description fall back to "".
        Link link = new Link();

        link.id = parseInteger(getAttributeValue(parser, "LinkId"));
        link.type = fixString(getAttributeValue(parser, "Type"), "");
        link.title = fixString(getAttributeValue(parser, "Label"), "");
        link.desc = fixString(getAttributeValue(parser, "Description"), "");
        link.url = fixString(getAttributeValue(parser, "Url"));

        return link;
    }

    private static Advert parseAdvert(final XmlPullParser parser) throws ParseException
    {
        // Adverts read from config default to advertiser 1 and placement "Bottom"; TagId 0 when
        // absent.
        Advert advert = new Advert();

        advert.id = parseInteger(getAttributeValue(parser, "AdvertiserId"), 1);
        advert.type = fixString(getAttributeValue(parser, "Type"), "Bottom");
        advert.tagId = parseInteger(getAttributeValue(parser, "TagId"), 0);
        advert.info1 = fixString(getAttributeValue(parser, "Info1"), null);
        advert.info2 = fixString(getAttributeValue(parser, "Info2"), null);
        // Always 0 here; parseNews overwrites it with the enclosing article's ProviderId for
        // adverts nested in an article.
        advert.provId = 0;

        return advert;
    }

    private static Event parseEvent(final XmlPullParser parser) throws ParseException
    {
        // TagId is required; the other attributes are optional image URLs and a name.
        Event event = new Event();

        event.tagId = parseInteger(getAttributeValue(parser, "TagId"));
        event.name = fixString(getAttributeValue(parser, "Name"), "");
        event.mediaUrl = fixString(getAttributeValue(parser, "Tile"), null);
        event.iconUrl = fixString(getAttributeValue(parser, "Icon"), null);
        event.headerUrl = fixString(getAttributeValue(parser, "Header"), null);
        // HeaderInverse falls back to the plain header URL, so both are null only when Header is
        // missing too.
        event.headerInverseUrl = fixString(getAttributeValue(parser, "HeaderInverse"), event.headerUrl);
        // Starts empty; parseConfig appends the Section elements that follow this Event in the
        // document.
        event.sections = new ArrayList<Section>();

        return event;
    }

    /**
     * defaultName is the enclosing event's name, so a Section without its own Name shows the
     * event's name.
     */
    private static Section parseSection(final XmlPullParser parser, final String defaultName) throws ParseException
    {
        Section section = new Section();

        section.tagId = parseInteger(getAttributeValue(parser, "TagId"), 0);
        section.name = fixString(getAttributeValue(parser, "Name"), defaultName);
        section.url = fixString(getAttributeValue(parser, "Url"), null);

        return section;
    }

    private static Event parseTagIcon(final XmlPullParser parser) throws ParseException
    {
        // Builds an Event from a config Tag element, which carries only an id, a name and an icon;
        // the media and header URLs stay null.
        Event event = new Event();

        event.tagId = parseInteger(getAttributeValue(parser, "TagId"));
        event.name = fixString(getAttributeValue(parser, "TagName"), "");
        event.mediaUrl = null;
        event.iconUrl = fixString(getAttributeValue(parser, "IconUrl"), null);
        event.headerUrl = null;
        event.headerInverseUrl = null;
        // Gets its own section list so Section elements after a Tag attach to it just as they do
        // after an Event.
        event.sections = new ArrayList<Section>();

        return event;
    }

    /**
     * Any of the five output collections may be null; matching elements are then still parsed, and
     * so still validated, but discarded. Setting elements go into the returned Properties. Every
     * element below the root is looked at whatever its nesting depth, and unknown names are
     * skipped.
     */
    public static Properties parseConfig(InputStream input,
            ArrayList<Region> regions, ArrayList<Link> links, ArrayList<Advert> adverts, ArrayList<Event> events, SparseArray<String> editos) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final Properties properties = new Properties();
                int eventType;
                // Holds the most recent Event or Tag so later Section elements can attach to it;
                // element order therefore matters.
                Event event = null;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Depth 1 is the root element, which must be Config; any other root aborts
                        // the parse.
                        if (parser.getDepth() == 1) {
                            if (!parser.getName().equals("Config")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                        }
                        else {
                            if (parser.getName().equals("Setting")) {
                                // Setting name is required and value defaults to "". A repeated
                                // name overwrites the earlier value in the Properties.
                                final String key = fixString(getAttributeValue(parser, "name"));
                                final String value = fixString(getAttributeValue(parser, "value"), "");
                                properties.setProperty(key, value);
                            }
                            else
                            if (parser.getName().equals("Region")) {
                                final Region region = parseRegion(parser);
                                if (regions != null) {
                                    regions.add(region);
                                }
                            }
                            else
                            if (parser.getName().equals("Link")) {
                                final Link link = parseLink(parser);
                                if (links != null) {
                                    links.add(link);
                                }
                            }
                            else
                            if (parser.getName().equals("Advert")) {
                                final Advert advert = parseAdvert(parser);
                                if (adverts != null) {
                                    adverts.add(advert);
                                }
                            }
                            else
                            if (parser.getName().equals("Event")) {
                                event = parseEvent(parser);
                                if (events != null) {
                                    events.add(event);
                                }
                            }
                            else
                            if (parser.getName().equals("Tag")) {
                                // A config Tag is turned into an Event and also becomes the
                                // current parent for Section elements.
                                event = parseTagIcon(parser);
                                if (events != null) {
                                    events.add(event);
                                }
                            }
                            else
                            if (parser.getName().equals("Section")) {
                                // Attaches the section to the current event, whether or not that
                                // event was kept in the events list.
                                final Section section = parseSection(parser, event.name);
                                event.sections.add(section);
                            }
                            else
                            if (parser.getName().equals("EditoType")) {
                                // Id is required; labels are stored by numeric id, and a repeated
                                // id replaces the earlier label.
                                final int id = parseInteger(getAttributeValue(parser, "Id"));
                                final String label = fixString(getAttributeValue(parser, "Label"), "");
                                if (editos != null) {
                                    editos.put(id, label);
                                }
                            }
                        }
                        break;

                    default:
                        // ignored
                    }
                    // Advances once per loop pass; nested elements are not skipped, so their start
                    // tags are visited here too.
                    eventType = next(parser);
                }
                return properties;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse config (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    /**
     * Writes the root's Nb count, or 0 when absent, into pSize[0]; parseTags and parseItems later
     * replace 0 with the number of entries they collected.
     */
    private static void parseSize(final XmlPullParser parser, final int[] pSize) throws ParseException
    {
        pSize[0] = parseInteger(getAttributeValue(parser, "Nb"), 0);
    }

    private static String parseCategory(final XmlPullParser parser) throws ParseException
    {
        // Category names come from the Text attribute and default to "".
        return fixString(getAttributeValue(parser, "Text"), "");
    }

    /**
     * With section false, the element's child Article and Activity elements are consumed here
     * until the tag's own END_TAG. With section true, only attributes are read and the parser
     * stays on the start tag, so the caller sees the children.
     */
    private static Tag parseTag(final XmlPullParser parser, final boolean section) throws ParseException
    {
        Tag tag = new Tag();
        String url;

        // TagId is required; Text and RegionId are optional.
        tag.id = parseInteger(getAttributeValue(parser, "TagId"));
        tag.name = fixString(getAttributeValue(parser, "Text"), "");
        tag.regionId = parseInteger(getAttributeValue(parser, "RegionId"), 0);
        // API.getClientTagId maps the server id to the client's id. When the id changes, the
        // server's Text is replaced by the name Tag.getName gives for the new id.
        final int clientId = API.getClientTagId(tag.id);
        if (tag.id != clientId) {
            tag.id = clientId;
            tag.name = Tag.getName(Application.getInstance(), tag.id);
        }
        // A missing or zero RegionId falls back to the currently selected region from
        // API.getRegionId.
        if (tag.regionId == 0) {
            tag.regionId = API.getRegionId();
        }
        tag.count = parseInteger(getAttributeValue(parser, "Nb"), 0);
        tag.newCount = parseInteger(getAttributeValue(parser, "New"), 0);
        tag.weight = parseInteger(getAttributeValue(parser, "Weight"), 0);
        // Position2, Width and Height default to -1 when absent, while the counters default to 0.
        tag.position = parseInteger(getAttributeValue(parser, "Position2"), -1);
        tag.width = parseInteger(getAttributeValue(parser, "Width"), -1);
        tag.height = parseInteger(getAttributeValue(parser, "Height"), -1);
        tag.flow = new ArrayList<News>();
        tag.activities = new ArrayList<Activity_>();
        url = fixString(getAttributeValue(parser, "Url"), null);
        // A Url attribute is stored as a pseudo article with id 0 at the head of the flow, ahead
        // of any Article children added below.
        if (url != null) {
            // Add the tag URL as a pseudo article
            final News news = News.makeNews(0, "", "", "", url, null);
            tag.flow.add(news);
        }
        tag.topIdx = parseInteger(getAttributeValue(parser, "TopIndex"), 0);
        tag.lastIdx = parseInteger(getAttributeValue(parser, "LastIndex"), 0);

        if (! section) {
            try {
                int eventType;
                // Recorded while the parser sits on this tag's START_TAG. Its matching END_TAG is
                // reported at the same depth, so the loop stops there and not at the end tag of a
                // child.
                final int depth = parser.getDepth();

                // Example: for a Tag at depth 2, an Article child starts at depth 3 and parseNews
                // consumes it through its own end tag at depth 3; the loop then carries on until
                // the Tag's END_TAG at depth 2.
                do {
                    eventType = next(parser);
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("Article")) {
                            final News news = parseNews(parser);
                            tag.flow.add(news);
                        }
                        else
                        if (parser.getName().equals("Activity")) {
                            final Activity_ activity = parseActivity(parser);
                            tag.activities.add(activity);
                        }
                        break;

                    default:
                        // ignored
                    }
                } while (parser.getDepth() > depth || eventType != XmlPullParser.END_TAG);
            }
            catch (final XmlPullParserException|IOException exc) {
                // Inside a nested element, read failures as well as XML errors become
                // ParseException, so the public caller reports either as a parse error.
                throw new ParseException("Could not parse tag (" + exc.getMessage() + ")", 0);
            }
        }

        return tag;
    }

    /**
     * The root must be Tags. Each Category element opens a new list stored under its Text, and
     * every later Tag, with its articles and activities, is appended to the most recent category's
     * list.
     */
    public static ArrayMap<String, ArrayList<Tag>> parseCatalog(InputStream input) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final ArrayMap<String, ArrayList<Tag>> catalog = new ArrayMap<String, ArrayList<Tag>>();
                int eventType;
                ArrayList<Tag> category = null;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (! parser.getName().equals("Tags")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                        }
                        else {
                            if (parser.getName().equals("Category")) {
                                // The category name is read from the element's Text attribute.
                                String cat = parseCategory(parser);
                                category = new ArrayList<Tag>();
                                catalog.put(cat, category);
                            }
                            else
                            if (parser.getName().equals("Tag")) {
                                // Parsed with section false, so the tag's Article and Activity
                                // children are consumed here and the outer loop continues after
                                // the Tag's end tag.
                                final Tag tag = parseTag(parser, false);
                                category.add(tag);
                            }
                        }
                        break;

                    default:
                        // ignored
                    }
                    eventType = next(parser);
                }
                return catalog;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse catalog (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    /**
     * pSize may be null; otherwise pSize[0] receives the root's Nb count, or the list size when Nb
     * is missing or 0. Null elements become null list entries, which keep their slot in the list.
     */
    public static ArrayList<Tag> parseTags(InputStream input, final int[] pSize) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final ArrayList<Tag> tags = new ArrayList<Tag>();
                int eventType;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (! parser.getName().equals("Tags")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                            if (pSize != null) {
                                // Read from the root start tag, before any children are seen.
                                parseSize(parser, pSize);
                            }
                        }
                        else {
                            if (parser.getName().equals("Tag")) {
                                final Tag tag = parseTag(parser, false);
                                tags.add(tag);
                            }
                            else
                            if (parser.getName().equals("Null")) {
                                tags.add(null);
                            }
                        }
                        break;

                    default:
                        // ignored
                    }
                    eventType = next(parser);
                }
                // Example: a root without Nb holding three Tag elements and one Null yields four
                // entries, so pSize[0] becomes 4.
                if (pSize != null && pSize[0] == 0) {
                    pSize[0] = tags.size();
                }
                return tags;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse tags (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    /**
     * Url is required; Type defaults to "img", and the sizes default to 0 when absent.
     */
    private static Media parseMedia(final XmlPullParser parser) throws ParseException
    {
        final Media media = new Media();
        String author;

        media.url = fixString(getAttributeValue(parser, "Url"));
        media.contentType = fixString(getAttributeValue(parser, "Type"), "img");
        media.link = fixString(getAttributeValue(parser, "Link"), null);
        media.width = parseInteger(getAttributeValue(parser, "Width"), 0);
        media.height = parseInteger(getAttributeValue(parser, "Height"), 0);
        // The title has its HTML stripped and stays null when absent, unlike the article title,
        // which defaults to "".
        media.title = fixHtml(getAttributeValue(parser, "Title"), null);
        author = fixString(getAttributeValue(parser, "Author"), null);
        media.copyright = fixString(getAttributeValue(parser, "Copyright"), null);
        if (author != null) {
            if (media.copyright != null) {
                media.copyright += "/";
            }
            else {
                media.copyright = "";
            }
            media.copyright += author;
        }

        return media;
    }

    /**
     * Reads the attributes of an Article element, then consumes its Media, Tag, Advert and
     * Activity children up to the article's END_TAG. ArticleId, ProviderId and PubDate have no
     * defaults, so an article lacking any of them fails the whole response.
     */
    private static News parseNews(final XmlPullParser parser) throws ParseException
    {
        News news = new News();

        news.id = parseInteger(getAttributeValue(parser, "ArticleId"));
        news.type = parseInteger(getAttributeValue(parser, "Type"), 1);
        news.editoType = parseInteger(getAttributeValue(parser, "EditoType"), 0);
        news.provId = parseInteger(getAttributeValue(parser, "ProviderId"));
        news.provName = fixString(getAttributeValue(parser, "ProviderName"), "");
        news.provIcon = fixString(getAttributeValue(parser, "ProviderIcon"), null);
        news.advertId = parseInteger(getAttributeValue(parser, "AdvertiserId"), 0);
        // The title has its HTML stripped, while the description keeps its markup so media URLs
        // can be rewritten in it below.
        news.title = fixHtml(getAttributeValue(parser, "Title"), "");
        news.pubDate = parseDate(getAttributeValue(parser, "PubDate"));
        news.desc = fixString(getAttributeValue(parser, "Description"), "");
        news.copyright = fixString(getAttributeValue(parser, "Copyright"), null);
        news.medias = new ArrayList<Media>();
        news.tags = new ArrayList<Tag>();
        news.adverts = new ArrayList<Advert>();
        news.activities = new ArrayList<Activity_>();
        // Moods is a comma-separated vote count per choice. When absent, 16 zero counts are used
        // so callers always get an array.
        news.rates = parseIntegers(getAttributeValue(parser, "Moods"), null);
        if (news.rates == null) {
            news.rates = new int[16];
        }
        // nbRates is the total of all counts, for example "2,0,5" gives 7.
        news.nbRates = 0;
        for (int cnt: news.rates) {
            news.nbRates += cnt;
        }
        news.choices = parseStrings(getAttributeValue(parser, "MoodsLabels"), "\\|", null);   // "|" is a regex operator...
        // A missing survey end date is stored as 0, and a missing comment count as -1, so 0
        // comments means the server sent zero.
        news.endDate = parseDate(getAttributeValue(parser, "SurveyEndDate"), 0);
        news.nbComments = parseInteger(getAttributeValue(parser, "NbComments"), -1);
        news.comments = null;
        news.nbShares = parseInteger(getAttributeValue(parser, "NbShares"), 0);
        // The locale is only set when the attribute is present; otherwise the field keeps whatever
        // value a new News has.
        final String locale = fixString(getAttributeValue(parser, "Locale"), null);
        if (locale != null) {
            news.locale = LocaleUtils.parseLocale(locale);
        }
        news.position = 0;  // Filled later
        // TrendingScore is stored in rank, not score; score is computed at the end of this method.
        news.rank = parseInteger(getAttributeValue(parser, "TrendingScore"), 0);
        news.score = 0;     // Filled later
        news.section = null;    // Filled later
        news.visible = true;    // Filled later
        news.link = fixString(getAttributeValue(parser, "Link"), null);
        // ShareLink falls back to Link, so both are null only when Link is missing.
        news.shareLink = fixString(getAttributeValue(parser, "ShareLink"), news.link);
        news.trackerFlow = fixString(getAttributeValue(parser, "ListImpressionUrl"), null);
        news.trackerNews = fixString(getAttributeValue(parser, "ArticleImpressionUrl"), null);
        news.trackerVideo = fixString(getAttributeValue(parser, "VideoImpressionUrl"), null);

        try {
            int eventType;
            // Depth of the Article start tag; the loop ends at the END_TAG with this depth, after
            // every nested child has been read.
            final int depth = parser.getDepth();

            do {
                eventType = next(parser);
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("Media")) {
                        final Media media = parseMedia(parser);
                        news.medias.add(media);
                    }
                    else
                    if (parser.getName().equals("Tag")) {
                        final Tag tag = parseTag(parser, false);
                        news.tags.add(tag);
                    }
                    else
                    if (parser.getName().equals("Advert")) {
                        final Advert advert = parseAdvert(parser);
                        // Adverts inside an article take the article's provider id instead of the
                        // 0 set by parseAdvert.
                        advert.provId = news.provId;
                        news.adverts.add(advert);
                    }
                    else
                    if (parser.getName().equals("Activity")) {
                        final Activity_ activity = parseActivity(parser);
                        news.activities.add(activity);
                    }
                    break;

                default:
                    // ignored
                }
            } while (parser.getDepth() > depth || eventType != XmlPullParser.END_TAG);
        }
        catch (final XmlPullParserException|IOException exc) {
            throw new ParseException("Could not parse article (" + exc.getMessage() + ")", 0);
        }

        /**
            Replace media URLs in the description with media://index
         */
        int mediaIdx = 0;
        for (Media media : news.medias) {
            String replacement = "media://" + mediaIdx++;
            news.desc = news.desc.replace(media.url, replacement);
        }

        // Activities are sorted with Activity_.ORDER_BY_TYPE; the sort runs only when there are at
        // least two.
        if (news.activities.size() > 1) {
            Collections.sort(news.activities, Activity_.ORDER_BY_TYPE);
        }

        // Runs last, so TagNav.getScore sees the article with its media, tags, adverts and
        // activities already attached.
        news.score = TagNav.getScore(Application.getInstance(), news);

        return news;
    }

    /**
     * The root may be Articles, Sections or Items. Top-level Article and Tag elements go straight
     * into the list; those inside a Group are collected into that group, which joins the list at
     * its end tag only if it has items. Section elements are read with section set to true, so the
     * Article elements after them reach this loop and are labelled with that section.
     */
    public static ArrayList<Item> parseItems(InputStream input, final int[] pSize) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final ArrayList<Item> items = new ArrayList<Item>();
                int eventType;
                int numArticle = 0;
                // Groups are numbered from 0 in document order, including groups dropped later for
                // being empty.
                int groupId = 0;
                Group group = null;
                Tag tag = null;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (!parser.getName().equals("Articles") && !parser.getName().equals("Sections") && !parser.getName().equals("Items")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                            if (pSize != null) {
                                parseSize(parser, pSize);
                            }
                        }
                        else {
                            if (parser.getName().equals("Section")) {
                                final Tag it = parseTag(parser, true);
                                // Only a Section that is not equal to the current one resets the
                                // per-section article counter, so consecutive equal Sections
                                // continue the same count.
                                if (!it.equals(tag)) {
                                    tag = it;
                                    numArticle = 0;
                                }
                            }
                            else
                            if (parser.getName().equals("Group")) {
                                group = new Group();
                                group.id = groupId++;
                                // Records the list index the group will take if it is added at its
                                // end tag.
                                group.position = items.size();
                            }
                            else
                            if (parser.getName().equals("Article")) {
                                final News news = parseNews(parser);
                                // position is the current size of the top-level list, even for a
                                // sponsored article inside a group.
                                if (news.isSponsored()) {
                                    // Remember where the sponsored article appears
                                    news.position = items.size();
                                }
                                if (tag != null) {
                                    news.section = tag;
                                    ++numArticle;
                                    // Example: the first two articles of a section get visible
                                    // true, and the third sets numArticle to 3 and gets false.
                                    news.visible = (numArticle < 3);    // Display the 1st two
                                }
                                if (group != null) {
                                    group.items.add(news);
                                }
                                else {
                                    items.add(news);
                                }
                            }
                            else
                            if (parser.getName().equals("Tag")) {
                                final Tag tagItem = parseTag(parser, false);
                                if (group != null) {
                                    group.items.add(tagItem);
                                }
                                else {
                                    items.add(tagItem);
                                }
                            }
                            else
                            if (parser.getName().equals("Null")) {
                                // Null placeholders always go into the top-level list, even inside
                                // a Group.
                                items.add(null);
                            }
                        }
                        break;

                    // Only the Group end tag matters here; other end tags, such as those of
                    // sections, leave the current section in place.
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("Group")) {
                            // A group that collected no articles or tags is dropped, but its id
                            // has already been used.
                            if (group.items.size() > 0) {
                                items.add(group);
                            }
                            // Clearing the group sends later Article and Tag elements back to the
                            // top-level list.
                            group = null;
                        }
                        break;
                    }
                    eventType = next(parser);
                }
                // Example: an Items root without Nb that ends with two articles and one non-empty
                // group sets pSize[0] to 3.
                if (pSize != null && pSize[0] == 0) {
                    pSize[0] = items.size();
                }
                return items;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse items (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    public static ArrayList<News> parseFlow(InputStream input, final int[] pSize) throws IOException
    {
        // Parses the full item list with parseItems, which also fills pSize, and passes it to
        // Items.asFlow.
        return Items.asFlow(parseItems(input, pSize));
    }

    /**
     * The id is the negated CategoryId, so CategoryId 4 becomes -4; category entries can sit in
     * the same list as providers, whose ProviderId stays positive. CategoryId is required.
     */
    private static Provider parseCategory(final XmlPullParser parser, final boolean defaultFilter) throws ParseException
    {
        final Provider provider = new Provider();

        provider.id = - parseInteger(getAttributeValue(parser, "CategoryId"));
        provider.name = fixString(getAttributeValue(parser, "Name"), "");
        provider.category = null;
        provider.desc = null;
        // Categories have no description and are never marked new; filter takes the value passed
        // in, which parseProviders sets to false.
        provider.new_ = false;
        provider.filter = defaultFilter;

        return provider;
    }

    private static Provider parseProvider(final XmlPullParser parser, final boolean defaultFilter) throws ParseException
    {
        final Provider provider = new Provider();

        // ProviderId is required; a non-zero New counts as true.
        provider.id = parseInteger(getAttributeValue(parser, "ProviderId"));
        provider.name = fixString(getAttributeValue(parser, "Name"), "");
        provider.category = null;
        provider.desc = fixString(getAttributeValue(parser, "Description"), "");
        provider.new_ = parseInteger(getAttributeValue(parser, "New"), 0) != 0;
        // Filter falls back to the caller's default when absent; present text is true only when it
        // reads "true" in any case.
        provider.filter = parseBoolean(getAttributeValue(parser, "Filter"), defaultFilter);

        return provider;
    }

    /**
     * The root may be Providers or Categories. Category entries are added to the result list
     * themselves, and each Provider after one gets that category's name; providers that come
     * before any Category get a null category.
     */
    public static ArrayList<Provider> parseProviders(InputStream input, final boolean defaultFilter) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final ArrayList<Provider> providers = new ArrayList<Provider>();
                int eventType;
                Provider category = null;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (!parser.getName().equals("Providers") && !parser.getName().equals("Categories")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                        }
                        else {
                            if (parser.getName().equals("Category")) {
                                final Provider it = category = parseCategory(parser, false);
                                providers.add(it);
                            }
                            else
                            if (parser.getName().equals("Provider")) {
                                // defaultFilter only applies to providers without a Filter
                                // attribute; category entries always start unfiltered.
                                final Provider it = parseProvider(parser, defaultFilter);
                                it.category = (category != null) ? category.name : null;
                                providers.add(it);
                            }
                        }
                        break;

                    default:
                    // ignored
                    }

                    eventType = next(parser);
                }
                return providers;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse providers (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    /**
     * Type and Timestamp are required. The activity's account is read from the same element's
     * attributes with the "Account" prefix, for example AccountFirstName; AccountId is read
     * without a prefix.
     */
    private static Activity_ parseActivity(final XmlPullParser parser) throws ParseException
    {
        Activity_ activity = new Activity_();

        activity.type = fixString(getAttributeValue(parser, "Type"));
        activity.params = fixString(getAttributeValue(parser, "Params"), "");
        activity.timestamp = parseLong(getAttributeValue(parser, "Timestamp"));
        activity.account = parseAccount(parser, "Account");

        try {
            int eventType;
            final int depth = parser.getDepth();

            // Reads Article and Tag children until this element's END_TAG; if several of a kind
            // appear, the last one is kept.
            do {
                eventType = next(parser);
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("Article")) {
                        final News news = parseNews(parser);
                        activity.news = news;
                    }
                    else
                    if (parser.getName().equals("Tag")) {
                        final Tag tag = parseTag(parser, false);
                        activity.tag = tag;
                    }
                    break;

                default:
                    // ignored
                }
            } while (parser.getDepth() > depth || eventType != XmlPullParser.END_TAG);
        }
        catch (final XmlPullParserException|IOException exc) {
            throw new ParseException("Could not parse activity (" + exc.getMessage() + ")", 0);
        }

        return activity;
    }

    /**
     * The root must be Activities; each Activity element below it is parsed with its nested
     * article or tag and collected in document order.
     */
    public static ArrayList<Activity_> parseActivities(InputStream input) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final ArrayList<Activity_> activities = new ArrayList<Activity_>();
                int eventType;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (! parser.getName().equals("Activities")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                        }
                        else {
                            if (parser.getName().equals("Activity")) {
                                final Activity_ activity = parseActivity(parser);
                                activities.add(activity);
                            }
                        }
                        break;

                    default:
                        // ignored
                    }
                    eventType = next(parser);
                }
                return activities;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse activities (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    /**
     * Status is required. For a connect request, statuses 3 and 5 succeed and a missing Message is
     * filled from AccountException.getDefaultErrorMessage; otherwise only status 1 succeeds, with
     * "OK" or "Unknown error" as the default message. On failure AccountException is thrown before
     * any other attribute is read.
     */
    private static Account parseAccount(XmlPullParser parser, final boolean connect) throws ParseException, AccountException
    {
        final int status = parseInteger(getAttributeValue(parser, "Status"));
        String errorMessage = fixString(getAttributeValue(parser, "Message"), null);
        boolean success;

        if (connect) {
            switch (status) {
            case 3:
            case 5:
                success = true;
                break;

            default:
                success = false;
            }
            if (errorMessage == null) {
                errorMessage = AccountException.getDefaultErrorMessage(status);
            }
        }
        else {
            success = (status == 1);
            if (errorMessage == null) {
                errorMessage = success ? "OK" : "Unknown error";
            }
        }

        if (! success) {
            throw new AccountException(status, errorMessage);
        }

        // An empty prefix reads the unprefixed attributes and also consumes the element's Tag
        // children.
        final Account account = parseAccount(parser, "");
        account.status = status;
        account.errorMessage = errorMessage;
        return account;
    }

    /**
     * prefix is put in front of every attribute name except AccountId. An empty prefix reads the
     * Account element itself, and "Account" reads account fields stored on an Activity element.
     */
    private static Account parseAccount(XmlPullParser parser, final String prefix) throws ParseException
    {
        Account account = new Account();

        final int id = parseInteger(getAttributeValue(parser, "AccountId"), 0);
        // A missing or zero AccountId leaves id null; otherwise the number is kept as its decimal
        // string.
        account.id = (id != 0) ? ""+id : null;
        account.provider = fixString(getAttributeValue(parser, prefix + "OauthProvider"), null);
        account.uid = fixString(getAttributeValue(parser, prefix + "OauthUID"), null);
        // If the provider name matches one of AuthenticationManager.getProviders() ignoring case,
        // it takes that entry's spelling; a name that matches none is kept as sent.
        if (account.provider != null) {
            for (String provider : AuthenticationManager.getProviders()) {
                if (account.provider.equalsIgnoreCase(provider)) {
                    account.provider = provider;
                }
            }
        }
        // A missing MainRegionId falls back to the currently selected region.
        account.regionId = parseInteger(getAttributeValue(parser, prefix + "MainRegionId"), API.getRegionId());
        account.firstName = fixString(getAttributeValue(parser, prefix + "FirstName"), "");
        account.lastName = fixString(getAttributeValue(parser, prefix + "LastName"), "");
        account.email = fixString(getAttributeValue(parser, prefix + "Email"), null);
        account.password = fixString(getAttributeValue(parser, prefix + "Password"), null);
        account.description = fixString(getAttributeValue(parser, prefix + "Description"), null);
        account.icon = fixString(getAttributeValue(parser, prefix + "Picture"), null);
        if ("null".equals(account.icon)) {
            account.icon = null;    // The server may send the string "null"
        }
        account.newsletter = parseInteger(getAttributeValue(parser, prefix + "EmailOptin"), 0) != 0;
        account.digest = parseInteger(getAttributeValue(parser, prefix + "DailyDigest"), 0) != 0;
        account.privacy = parseInteger(getAttributeValue(parser, prefix + "ProfilePrivate"), 0);
        // Missing Tags or Filter lists fall back to Account.I_EMPTY rather than null.
        account.tags = parseIntegers(getAttributeValue(parser, prefix + "Tags"), Account.I_EMPTY);
        account.filter = parseIntegers(getAttributeValue(parser, prefix + "Filter"), Account.I_EMPTY);
        // Converts each server tag id in place to the client id, as parseTag does for Tag
        // elements; an empty array skips the loop.
        for (int i = 0; i < account.tags.length; ++i) {
            account.tags[i] = API.getClientTagId(account.tags[i]);
        }
        account.ranking = parseInteger(getAttributeValue(parser, prefix + "Ranking"), 0);
        account.rank = fixString(getAttributeValue(parser, prefix + "Rank"), "citizen");
        // Followings and Followers are comma-separated strings, with Account.S_EMPTY when absent.
        account.followings = parseStrings(getAttributeValue(parser, prefix + "Followings"), ",", Account.S_EMPTY);
        account.followers = parseStrings(getAttributeValue(parser, prefix + "Followers"), ",", Account.S_EMPTY);
        // Starts empty and only grows from Tag children of an unprefixed Account element.
        account.expertise = Account.I_EMPTY;
        account.nbActivities = parseInteger(getAttributeValue(parser, prefix + "ActivitiesCount"), 0);
        account.nbLike = parseInteger(getAttributeValue(parser, prefix + "Likes"), 0);
        // ReadingProfile is Base64 text decoded into bytes; it stays null when absent.
        account.profileData = parseByteArray(getAttributeValue(parser, prefix + "ReadingProfile"), null);
        account.nbRead = parseInteger(getAttributeValue(parser, prefix + "Views"), 0);
        account.nbRate = parseInteger(getAttributeValue(parser, prefix + "Moods"), 0);
        account.nbShare = parseInteger(getAttributeValue(parser, prefix + "Shares"), 0);

        // Only an element that is itself an Account has its children read here. With a prefix the
        // attributes belong to an Activity, whose children parseActivity reads itself.
        if (prefix.length() <= 0) {
            try {
                int eventType;
                final int depth = parser.getDepth();

                do {
                    eventType = next(parser);
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("Tag")) {
                            Tag tag = parseTag(parser, false);
                            // Each child Tag adds its client-mapped id to expertise, in document
                            // order.
                            account.expertise = IntArray.append(account.expertise, tag.id);
                        }
                        break;

                    default:
                        // ignored
                    }
                } while (parser.getDepth() > depth || eventType != XmlPullParser.END_TAG);
            }
            catch (final XmlPullParserException|IOException exc) {
                throw new ParseException("Could not parse account (" + exc.getMessage() + ")", 0);
            }
        }

        return account;
    }

    /**
     * The root must be Account and goes through the status check for the given connect flag. An
     * AccountException from a failed status is not caught here and reaches the caller as is, while
     * attribute and XML errors become NetworkError.
     */
    public static Account parseAccount(InputStream input, final boolean connect) throws IOException, AccountException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                int eventType;
                Account account = null;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (! parser.getName().equals("Account")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                            // Reads the account's Tag children too, so the outer loop resumes
                            // after the Account element has ended.
                            account = parseAccount(parser, connect);
                        }
                        break;

                    default:
                        // ignored
                    }
                    eventType = next(parser);
                }
                return account;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse account (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    /**
     * The root must be Accounts. Each Account child is read without the status check, and its Tag
     * children fill its expertise.
     */
    public static ArrayList<Account> parseAccounts(InputStream input) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final ArrayList<Account> accounts = new ArrayList<Account>();
                int eventType;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (! parser.getName().equals("Accounts")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                        }
                        else {
                            if (parser.getName().equals("Account")) {
                                final Account account = parseAccount(parser, "");
                                accounts.add(account);
                            }
                        }
                        break;

                    default:
                        // ignored
                    }
                    eventType = next(parser);
                }
                return accounts;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse accounts (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }

    /**
     * The root must be Template. Each child element becomes a property keyed by its element name,
     * whose value is the text that directly follows its start tag; a later element with the same
     * name overwrites the earlier one.
     */
    public static Properties parseTemplate(InputStream input) throws IOException
    {
        try {
            try {
                final XmlPullParser parser = newPullParser(input);
                final Properties properties = new Properties();
                int eventType;

                eventType = getEventType(parser);
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getDepth() == 1) {
                            if (!parser.getName().equals("Template")) {
                                throw new ParseException("Unexpected tag: " + parser.getName(), 0);
                            }
                        }
                        else {
                            String key = parser.getName();
                            // Example: a Title element holding Hello stores Title=Hello. An empty
                            // element yields END_TAG instead of TEXT, so no property is stored for
                            // it.
                            eventType = next(parser);
                            // The continue skips the advance at the bottom of the loop, so the
                            // event just read, such as a child's START_TAG, is handled in the next
                            // pass rather than lost.
                            if (eventType != XmlPullParser.TEXT) {
                                // Handle the event just read in the next iteration
                                continue;
                            }
                            String value = parser.getText();
                            properties.setProperty(key, value);
                        }
                        break;

                    default:
                    // ignored
                    }
                    eventType = next(parser);
                }
                return properties;
            }
            catch (final XmlPullParserException exc) {
                throw new ParseException("Could not parse template (" + exc.getMessage() + ")", 0);
            }
        }
        catch (final ParseException exc) {
            throw new NetworkError(7, exc);
        }
    }


    /* Parser wrappers */


    private static int getEventType(final XmlPullParser parser) throws XmlPullParserException
    {
        // Returns the event the parser is on, which is START_DOCUMENT right after setInput; the
        // public loops use it to start before the first next().
        return parser.getEventType();
    }

    private static String getAttributeValue(final XmlPullParser parser, final String name)
    {
        // A null namespace makes the pull parser match the attribute by name without checking its
        // namespace; an absent attribute returns null, which the converters above turn into
        // defaults or errors.
        return parser.getAttributeValue(null, name);
    }

    private static int next(final XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // XmlPullParser.next reports only start tags, end tags, text and the document end;
        // comments and processing instructions are skipped.
        return parser.next();
    }


}
