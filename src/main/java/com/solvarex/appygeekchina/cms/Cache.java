/*
 * Serves cached news flows per tag from one lazily created DatabaseHelper. Every method is static
 * and synchronized on the class, so reads, writes and trims never interleave. Sorted tags are
 * stored and read as one whole list in saved position order. Other tags keep up to 100 newest
 * items and are paged by id.
 */
package com.solvarex.appygeekchina.cms;

import android.content.Context;
import android.database.SQLException;
import android.ext.net.NetworkError;
import android.ext.util.Log;

import java.util.ArrayList;

public final class Cache {

    private static DatabaseHelper m_helper;

    private static synchronized DatabaseHelper getDatabase(Context context) {
        if (m_helper == null) {
            // The application context is stored so that the shared helper does not hold the
            // caller's context.
            m_helper = new DatabaseHelper(context.getApplicationContext());
        }
        return m_helper;
    }

    public static synchronized long getSize(Context context) {
        return getDatabase(context).size(context);
    }

    public static synchronized ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, int nbNews, boolean pubDate) throws Exception {
        ArrayList<Tag> home = new ArrayList<Tag>();
        if (tags != null) {
            for (Tag tag : tags) {
                ArrayList<News> flow = null;
                try {
                    // Each tag gets its first 10 cached items by id. A failed read leaves that
                    // flow null instead of aborting the home list.
                    flow = getFlow(context, tag, 1, 0, 10, false);
                } catch (Exception e) {
                }
                home.add(Tag.makeTag(context, tag.id, tag.name, tag.regionId, flow));
            }
        }
        return home;
    }

    private static ArrayList<News> EMPTY(boolean error) throws Exception {
        if (error)
            throw new NetworkError(3);
        return new ArrayList<News>();
    }

    public static synchronized ArrayList<News> getFlow(Context context, Tag tag, int order, int newsId, int count, boolean refresh) throws Exception {
        // A sorted tag serves only a first page: the order switches to saved position with no
        // limit, a negative order throws NetworkError(3), and a later page returns empty. An
        // unsorted tag accepts only order 1, and anything else throws.
        if (tag.isSorted()) {
            if (order >= 0 && newsId == 0) {
                order = 0;
                count = -1;
            } else
                return EMPTY(order < 0);
        } else
        if (order != 1)
            return EMPTY(true);
        try {
            News news = null;
            // On refresh of a first page, the first stored item with a non-zero EDITO is moved to
            // the front, after any equal entry is removed from the page.
            if (refresh && newsId == 0 && order != 0) {
                ArrayList<News> res = getDatabase(context).selectNews(tag, 1, 0, 1, true);
                if (res.size() > 0)
                    news = res.get(0);
            }
            ArrayList<News> flow = getDatabase(context).selectNews(tag, order, newsId, count, false);
            if (news != null) {
                flow.remove(news);
                flow.add(0, news);
            }
            // An empty first page throws NetworkError(3), while an empty later page returns an
            // empty list.
            if (flow.size() == 0)
                flow = EMPTY(newsId == 0);
            else
            if (tag.id == -1015) {
                // only the first two news of each section are visible
                Tag section = null;
                int count2 = 0;
                // Example: sections A, A, A, B give visible true, true, false, true.
                for (News n : flow) {
                    if (!n.section.equals(section)) {
                        section = n.section;
                        count2 = 0;
                    }
                    n.visible = count2++ < 2;
                }
            }
            return flow;
        } catch (SQLException e) {
            Log.e(e);
            return EMPTY(true);
        }
    }

    public static synchronized void saveFlow(Context context, Tag tag, Iterable<News> news) {
        try {
            // A sorted tag is cleared first so that stored rows and positions match the new list.
            // Other tags merge, then keep their 100 newest rows by PUBDATE.
            if (tag.isSorted())
                getDatabase(context).deleteNews(tag, 0);
            getDatabase(context).insertNews(tag, news);
            if (!tag.isSorted())
                getDatabase(context).deleteNews(tag, 100);
        } catch (SQLException e) {
            Log.e(e);
        }
    }

    public static synchronized News getNews(Context context, Tag tag, int newsId) throws Exception {
        News news = null;
        try {
            news = getDatabase(context).selectNews(tag, newsId);
            if (news == null)
                news = getDatabase(context).selectNews(null, newsId);
            if (news != null) {
                // The section is kept only for tag -1015, the one getFlow groups by section.
                if (tag.id != -1015)
                    news.section = null;
            }
        } catch (SQLException e) {
            Log.e(e);
        }
        return news;
    }

    public static synchronized void saveNews(Context context, Tag tag, News news) {
        try {
            if (!tag.isSorted()) {
                ArrayList<News> flow = new ArrayList<News>();
                flow.add(news);
                getDatabase(context).insertNews(tag, flow);
                if (!tag.isSorted())
                    getDatabase(context).deleteNews(tag, 100);
            }
        } catch (SQLException e) {
            Log.e(e);
        }
    }

    public static synchronized void clean(Context context) {
        try {
            long timestamp = System.currentTimeMillis();
            // Deletes rows whose PUBDATE is more than 7 days (604,800,000 ms) before now.
            getDatabase(context).deleteNews(timestamp - 7 * 24 * 60 * 60 * 1000);
        } catch (SQLException e) {
            Log.e(e);
        }
    }

    public static synchronized void clear(Context context) {
        try {
            // A single argument of 0 selects the timestamp overload, which deletes every row.
            getDatabase(context).deleteNews(0);
        } catch (SQLException e) {
            Log.e(e);
        }
    }

}
