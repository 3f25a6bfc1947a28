/*
 * Builds preview cards for web pages from the meta tags in their HTML. getMetaTags downloads a
 * page, works out its character set and hands the text to parseMetas, which collects meta keys and
 * values into Properties. getTwitterCard maps Twitter and Open Graph keys onto a News item and its
 * first media. getTwitterCards runs that for a list of URLs through ThreadPool and drops the pages
 * that fail.
 */
package com.solvarex.appygeekchina.social;

import android.content.Context;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpUtils;
import android.ext.text.Html;
import android.ext.util.Log;

import com.solvarex.appygeekchina.cms.Media;
import com.solvarex.appygeekchina.cms.News;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public final class MetaTags {
    
    public static ArrayList<News> getTwitterCards(final Context context, ArrayList<String> urls) {
        ArrayList<News> cards = new ThreadPool<String, News>() {
            @Override
            public News execute(String url) {
                News card;
                try {
                    // Failures are logged and turned into null, which ThreadPool leaves out of the
                    // result, so the list can be shorter than urls.
                    card = getTwitterCard(context, url);
                } catch (Exception e) {
                    Log.e("Could not get card for "+url, e);
                    card = null;
                }
                return card;
            }
        }.execute(urls);
        
        return cards;
    }
    
    public static News getTwitterCard(Context context, String url) throws Exception {
        Properties metas = getMetaTags(context, url);

        // Site and image prefer the twitter: key, while title and description prefer the og: key;
        // each falls back to the other.
        String site = metas.getProperty("twitter:site");
        if (site == null) site = metas.getProperty("og:site_name");
        String title = metas.getProperty("og:title");
        if (title == null) title = metas.getProperty("twitter:title");
        String description = metas.getProperty("og:description");
        if (description == null) description = metas.getProperty("twitter:description");

        String image = metas.getProperty("twitter:image");
        if (image == null) image = metas.getProperty("og:image");

        News news = News.makeNews(0, site, title, description, image, url);
        
        // Size and video link are filled in only when makeNews produced a media entry.
        if (news.medias.size() > 0) {
            String width = metas.getProperty("twitter:image:width");
            // Dimensions come from the same family as the chosen image: twitter: keys when
            // twitter:image exists, otherwise og: keys. Both must be present, and a non-numeric
            // value throws NumberFormatException to the caller.
            if (!metas.containsKey("twitter:image")) width = metas.getProperty("og:image:width");
            String height = metas.getProperty("twitter:image:height");
            if (!metas.containsKey("twitter:image")) height = metas.getProperty("og:image:height");
            
            if (width != null && height != null) {
                Media media = news.medias.get(0);
                media.width = Integer.parseInt(width);
                media.height = Integer.parseInt(height);
            }
            
            String video = metas.getProperty("twitter:player:stream");
            if (video == null) video = metas.getProperty("og:video");

            if (video != null) {
                Media media = news.medias.get(0);
                // A stream or og:video link turns the first media into a video pointing at it.
                media.contentType = "vid";
                media.link = video;
            }
        }
        
        return news;
    }

    public static Properties getMetaTags(Context context, String url) throws Exception {
        Properties headers = new Properties();
        // Sends a desktop browser user agent with the request.
        headers.setProperty("user-agent", "Mozilla/5.0 (Windows NT 6.0; rv:22.0) Gecko/20100101 Firefox/22.0");
        
        Log.d("Performing GET " + url);
        HttpConnection cnx = HttpClient.doRequest(context, headers, url, null);

        try {
            
            InputStream in = cnx.getInputStream();
            String contentType = cnx.getContentType();
            // A charset in the HTTP Content-Type decides the decoding directly.
            if (contentType != null && contentType.indexOf("charset=") != -1) {

                String content = HttpUtils.getContent(in, contentType);  
                return parseMetas(content);

            } else {

                String content = HttpUtils.getContent(in, null);
                Properties metas = parseMetas(content);

                String metaContentType = metas.getProperty("content-type");
                if (metaContentType != null && metaContentType.indexOf("charset=") != -1) {
                    
                    // Without a header charset, the page is decoded once to read an http-equiv
                    // Content-Type tag. If that tag declares a charset, the text is turned back
                    // into bytes as ISO-8859-1 and decoded again, which restores the original
                    // bytes when the first pass mapped one byte to one character.
                    InputStream reencodedIn = new ByteArrayInputStream(content.getBytes("iso-8859-1"));
                    String reencodedContent = HttpUtils.getContent(reencodedIn, metaContentType);
                    metas = parseMetas(reencodedContent);
                    
                }
                
                return metas;
            }
            
        } finally {
            // The connection is released on every path, including parse errors.
            cnx.disconnect();
        }
    }

    private static Properties parseMetas(String content) {
        Properties metas = new Properties();

        int l = content.length();
        // Each pass takes one span from <meta to the next >, then resumes after it.
        for (int p = 0; p < l; ) {
            int start = content.indexOf("<meta", p);
            if (start == -1) break;
            
            int end = content.indexOf(">", start + 6);
            if (end == -1) break;

            String meta = content.substring(start, end + 1);
            String key = parseMeta(meta, "http-equiv", null);
            // The key is taken from http-equiv, then name, then property, and lowercased. The
            // first tag for a key wins, and later duplicates are ignored.
            if (key == null) key = parseMeta(meta, "name", null);
            if (key == null) key = parseMeta(meta, "property", null);
            if (key != null && !metas.containsKey(key.toLowerCase())) {
                String value = parseMeta(meta, "content", null);
                if (value != null) {
                    metas.setProperty(key.toLowerCase(), Html.unescapeHtml(value));
                }
            }
            
            p = end + 1;
        }
        return metas;
    }
    
    private static String parseMeta(String meta, String key, String defValue) {
        // Single quotes become double quotes and spaces around = are removed, so property =
        // 'og:title' and property="og:title" both match key=". An empty value yields defValue.
        meta = meta.replace('\'', '"').replaceAll("\\s*=\\s*", "=");
        int start = meta.indexOf(key+"=\"");
        if (start != -1) {
            int end = meta.indexOf("\"", start + key.length() + 2);
            if (end != -1) {
                String value = meta.substring(start + key.length() + 2, end);
                if (value.length() <= 0) value = defValue; 
                defValue = value;
            }
        }
        return defValue;
    }

}
