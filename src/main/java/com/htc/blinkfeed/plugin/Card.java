/*
 * Builds the small list of promotional cards shown in the feed. getCards asks addCard for each
 * wanted card id, and getCard dispatches that id to a builder. Each builder checks show limits
 * kept in the "blinkfeed" shared preferences, fetches data through API where needed, and fills a
 * Card with text, icon and image URLs and an Intent. The limits are stored per card id (last shown
 * time and show count) and per article (show count). getCards records every card it returns as
 * shown, so the next call sees the updated limits.
 */
package com.htc.blinkfeed.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.ServiceActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;
import com.solvarex.appygeekchina.notifs.Notifications;

import java.util.ArrayList;
import java.util.Random;

public class Card {

    /**
     * Card ids; each value also forms the preference keys card.<id>.time and card.<id>.count
     * through getKey.
     */
    private static final int ADD_TOPIC = 1;
    private static final int OPEN_CATALOG = 2;
    private static final int OPEN_TRENDING = 3;
    private static final int OPEN_FAQ = 4;
    private static final int ADD_NOTIFICATION = 5;

    public int id;
    public String title;
    public String message;
    public String icon;
    public String image;
    /**
     * Built by one of the getIntent overloads: a deep link for an article, a page URI, or an
     * explicit ServiceActivity intent with string extras.
     */
    public Intent intent;
    /**
     * Set only for trending and FAQ cards, so getCards can also count showings of that article,
     * not just of the card.
     */
    public News news;

    /**
     * One shared generator, used by random() for every pick.
     */
    private static final Random RND = new Random();

    /**
     * The result holds at most two cards: one chosen at random from the add-topic and FAQ
     * candidates, then a trending card if one could be built. Favorites are loaded once and passed
     * to every builder.
     */
    public static ArrayList<Card> getCards(Context context) {
        ArrayList<Card> cards = new ArrayList<Card>();
        ArrayList<Tag> favorites = Database.loadFavorites(context);

        addCard(context, cards, ADD_TOPIC, favorites);
        addCard(context, cards, OPEN_FAQ, favorites);

        // create card based on 1 of ADD_TOPIC OR OPEN_FAQ
        Card _card = (Card) random(cards);
        if (_card != null) {
            cards.clear();
            cards.add(_card);
        }

        addCard(context, cards, OPEN_TRENDING, favorites);

        // Marking happens only after the random pick, so a candidate that was built but dropped
        // does not use up its cap.
        if (cards.size() > 0) {
            for (Card card : cards) {
                debug("Showing card " + card.id);
                setShown(context, card.id);
                // Trending and FAQ cards also raise the per-article count that filter(Context,
                // ...) checks on later calls.
                if (card.news != null) setShown(context, card.news);
            }
        } else {
            debug("No cards to show");
        }

        return cards;
    }

    /**
     * Any exception from a builder, such as a failed API call, is logged and that card is skipped,
     * so the other cards are still built.
     */
    private static void addCard(Context context, ArrayList<Card> cards, int id, ArrayList<Tag> favorites) {
        try {
            Card card = getCard(context, id, favorites);
            if (card != null) {
                debug("Adding card " + card.id);
                cards.add(card);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Any id outside the five constants falls through the switch and yields null, which addCard
     * ignores.
     */
    private static Card getCard(Context context, int id, ArrayList<Tag> favorites) throws Exception {
        switch (id) {
            case ADD_TOPIC: return getAddTopicCard(context, favorites);
            case OPEN_CATALOG: return getOpenCatalogCard(context, favorites);
            case OPEN_TRENDING: return getOpenTrendingCard(context, favorites);
            case OPEN_FAQ: return getOpenFaqCard(context);
            case ADD_NOTIFICATION: return getAddNotificationCard(context);
        }
        debug("Unknown card " + id);
        return null;
    }

    // Add topic
    private static Card getAddTopicCard(Context context, ArrayList<Tag> favorites) throws Exception {

        // Shown at most once per day with no total limit (maxShown -1), and skipped once the user
        // has 20 or more favorites.
        if (!shouldShow(context, ADD_TOPIC, 1, -1)) {

            debug("Card 1 is capped");

        } else if (hasEnoughFavorites(favorites)) {

            debug("Card 1 is disabled");

        } else {

            // Top tags
            ArrayList<Tag> tags = API.getTopTags(context, 1);

            // Exclude tags already selected by user
            tags = filter(tags, favorites);

            // Select a random tag from the top tags
            Tag tag = (Tag) random(tags);

            // tag is null when the API returned no top tags or every one of them is already a
            // favorite.
            if (tag != null) {
                Card card = new Card();
                card.id = ADD_TOPIC;
                card.title = context.getString(R.string.blinkfeed_card_add_topic_title);
                card.message = tag.name;
                card.icon = getDrawableIconUrl(context, "ic_btn_favorite");
                card.image = getImageUrl(context, tag);
                // Hands ServiceActivity the "favorite" action together with this tag's id and
                // name.
                card.intent = getIntent(context, "favorite", tag);
                return card;

            } else {

                debug("Card 1 has no data");

            }
        }

        return null;
    }

    // Open catalog
    private static Card getOpenCatalogCard(Context context, ArrayList<Tag> favorites) throws Exception {

        // Needs at least 3 days since it was last shown and fewer than 5 showings in total.
        if (!shouldShow(context, OPEN_CATALOG, 3, 5)) {

            debug("Card 2 is capped");

        } else if (hasEnoughFavorites(favorites)) {

            debug("Card 2 is disabled");

        } else {

            Card card = new Card();
            card.id = OPEN_CATALOG;
            card.title = context.getString(R.string.blinkfeed_card_open_catalog_title);
            card.message = context.getString(R.string.blinkfeed_card_open_catalog_message);
            card.icon = getDrawableIconUrl(context, "ic_btn_catalog");
            card.image = getDrawableUrl(context, "catalog_background");
            card.intent = getIntent(context, "catalog");
            return card;

        }

        return null;
    }

    // Open trending
    private static Card getOpenTrendingCard(Context context, ArrayList<Tag> favorites) throws Exception {

        // Get latest trending articles
        Tag tag = Tag.makeTag(context, -1017, context.getString(R.string.tag_trending), 0, null);
        // Trending has no time or count check on its card id, so it can appear on every call while
        // some fetched article has not yet been shown once.
        ArrayList<News> flow = API.getFlow(context, tag, 1, 0, 10, false, "blinkfeed");

        // Select a random trending
        News news = (News) random(filter(context, flow, 1));

        // news is null when the flow is empty or every article has already been shown once
        // (maxShown 1 in filter).
        if (news != null) {
            Card card = new Card();
            card.id = OPEN_TRENDING;
            card.title = news.title;
            card.message = tag.name;
            card.icon = getDrawableIconUrl(context, "ic_btn_trending");
            card.image = getImageUrl(context, news);
            card.intent = getIntent(context, tag, news);
            card.news = news; // cap per trending
            return card;
        }

        debug("Card 3 has no data");

        return null;
    }

    // Open FAQ
    private static Card getOpenFaqCard(Context context) throws Exception {

        // Needs at least 3 days between showings, with no total limit.
        if (!shouldShow(context, OPEN_FAQ, 3, -1)) {

            debug("Card 4 is capped");

        } else {

            // Get latest FAQs
            Tag tag = Tag.makeTag(context, Tag.FAQ, context.getString(R.string.tag_faq), 0, null);
            ArrayList<News> flow = API.getFlow(context, tag, 1, 0, 100, false, "blinkfeed");

            // Select a random FAQ
            News news = (News) random(filter(context, flow, 2));

            // Each FAQ article may be shown twice, since filter is called with maxShown 2.
            if (news != null) {
                Card card = new Card();
                card.id = OPEN_FAQ;
                card.title = news.title;
                card.message = news.provName;
                card.icon = getProviderIconUrl(context, news);
                card.image = getImageUrl(context, news);
                card.intent = getIntent(context, tag, news);
                card.news = news; // cap per FAQ
                return card;
            }

            debug("Card 4 has no data");
        }

        return null;
    }

    // Add notifications
    private static Card getAddNotificationCard(Context context) throws Exception {

        // Needs 3 days between showings and fewer than 5 in total; it is skipped when
        // hasBreakingNews is already true.
        if (!shouldShow(context, ADD_NOTIFICATION, 3, 5)) {

            debug("Card 5 is capped");

        } else if (hasBreakingNews(context)) {

            debug("Card 5 is disabled");

        } else {

            // Get /breaking news
            Tag tag = Tag.makeTag(context, -1003, null, 0, null);

            Card card = new Card();
            card.id = ADD_NOTIFICATION;
            card.title = context.getString(R.string.blinkfeed_card_add_notification_title);
            card.message = context.getString(R.string.blinkfeed_card_add_notification_message);
            card.icon = getDrawableIconUrl(context, "ic_btn_notif");
            card.image = getDrawableUrl(context, "notif_background");
            // Hands ServiceActivity the "notifs" action with the tag built just above.
            card.intent = getIntent(context, "notifs", tag);
            return card;

        }

        return null;
    }

    /**
     * Both parts must hold: the count is under maxShown (or maxShown is -1, meaning no limit), and
     * at least days full days have passed. A card never shown has time 0 and count 0, so it
     * passes. Example: days 3, last shown 2 days ago gives 172,800,000 ms elapsed, which is under
     * 259,200,000 ms, so the result is false. The 1000L keeps the product in long.
     */
    private static boolean shouldShow(Context context, int id, int days, int maxShown) {
        return ((maxShown == -1) || (getCount(context, id) < maxShown)) &&
                ((System.currentTimeMillis() - getTime(context, id)) >= (days * 24 * 60 * 60 * 1000L));
    }

    /**
     * Writes the time and then the count as two separate apply() edits to the same preferences.
     */
    private static void setShown(Context context, int id) {
        setTime(context, id, System.currentTimeMillis());
        setCount(context, id, getCount(context, id) + 1);
    }

    private static long getTime(Context context, int id) {
        return (Preferences.getSharedPreferences(context, "blinkfeed")).getLong(getKey(id, "time"), 0);
    }

    private static void setTime(Context context, int id, long time) {
        Preferences.getSharedPreferences(context, "blinkfeed").edit().putLong(getKey(id, "time"), time).apply();
    }

    private static int getCount(Context context, int id) {
        return (Preferences.getSharedPreferences(context, "blinkfeed")).getInt(getKey(id, "count"), 0);
    }

    private static void setCount(Context context, int id, int count) {
        Preferences.getSharedPreferences(context, "blinkfeed").edit().putInt(getKey(id, "count"), count).apply();
    }

    /**
     * Example: id 3 and "time" give "card.3.time".
     */
    private static String getKey(int id, String prop) {
        return "card." + id + "." + prop;
    }

    /**
     * Articles are capped by count only; no time since the last showing is kept for them.
     */
    private static boolean shouldShow(Context context, News news, int maxShown) {
        return (getCount(context, news) < maxShown);
    }

    private static void setShown(Context context, News news) {
        setCount(context, news, getCount(context, news) + 1);
    }

    private static int getCount(Context context, News news) {
        return (Preferences.getSharedPreferences(context, "blinkfeed")).getInt(getKey(news, "count"), 0);
    }

    private static void setCount(Context context, News news, int count) {
        Preferences.getSharedPreferences(context, "blinkfeed").edit().putInt(getKey(news, "count"), count).apply();
    }

    /**
     * Keys look like "news.<id>.count" and share the preferences file with the card keys; the
     * "card." and "news." prefixes keep the two apart.
     */
    private static String getKey(News news, String prop) {
        return "news." + news.id + "." + prop;
    }

    /**
     * From 20 favorites on, the add-topic and catalog cards are turned off.
     */
    private static boolean hasEnoughFavorites(ArrayList<Tag> favorites) {
        return favorites.size() >= 20;
    }

    /**
     * Checks the same tag id that getAddNotificationCard uses to build its tag.
     */
    private static boolean hasBreakingNews(Context context) {
        return Notifications.isNotificationsEnabled(context, -1003);
    }

    // Tag or News
    private static Object random(ArrayList l) {
        // Uniform pick; an empty list gives null, which each builder treats as having no data.
        return (l.size() > 0) ? l.get(RND.nextInt(l.size())) : null;
    }

    /**
     * Modifies the passed list in place and returns it. The loop runs backwards so a removal does
     * not shift indices it has yet to visit. Matching relies on Tag.equals through contains.
     */
    private static ArrayList<Tag> filter(ArrayList<Tag> tags, ArrayList<Tag> favorites) {
        for (int i = tags.size() - 1; i >= 0; i--) {
            if (favorites.contains(tags.get(i))) {
                tags.remove(i);
            }
        }
        return tags;
    }

    /**
     * Removes, in place, every article whose show count has reached maxShown, walking backwards
     * for the same reason as the tag filter.
     */
    private static ArrayList<News> filter(Context context, ArrayList<News> flow, int maxShown) {
        for (int i = flow.size() - 1; i >= 0; i--) {
            News news = flow.get(i);
            if (!shouldShow(context, news, maxShown)) {
                flow.remove(i);
            }
        }
        return flow;
    }

    private static String getProviderIconUrl(Context context, News news) {
        return API.getProviderIconUrl(context, news, 40);
    }

    private static String getProviderIconUrl(Context context, String url) {
        return API.getProviderIconUrl(context, url, 0, 0, 40);
    }

    private static String getImageUrl(Context context, Tag tag) {
        return tag.getMediaUrl();
    }

    private static String getImageUrl(Context context, News news) {
        // Uses the first media entry's URL, or null when the article has none.
        return news.hasMedias() ? news.medias.get(0).url : null;
    }

    /**
     * Builds the static image URL and then runs it through the same provider-icon sizing that
     * article icons use.
     */
    private static String getDrawableIconUrl(Context context, String id) {
        return getProviderIconUrl(context, getDrawableUrl(context, id));
    }

    private static String getDrawableUrl(Context context, String id) {
        // The name plus ".png" is appended to a fixed base path.
        return "http://cdn.example/img/blinkfeed/" + id + ".png";
    }

    /**
     * Deep link to the article within its tag, tagged with the "blinkfeed" source.
     */
    private static Intent getIntent(Context context, Tag tag, News news) {
        return Utils.getIntent(DeepLinkActivity.getLink(context, tag, news, "blinkfeed"));
    }

    private static Intent getIntent(Context context, String page) {
        return Utils.getIntent(Utils.getUri(context, page));
    }

    /**
     * All extras are strings: arg0 is the action name, arg1 is the tag id turned into text, and
     * arg2 is the tag name.
     */
    private static Intent getIntent(Context context, String id, Tag tag) {
        Intent intent = new Intent(context, ServiceActivity.class);
        intent.putExtra("arg0", id);
        intent.putExtra("arg1", tag.id + "");
        intent.putExtra("arg2", tag.name);
        return intent;
    }

    /**
     * While this is false, debug() drops every message.
     */
    private static final boolean DEBUG = false;

    private static void debug(String message) {
        if (DEBUG) android.ext.util.Log.d("BlinkFeed", message);
    }
}
