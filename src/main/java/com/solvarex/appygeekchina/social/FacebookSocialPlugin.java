/*
 * Turns the user's home feed from the Facebook Graph API into News items for the social flow.
 * getFlow first fetches /me/home, collects each post's object_id, and fetches those objects in one
 * batch request. parseFlow then converts each post with parsePost, using the fetched objects to
 * resolve full-size images. Both requests go through the shared FbClient and need an Activity
 * context. The getString, getInt and getSize helpers read optional fields and turn missing or
 * empty ones into defaults, so posts lacking fields still produce an item.
 */
package com.solvarex.appygeekchina.social;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.util.Log;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.helpers.FbClient;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Media;
import com.solvarex.appygeekchina.cms.News;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSocialPlugin implements SocialPlugins.Impl {
    
    /**
     * Client built from the configuration value looked up under "facebook"; one instance serves
     * every request of this plugin.
     */
    private FbClient m_client = new FbClient(API.getString("facebook"));

    //------------------------------------------------------------------------------
    
    public FacebookSocialPlugin() {
    }
    
    //------------------------------------------------------------------------------

    @Override
    public ArrayList<News> getFlow(Context context, int size) throws Exception {
        // The client needs an Activity, so a call from any other context, such as a Service, fails
        // here before any request is made.
        if (!(context instanceof Activity)) throw new Exception("Cannot get feed from Service");
        try {
            JSONArray data = m_client.request((Activity) context, "/me/home", new String[] { "read_stream", "user_photos", "user_videos" }).getJSONArray("data");
            return parseFlow(context, data, getObjects(context, object_ids(data)));
        } catch (Throwable e) {
            // Checked exceptions pass through unchanged; Errors are wrapped so they fit the
            // declared throws Exception.
            if (e instanceof Exception) throw (Exception) e; else throw new RuntimeException(e);
        }
    }

    private HashMap<String, JSONObject> getObjects(Context context, String[] object_ids) throws Exception {
        Bundle params = new Bundle();
        params.putString("batch", batch(object_ids, "GET"));
        try {
            JSONArray data = m_client.request((Activity) context, "/", params, "POST", null).getJSONArray("data");
            return parseObjects(data);
        } catch (Throwable e) {
            if (e instanceof Exception) throw (Exception) e; else throw new RuntimeException(e);
        }
    }

    /**
     * The result has one slot per post, in the same order. Posts without an object_id leave a
     * null, which batch later skips.
     */
    private static String[] object_ids(JSONArray data) throws Exception {
        String[] object_ids = new String[data.length()];
        for (int i = 0, l = data.length(); i < l; i++) {
            String object_id = getString(data.getJSONObject(i), "object_id", null);
            object_ids[i] = object_id;
        }
        return object_ids;
    }
    
    /**
     * Builds the JSON array for a Graph batch call and skips null paths. For example, paths {"1",
     * null, "2"} give [{ "method": "GET", "relative_url": "1" },{ "method": "GET", "relative_url":
     * "2" }], and all nulls give []. Each entry is written as GET.
     */
    private static String batch(String[] paths, String method) {
        StringBuffer batch = new StringBuffer();
        for (String path : paths) {
            if (path != null) {
                if (batch.length() > 0) batch.append(',');
                batch.append("{ \"method\": \"GET\", \"relative_url\": \"" + path + "\" }");
            }
        }
        return "[" + batch.toString() + "]";
    }

    private static String getString(JSONObject object, String name, String defValue) {
        // A missing key and an empty string both yield defValue.
        String value = object.optString(name, "");
        return value.length() != 0 ? value : defValue;
    }

    private static String getString(JSONObject object, String name, String name2, String defValue) {
        JSONObject object2 = object.optJSONObject(name);
        return object2 != null ? getString(object2, name2, defValue) : defValue; 
    }

    private static int getInt(JSONObject object, String name) {
        // Returns 0 when the key is missing or not numeric; a stored value of -1 also maps to 0.
        int value = object.optInt(name, -1);
        return value != -1 ? value : 0;
    }
    
    private static int getInt(JSONObject object, String name, String name2) {
        JSONObject object2 = object.optJSONObject(name);
        return object2 != null ? getInt(object2, name2) : 0; 
    }

    /**
     * Counts the entries of the "data" array nested under name, giving 0 if either level is
     * absent; used for comment totals.
     */
    private static int getSize(JSONObject object, String name) {
        int size = 0;
        JSONObject object2 = object.optJSONObject(name);
        if (object2 != null) {
            JSONArray data = object2.optJSONArray("data");
            if (data != null) size = data.length();
        }
        return size;
    }

    private static long getTime(JSONObject object, String name) throws ParseException {
        String value = getString(object, name, null);
        // Expects times in yyyy-MM-ddTHH:mm:ss form with a numeric zone offset. A missing field
        // falls back to the current time, while a malformed one throws ParseException.
        return value != null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(value).getTime() : System.currentTimeMillis();
    }

    private ArrayList<News> parseFlow(Context context, JSONArray data, HashMap<String, JSONObject> objects) throws Exception {
        ArrayList<News> flow = new ArrayList<News>();

        for (int i = 0, l = data.length(); i < l; i++) {
            JSONObject post = data.getJSONObject(i);
            News news = parsePost(post, objects);
            flow.add(news);
        }

        return flow;
    }

    private HashMap<String, JSONObject> parseObjects(JSONArray data) throws Exception {
        HashMap<String, JSONObject> objects = new HashMap<String, JSONObject>();
        
        // Each batch reply carries its result as a JSON string in "body". It is parsed and indexed
        // by its own id, so parsePost can look it up by object_id.
        for (int i = 0, l = data.length(); i < l; i++) {
            String body = getString(data.getJSONObject(i), "body", null);
            JSONObject object = new JSONObject(body);
            String id = getString(object, "id", null);
            objects.put(id, object);
        }
        
        return objects;
    }

    private News parsePost(JSONObject post, HashMap<String, JSONObject> objects) throws Exception {
        String provName = getString(post, "from", "name", "");
        String application = getString(post, "application", "name", null);
        // The provider label is the author's name, with " via " and the app name appended when the
        // post came through an app.
        if (application != null) provName += " via "+application;
        getString(post, "type", "");
        String name = getString(post, "name", "");
        String story = getString(post, "story", null);
        String caption = getString(post, "caption", null);
        String message = getString(post, "message", null);
        String description = getString(post, "description", "");
        int likes = getInt(post, "likes", "count");
        int comments = getSize(post, "comments");
        int shares = getInt(post, "shares", "count");
        
        String desc = "";
        String title = name;
        // The description line joins the optional caption, the description and any non-zero counts
        // with bullets. For example, caption "c", description "d", 3 likes and no comments or
        // shares give "c • d • 3 likes".
        if (caption != null) {
            description = caption + " \u2022 " + description;
        }
        if (likes > 0) {
            description += " \u2022 " + likes + " likes";
        }
        if (comments > 0) {
            description += " \u2022 " + comments + " comments";
        }
        if (shares > 0) {
            description += " \u2022 " + shares + " shares";
        }
        // Text is HTML-encoded before being wrapped. The message paragraph ends up first, then the
        // bold story, then the description line. Newlines become <br> only afterwards, so the
        // inserted tags are not encoded.
        desc = "<p>" + TextUtils.htmlEncode(description) + "</p>";
        if (story != null) {
            desc = "<p><b>" + TextUtils.htmlEncode(story) + "</b></p>" + desc;
        }
        if (message != null) {
            desc = "<p><i>&quot;" + TextUtils.htmlEncode(message) + "&quot;</i></p>" + desc;
        }
        desc = desc.replace("\n", "<br>");
        
        String link = getString(post, "link", null);
        // 999 matches the value SocialPlugins.isProvider checks for.
        News news = News.makeNews(999, provName, title, desc, null, link);
        news.pubDate = getTime(post, "created_time");

        String picture = fixUrl(getString(post, "picture", null));
        String source = getString(post, "source", null);
        // Media is attached only when the post has a picture. With a source it becomes a video;
        // with an object_id the batched object supplies the image; otherwise the picture itself is
        // used at the post's width and height.
        if (picture != null) {
            if (source != null) {
                int width = getInt(post, "width");
                int height = getInt(post, "height");
                Media media = Media.makeVideo(picture, width, height, source);
                news.medias.add(media);
            } else {
                String object_id = getString(post, "object_id", null);
                if (object_id != null) {
                    JSONObject object = objects.get(object_id);
                    if (object != null) {
                        Media media = parseObject(object); 
                        news.medias.add(media);
                    } else {
                        // A missing batched object only logs a warning, and the post is kept
                        // without media.
                        Log.w("Could not get object " + object_id);
                    }
                } else {
                    int width = getInt(post, "width");
                    int height = getInt(post, "height");
                    Media media = Media.makeImage(picture, width, height);
                    news.medias.add(media);
                }
            }
        }
        
        return news;
    }

    /**
     * Builds an image from the batched object's source, unwrapped by fixUrl, and uses the object's
     * name as its title.
     */
    private Media parseObject(JSONObject object) throws Exception {
        String source = fixUrl(getString(object, "source", null));
        String name = getString(object, "name", null);
        int width = getInt(object, "width");
        int height = getInt(object, "height");
        Media media = Media.makeImage(source, width, height);
        media.title = name;
        return media;
    }

    /**
     * Unwraps proxy links to the direct link found in their "url" or "src" query parameter.
     */
    private static final String fixUrl(String url) {
        // A link whose query sets url to an encoded address returns that address decoded. With
        // neither url nor src, or with a null input, the value is returned as is.
        if (url != null) {
            Uri uri = Uri.parse(url);
            String queryUrl = uri.getQueryParameter("url");
            if (queryUrl == null) queryUrl = uri.getQueryParameter("src");
            if (queryUrl != null) url = Uri.decode(queryUrl);
        }
        return url;
    }

}
