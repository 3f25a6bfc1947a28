/*
 * Bound service that answers a remote client over an IRemoteService binder. Each call starts a
 * ServiceTask, which builds the result off the main thread and then reports it through the
 * supplied IRemoteServiceCallback, tagged with the caller's requestId. Results go back as Bundles
 * or Bitmaps; tags and articles are flattened by the toBundle helpers, which also attach a deep
 * link and a locale. Configuration comes from the "config" shared preferences and the provider
 * filter stored in Database. Thrown exceptions, and a null article or image, end in
 * onThrowException with the same requestId, so a client can match replies to requests whatever
 * order the tasks finish in.
 */
package com.solvarex.appygeekchina.gear;

import android.app.Service;
import android.content.Intent;
import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;
import android.ext.util.LocaleUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Provider;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;

import java.util.ArrayList;
import java.util.Collections;

public class RemoteService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub instance, so clients share it; each call keeps its own
        // state in the task it creates.
        return m_binder;
    }

    /**
     * Binder methods return at once; the reply arrives later through the callback, after the
     * task's work has run on a background thread.
     */
    private final IRemoteService.Stub m_binder = new IRemoteService.Stub() {

        public void getConfig(final int requestId, final String modelNumber, final int contentWidth, final int contentHeight, final IRemoteServiceCallback callback) {
            new ServiceTask<Bundle>() {
                @Override
                protected Bundle getResult() throws Exception {
                    Bundle config = new Bundle();
                    // Numeric ids are turned into text by concatenating an empty string, so every
                    // value in the config Bundle is a String.
                    config.putString("PackageId", API.getPackageId() + "");
                    config.putString("RegionId", API.getRegionId() + "");
                    // getPreference gives null for any key missing from the config preferences,
                    // and that null is stored in the Bundle as it is.
                    config.putString("NewsService", getPreference("NewsService"));
                    config.putString("ImageService", getPreference("ImageService"));
                    config.putString("Filter", getFilter());
                    // The interstitial keys embed the client's content size, so each screen size
                    // has its own image and click url while the display rate is shared. For
                    // example, 360 by 480 reads GearInterstitialImageUrl360x480.
                    config.putString("InterstitialImageUrl", getPreference("GearInterstitialImageUrl" + contentWidth + "x" + contentHeight));
                    config.putString("InterstitialClickUrl", getPreference("GearInterstitialClickUrl" + contentWidth + "x" + contentHeight));
                    config.putString("InterstitialDisplayRate", getPreference("GearInterstitialDisplayRate"));
                    return config;
                }

                @Override
                protected void onResult(Bundle config) throws Exception {
                    callback.onConfigReceived(requestId, config);
                }

                @Override
                protected void onError(Exception e) throws Exception {
                    // Only the message text reaches the client, and it is null for an exception
                    // created without one.
                    callback.onThrowException(requestId, e.getMessage());
                }
            }.execute();
        }

        public void getHome(final int requestId, final IRemoteServiceCallback callback) {
            new ServiceTask<ArrayList<Tag>>() {
                @Override
                protected ArrayList<Tag> getResult() throws Exception {
                    // Favorites are sorted by name. Then each fake favorite that is neither
                    // aggregate nor sorted is inserted at pos, which advances after each insert,
                    // so those tags lead the list in their load order. For example, favorites B, A
                    // and fake X, Y give X, Y, A, B.
                    int pos = 0;
                    ArrayList<Tag> sections = Database.loadFavorites(RemoteService.this);
                    Collections.sort(sections, Tag.ORDER_BY_NAME);
                    for (Tag tag : Database.loadFakeFavorites(RemoteService.this)) {
                        if (!tag.isAggregate() && !tag.isSorted()) sections.add(pos++, tag);
                    }
                    return sections;
                }

                @Override
                protected void onResult(ArrayList<Tag> sections) throws Exception {
                    callback.onHomeReceived(requestId, toBundleList(sections));
                }

                @Override
                protected void onError(Exception e) throws Exception {
                    callback.onThrowException(requestId, e.getMessage());
                }
            }.execute();
        }

        public void getFlow(final int requestId, final int sectionId, final String sectionName, final int nbNews, final IRemoteServiceCallback callback) {
            // A sectionId of 0 selects a fixed tag id instead of mapping through
            // API.getClientTagId. The Tag is built on the binder thread before the task starts and
            // is reused to label every article in the reply.
            final Tag section = Tag.makeTag(RemoteService.this, (sectionId != 0) ? API.getClientTagId(sectionId) : -1005, sectionName, 0, null);
            new ServiceTask<ArrayList<News>>() {
                @Override
                protected ArrayList<News> getResult() throws Exception {
                    ArrayList<News> flow = API.getFlow(RemoteService.this, section, 1 /* most-recent */, 0 /* last-id */, nbNews, false, "gear");
                    return flow;
                }

                @Override
                protected void onResult(ArrayList<News> flow) throws Exception {
                    callback.onFlowReceived(requestId, toBundleList(section, flow));
                }

                @Override
                protected void onError(Exception e) throws Exception {
                    callback.onThrowException(requestId, e.getMessage());
                }
            }.execute();
        }

        public void getNews(final int requestId, final int sectionId, final String sectionName, final int newsId, final IRemoteServiceCallback callback) {
            // Same sectionId rule as getFlow, but with a different fallback id. The section is
            // also passed to toBundle, so the article's link and locale are derived from it.
            final Tag section = Tag.makeTag(RemoteService.this, (sectionId != 0) ? API.getClientTagId(sectionId) : -1000, sectionName, 0, null);
            new ServiceTask<News>() {
                @Override
                protected News getResult() throws Exception {
                    News news = API.getNews(RemoteService.this, section, newsId, "gear");
                    return news;
                }

                @Override
                protected void onResult(News news) throws Exception {
                    // API.getNews can yield null without throwing; the client gets that case as an
                    // error rather than an empty reply.
                    if (news != null) callback.onNewsReceived(requestId, toBundle(section, news));
                    else callback.onThrowException(requestId, "Article not found");
                }

                @Override
                protected void onError(Exception e) throws Exception {
                    callback.onThrowException(requestId, e.getMessage());
                }
            }.execute();
        }

        public void getProviderIcon(final int requestId, final int provId, final int size, final IRemoteServiceCallback callback) {
            new ServiceTask<Bitmap>() {
                @Override
                protected Bitmap getResult() throws Exception {
                    return API.getProviderIcon(RemoteService.this, provId, size);
                }

                @Override
                protected void onResult(Bitmap bmp) throws Exception {
                    // A null bitmap from API.getProviderIcon is reported as an error instead of
                    // being sent.
                    if (bmp != null) callback.onProviderIconReceived(requestId, bmp);
                    else callback.onThrowException(requestId, "Could not decode image");
                }

                @Override
                protected void onError(Exception e) throws Exception {
                    callback.onThrowException(requestId, e.getMessage());
                }
            }.execute();
        }

        public void getImage(final int requestId, final String url, final int width, final int height, final IRemoteServiceCallback callback) {
            new ServiceTask<Bitmap>() {
                @Override
                protected Bitmap getResult() throws Exception {
                    // When both dimensions are -1, the image is decoded at its own size straight
                    // from the url. Otherwise API.getImage is used, with 10 as the last argument
                    // when both dimensions are given and 9 when only one of them is -1.
                    if (width == -1 && height == -1) {
                        return (new BitmapFactory.HttpDecoder()).decodeUrl(RemoteService.this, url);
                    }
                    return API.getImage(RemoteService.this, url, width, height, (width != -1 && height != -1) ? 10 : 9);
                }

                @Override
                protected void onResult(Bitmap bmp) throws Exception {
                    if (bmp != null) callback.onImageReceived(requestId, bmp);
                    else callback.onThrowException(requestId, "Could not decode image");
                }

                @Override
                protected void onError(Exception e) throws Exception {
                    callback.onThrowException(requestId, e.getMessage());
                }
            }.execute();
        }
    };

    /**
     * Reads the "config" shared preferences on every call, returning the default null for a
     * missing key.
     */
    private String getPreference(String key) {
        return Preferences.getSharedPreferences(RemoteService.this, "config").getString(key, null);
    }

    /**
     * Joins the ids of providers whose filter flag is set, comma-separated with no trailing comma.
     * For example, flagged ids 3 and 7 give "3,7", and no flagged provider gives an empty string.
     */
    private String getFilter() {
        StringBuffer buf = new StringBuffer();
        for (Provider prov : Database.loadFilter(RemoteService.this)) {
            if (prov.filter) {
                if (buf.length() > 0) buf.append(',');
                buf.append(prov.id);
            }
        }
        return buf.toString();
    }


    private String getUri(Tag tag, News news) {
        return DeepLinkActivity.getLink(RemoteService.this, tag, news, "gear");
    }

    private String getLocale(Tag tag, News news) {
        return LocaleUtils.toString(API.getLocale(tag, news));
    }

    /**
     * Outgoing tag ids go through API.getTagId, while incoming section ids go through
     * API.getClientTagId instead.
     */
    private Bundle toBundle(Tag tag) {
        Bundle b = new Bundle();
        b.putInt("id", API.getTagId(tag.id));
        b.putString("name", tag.name);
        return b;
    }

    private ArrayList<Bundle> toBundleList(ArrayList<Tag> tags) {
        ArrayList<Bundle> results = new ArrayList<Bundle>();
        for (Tag tag : tags) results.add(toBundle(tag));
        return results;
    }

    private Bundle toBundle(Tag tag, News news) {
        Bundle b = new Bundle();
        b.putInt("id", news.id);
        b.putInt("type", news.type);
        b.putInt("provId", news.provId);
        b.putString("provName", news.provName);
        b.putString("provIcon", news.provIcon);
        b.putString("title", news.title);
        b.putLong("pubDate", news.pubDate);
        b.putString("desc", news.desc);
        if (news.copyright != null) b.putString("copyright", news.copyright);
        if (news.medias.size() > 0) b.putString("imageUrl", news.medias.get(0).url);
        b.putString("link", getUri(tag, news));
        b.putString("locale", getLocale(tag, news));
        return b;
    }

    private ArrayList<Bundle> toBundleList(Tag tag, ArrayList<News> flow) {
        ArrayList<Bundle> results = new ArrayList<Bundle>();
        for (News news : flow) results.add(toBundle(tag, news));
        return results;
    }

    /**
     * Runs getResult on the AsyncTask background thread and returns either its value or the
     * exception it threw, as a plain Object; onPostExecute tells the two apart on the main thread.
     * A result that is itself an Exception would also be routed to onError.
     */
    private static abstract class ServiceTask<T> extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... unused) {
            Object result = null;
            try {
                result = getResult();
            } catch (Exception e) {
                result = e;  // returns exception as result
                Log.e(e);
            }
            return result;
        }

        protected abstract T getResult() throws Exception;

        protected abstract void onResult(T result) throws Exception;

        protected abstract void onError(Exception e) throws Exception;

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            // Exceptions thrown by onResult or onError, such as a failed call to a client
            // callback, are only logged, and no second reply is attempted.
            try {
                if (result instanceof Exception) {
                    onError((Exception) result);
                } else {
                    onResult((T) result);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
}
