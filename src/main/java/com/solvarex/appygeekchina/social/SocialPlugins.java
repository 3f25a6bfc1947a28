/*
 * Dispatches the social feeds identified by three negative tag ids to their plugin
 * implementations. It also gives the returned News ids in a range of their own. getFlow creates
 * each plugin on first use and caches it, then assigns the ids and the tag's count. It also
 * records the last requested tag for getDefaultImage.
 */
package com.solvarex.appygeekchina.social;

import android.content.Context;
import android.ext.preference.Preferences;
import android.util.SparseArray;

import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

public final class SocialPlugins {
    
    private static int m_currentId;
    
    private static final int[] TAG_IDS = { -1011, -1012, -1013 };
    
    /**
     * Plugin instances by tag id, filled lazily in getFlow.
     */
    private static final SparseArray<Impl> IMPLS = new SparseArray<Impl>();
    
    public interface Impl {
        ArrayList<News> getFlow(Context context, int size) throws Exception;
    }

    //------------------------------------------------------------------------------
    
    public static boolean isEnabled(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean("social", false);
    }

    public static boolean isTag(int tagId) {
        return tagId == -1011 || tagId == -1012 || tagId == -1013;
    }

    public static boolean isNews(int newsId) {
        return isNewsId(newsId);
    }

    public static boolean isProvider(int provId) {
        return provId == 999;
    }

    public static ArrayList<Tag> getTags(Context context) {
        ArrayList<Tag> tags = new ArrayList<Tag>();
        for (int tagId : TAG_IDS) {
            tags.add(Tag.makeTag(context, tagId, null, null));
        }
        return tags;
    }

    private static int computeNewsId(News news) {
        // Keeps the low 30 bits of the title-and-link hash and sets bit 30, so ids fall between
        // 0x40000000 and 0x7FFFFFFF and isNewsId can tell them apart. For example, a hash of -1
        // (0xFFFFFFFF) gives 0x7FFFFFFF.
        int id = (news.title + "|" + news.shareLink).hashCode();
        if (id == 0) id++;
        id &= 0x3FFFFFFF;
        id |= 0x40000000;
        return id;
    }

    private static boolean isNewsId(int id) {
        // True only when the top two bits are 01, the pattern computeNewsId always produces.
        return (id & 0xC0000000) == 0x40000000; 
    }

    public static ArrayList<News> getFlow(Context context, Tag tag, int size) throws Exception {
        m_currentId = tag.id;

        Impl impl = IMPLS.get(tag.id);
        if (impl == null) {
            switch (tag.id) {
                default:
                    throw new IllegalArgumentException("Unknown social plugin type: " + tag.id);
                case -1011:
                    impl = new FacebookSocialPlugin();
                    break;
                case -1012:
                    impl = new TwitterSocialPlugin();
                    break;
                case -1013:
                    // Tag -1013 is listed by getTags but has no plugin, so requesting it throws.
                    throw new RuntimeException("Not implemented");
            }
            IMPLS.put(tag.id, impl);
        }

        ArrayList<News> flow = impl.getFlow(context, size);
        
        for (News news : flow) {
            news.id = computeNewsId(news);
        }
        
        tag.count = flow.size();

        return flow;
    }

    public static String getDefaultImage(int tagId) {
        // -1 means the tag last passed to getFlow. The id is negated, so -1012 becomes 1012 in the
        // image path.
        tagId = -(tagId == -1 ? m_currentId : tagId);
        String image = "http://cdn.example/binaries/images/" + tagId + ".png";
        return image;
    }

}
