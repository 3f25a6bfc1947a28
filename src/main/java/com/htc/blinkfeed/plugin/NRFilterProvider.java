/*
 * Supplies BlinkFeed with one filter per favorite tag, sorted by name, plus a saved-articles entry
 * when any news is saved. Each filter id joins the tag id, name and region id with semicolons.
 * When HTTP is disabled, listFilters returns an empty list. After resetFilters sets a static flag,
 * the next listFilters call clears the flag, calls Blinkfeed.onSubscriptionChanged and also
 * returns an empty list.
 */
package com.htc.blinkfeed.plugin;

import android.accounts.Account;
import android.content.Context;
import android.ext.net.HttpClient;

import com.htc.blinkfeed.Blinkfeed;
import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.data.FilterType;
import com.htc.blinkfeed.provider.FilterProvider;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Region;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NRFilterProvider implements FilterProvider {

    /**
     * Size in dp; getIconUrl scales it by the screen density to get pixels.
     */
    private static final int DEFAULT_ICON_SIZE = 100; // dp
    private static final String DEFAULT_ICON_URL = "http://cdn.example/img/default/nr_default_image.png";
    /**
     * Static, so one flag is shared by every instance and by the static resetFilters.
     */
    private static boolean m_reset = false;

    @Inject(name = "context")
    public Context m_context;

    public List<FilterType> listFilters(Account account) {
        Blinkfeed.debug("FilterProvider.listFilters()");

        ArrayList<FilterType> filters = new ArrayList<>();
        if (!HttpClient.isEnabled(m_context)) {
            Blinkfeed.debug("-> " + filters.size() + " filters");
        } else if (m_reset) {
            m_reset = false;
            Blinkfeed.onSubscriptionChanged(m_context, false);
        } else {
            ArrayList<Tag> tags = getTags();
            for (Tag tag : tags) {
                FilterType filter = new FilterType();
                // Example: id 12, name Tech and region 3 give "12;Tech;3".
                filter.setId(tag.id + ";" + tag.name + ";" + tag.regionId);
                filter.setCategory(getCategory(tag));
                filter.setLabel(tag.name);
                filter.setDefaultEnabled(true);
                filter.setIconUrl(getIconUrl(tag));
                filter.setFlagUrl(getFlagUrl(tag));
                filters.add(filter);
            }
            Blinkfeed.debug("-> " + filters.size() + " filters");
        }
        return filters;
    }

    public static void resetFilters() {
        m_reset = true;
    }

    public boolean clearUnsubscribedData() {
        return true;
    }

    private ArrayList<Tag> getTags() {
        ArrayList<Tag> tags = Database.loadFavorites(m_context);
        Collections.sort(tags, Tag.ORDER_BY_NAME);

        ArrayList<News> savedNews = Database.loadNews(m_context);
        if (savedNews.size() > 0) {
            // A pseudo-tag carrying the saved articles; getCategory recognizes its id and returns
            // an empty category for it.
            tags.add(Tag.makeTag(m_context, -1002, null, 0, savedNews));
        }

        return tags;
    }

    private String getCategory(Tag tag) {
        if (tag.id == -1002) {
            return "";
        }
        Region region = API.getRegion(tag.regionId);
        // Keeps the region name up to its first "(" and trims it, so "France (FR)" becomes
        // "France"; an unknown region falls back to its numeric id as text.
        return (region != null) ? region.name.split("\\(")[0].trim() : (tag.regionId + "");
    }

    private String getIconUrl(Tag tag) {
        String url = tag.getMediaUrl();
        if (url == null) url = DEFAULT_ICON_URL;
        // Example: density 2.0 gives 200 pixels for both width and height.
        int size = (int) (DEFAULT_ICON_SIZE * m_context.getResources().getDisplayMetrics().density);
        return API.getImageUrl(m_context, url, size, size, 10);
    }

    private String getFlagUrl(Tag tag) {
        return API.getTagFlagIconUrl(tag);
    }
}
