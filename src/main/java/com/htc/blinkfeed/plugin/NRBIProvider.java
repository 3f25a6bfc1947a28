/*
 * Records article-read and video-viewed events as JSON lines in a private app file and hands them
 * to BlinkFeed in batches. NotifyArticleRead and NotifyVideoViewed each build one JSON line and
 * append it to the file. getBI reads every stored line and then deletes the file. The file methods
 * are static synchronized, so they share the class lock and an append cannot run during a read or
 * a delete.
 */
package com.htc.blinkfeed.plugin;

import android.content.Context;
import android.ext.io.FileUtils;
import android.ext.util.Log;

import com.htc.blinkfeed.Blinkfeed;
import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.provider.BIProvider;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NRBIProvider implements BIProvider {

    private static final String FILENAME = "bi.db";

    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_TEXT = 3;

    @Inject(name = "context")
    public Context m_context;

    /**
     * Reads first and deletes afterwards, so a stored event is returned by one call only.
     */
    public ArrayList<String> getBI() {
        Blinkfeed.debug("BIProvider.getBI()");
        ArrayList<String> bis = readBIs(m_context);
        Blinkfeed.debug("-> " + bis.size() + " BIs");
        clearBIs(m_context);
        return bis;
    }

    public static void NotifyArticleRead(Context context, News news, Tag tag) {
        writeBI(context, getBI(context, TYPE_TEXT, news, tag));
    }

    public static void NotifyVideoViewed(Context context, News news, Tag tag) {
        writeBI(context, getBI(context, TYPE_VIDEO, news, tag));
    }

    private static synchronized void clearBIs(Context context) {
        context.deleteFile(FILENAME);
    }

    /**
     * A missing file means no events and yields an empty list; other I/O errors are logged, and
     * the lines read so far are returned.
     */
    private static synchronized ArrayList<String> readBIs(Context context) {
        ArrayList<String> bis = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(FileUtils.openSyncedFileInput(context, FILENAME)));
            try {
                String bi;
                while ((bi = br.readLine()) != null) {
                    bis.add(bi);
                }
            } finally {
                br.close();
            }
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            Log.e(e);
        }
        return bis;
    }

    private static synchronized void writeBI(Context context, String bi) {
        try {
            // MODE_APPEND keeps earlier events, and the newline written below marks where each
            // entry ends for readLine.
            OutputStream out = FileUtils.openSyncedFileOutput(context, FILENAME, Context.MODE_APPEND);
            try {
                out.write((bi + "\n").getBytes());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(e);
        }
    }

    /**
     * Both event kinds use the same category, and article_type carries TYPE_TEXT or TYPE_VIDEO.
     * Ids are written as strings and the type as a number. A JSONException leaves the result null.
     */
    private static synchronized String getBI(Context context, int type, News news, Tag tag) {
        String bi = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("plugin_name", "NR");
            jo.put("category", "article_read");
            jo.put("article_id", news.id + "");
            jo.put("article_edition_id", tag.regionId + "");
            jo.put("article_tag_id", tag.id + "");
            jo.put("article_provider_id", news.provId + "");
            jo.put("article_type", type);
            jo.put("timestamp", news.pubDate);
            jo.put("user_edition_id", getRegionIds(context));
            bi = jo.toString();
        } catch (JSONException ignored) {
        }
        return bi;
    }

    /**
     * Lists the home region id first, then each new favorite region id once, joined by commas.
     * Example: home 5 and favorite regions 5, 7, 7, 9 give "5,7,9".
     */
    private static String getRegionIds(Context context) {
        ArrayList<Tag> ft = Database.loadFavorites(context);
        ArrayList<Integer> ids = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        int home = API.getRegionId();
        ids.add(home);
        sb.append(home);
        for (Tag t : ft) {
            if (!ids.contains(t.regionId)) {
                ids.add(t.regionId);
                sb.append("," + t.regionId);
            }
        }
        return sb.toString();
    }
}
