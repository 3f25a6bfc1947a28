/*
 * Routes an incoming link to the matching screen and builds or recognises such links. onCreate
 * shows a disclaimer. Its callback runs startActivityFor, which reads tag and article parameters
 * from the intent data. A background task then loads the article from the cache or the API, the
 * result goes through makeIntent and startActivity, and this screen finishes. startActivity uses
 * the open-activity count, the idle time and the source to decide whether to go through the
 * transparent splash screen and whether to clear the task.
 */
package com.solvarex.appygeekchina;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.IntentUtils;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Cache;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.widget.Disclaimer;

import java.io.Serializable;
import java.util.ArrayList;

public class DeepLinkActivity extends Activity
{   
    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] lastInstance)
    {
        setContentView(R.layout.deeplink);

        // With no data there is nothing to route, so the activity closes without showing the
        // disclaimer.
        if (getIntent().getData() == null) {
            finish();
        } else {
            Disclaimer.show(this, new Runnable() {
                @Override
                public void run() {
                    startActivityFor(getIntent().getData().toString());
                }
            });
        }
    }
    
    private void startActivityFor(String url) {
        // Missing parameters fall back to defaults: tagid -1000, an empty tag name, region 0,
        // article 0 and source "browser". The tag id is mapped through API.getClientTagId before
        // the Tag is built.
        int    tagid     = HttpUtils.getQueryParameter(url, "tagid",     -1000);
        String tagname   = HttpUtils.getQueryParameter(url, "tagname",   "");
        int    regionid  = HttpUtils.getQueryParameter(url, "regionid",  0);            
        final Tag    tag = Tag.makeTag(this, API.getClientTagId(tagid), tagname, regionid, null);
        final int    newsId   = HttpUtils.getQueryParameter(url, "articleid", 0);
        final String source   = HttpUtils.getQueryParameter(url, "source",    "browser");
        
        new AsyncTask<News>(this) {
            @Override
            protected void onPreExecute() {
                DeepLinkActivity.this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }

            @Override
            protected void doInBackground() throws Exception 
            {
                // An article id of 0 means the link targets a feed rather than an article, and
                // publishing null makes onProgressUpdate open the tag's feed. When the cache
                // misses, the API call runs here, off the main thread.
                if (newsId != 0) {
                    News news = Cache.getNews(DeepLinkActivity.this, tag, newsId);
                    if (news == null) news = API.getNews(DeepLinkActivity.this, tag, newsId, source);
                    publishProgress(news);
                } else {
                    publishProgress((News)null);
                }
            }

            @Override
            protected void onProgressUpdate(News news) 
            {            
                if (news != null) {
                    ArrayList<News> flow = new ArrayList<>(); flow.add(news);
                    Intent intent = DeepLinkActivity.makeIntent(DeepLinkActivity.this, tag, flow, 0);
                    // FLAG_ACTIVITY_NO_HISTORY tells startActivity that the launch comes from this
                    // routing screen, so that screen is left out of the open-activity count.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    DeepLinkActivity.startActivity(DeepLinkActivity.this, intent, source);
                } else {
                    Intent intent = DeepLinkActivity.makeIntent(DeepLinkActivity.this, tag, null, -1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    DeepLinkActivity.startActivity(DeepLinkActivity.this, intent, source);
                }
            }

            @Override
            protected void onPostExecute() 
            {
                // Closes the routing screen once the task completes, so it does not remain under
                // the launched screen.
                DeepLinkActivity.this.finish();
            }
        }.execute();
    }
    
    /**
     * Chooses the target from the tag and flow. Photo galleries go to GalleryActivity with the
     * whole flow, and other galleries go to VideoActivity with only the item at pos. Other tags go
     * to FlowActivity on tablets and NewsActivity otherwise, and a null flow goes to FlowActivity.
     * pos must index flow, except that -1 is accepted in the news branch. Each intent gets its own
     * URI form as data.
     */
    public static Intent makeIntent(Context context, Tag tag, ArrayList<News> flow, int pos)
    {
        Intent result;
        if (flow != null) {
            if (tag.isGallery()) {
                if (tag.isPhotos()) {
                    result = new Intent(context, GalleryActivity.class);
                    result.putExtra("arg0", tag);
                    result.putExtra("arg1", flow);                    
                    result.putExtra("arg2", pos);
                    result.setData(Uri.parse(IntentUtils.toUri(result)));
                } else {
                    result = new Intent(context, VideoActivity.class);
                    result.putExtra("arg0", tag);
                    result.putExtra("arg1", 1);
                    result.putExtra("arg2", flow.get(pos));
                    result.setData(Uri.parse(IntentUtils.toUri(result)));
                }
            } else {
                Class<?> clazz = Config.isTablet(context) ? FlowActivity.class : NewsActivity.class;
                result = new Intent(context, clazz);
                result.putExtra("arg0", tag);
                result.putExtra("arg1", tag.id == -1006 ? 2 : 1);                
                // With pos -1 the flow is not passed: the string "NULL" and an article id of 0 are
                // sent instead.
                result.putExtra("arg2", pos != -1 ? (Serializable) flow : "NULL");
                result.putExtra("arg3", pos != -1 ? flow.get(pos).id : 0);
                result.setData(Uri.parse(IntentUtils.toUri(result)));                
            }
        } else {
            result = new Intent(context, FlowActivity.class);
            result.putExtra("arg0", tag);
            result.putExtra("arg1", tag.id != -1006 ? 1 : 2);            
            result.setData(Uri.parse(IntentUtils.toUri(result)));
        }
        return result;
    }
    
    public static void startActivity(Context context, Intent intent, String source)
    {
        // FLAG_ACTIVITY_NO_HISTORY marks an intent coming from this activity; it is stripped before launching
        boolean activate = (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Example: two open activities, one of them this routing screen with the flag set, leave
        // count 1. hasRoot is then true and the target stacks on the existing task. At count 0,
        // FLAG_ACTIVITY_CLEAR_TASK is added.
        int     count    = Stats.getActivityCount();
        if (activate) count--;
        // A new session starts once the idle time reaches the session timeout. Source "minus1"
        // always forces a new session with no root.
        boolean session  = Stats.getIdleTime() >= Stats.getSessionTimeout();
        boolean hasRoot  = (count > 0);
        if (source.equals("minus1")) {
            session  = true;
            hasRoot  = false;
        }
        int flags = !hasRoot ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0;
        // A non-Activity context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required.
        if (!(context instanceof Activity)) flags |= Intent.FLAG_ACTIVITY_NEW_TASK;

        // A new session with no existing screens goes through the transparent splash, which
        // carries the real intent and the source as extras. Otherwise the session is recorded here
        // and the target opens directly.
        if (session && !hasRoot) {
            Intent splash  = new Intent(context, SplashActivity.Transparent.class);
            splash.addFlags(flags);
            splash.putExtra("intent", intent);
            splash.putExtra("source", source);
            splash.setData(intent.getData());
            context.startActivity(splash);
        } else {
            Stats.onOpenSession(context, System.currentTimeMillis(), source);  
            intent.addFlags(flags);
            intent.putExtra("source", source);
            context.startActivity(intent);
        }
    }
    
    /**
     * Accepts a URL matching either the current or the old app domain resource.
     */
    private static boolean matchHost(Context context, String url)
    {
        String app_domain = context.getString(R.string.app_domain);
        boolean match = HttpUtils.match(url, app_domain);
        if (!match) {
            String old_domain = context.getString(R.string.old_app_domain);
            match = HttpUtils.match(url, old_domain);            
        }
        
        return match;
    }
    
    private static boolean matchPath(String url)
    {
        return Uri.parse(url).getPath().startsWith("/Web/Article");
    }
    
    public static String getLink(Context context, Tag tag, News news, String source)
    {
        String host   = context.getString(R.string.app_scheme);
        String target = (news != null) ? "news" : "flow";
        return host + "://" + target + "?"
                    + "regionid=" + tag.regionId                   + "&"
                    + "articleid=" + ((news != null) ? news.id: 0)     + "&"
                    + "tagid="     + tag.id                   + "&"
                    + "tagname="   + Uri.encode(tag.name)     + "&"
                    + "source="    + source;
    }
    
    public static boolean isLink(Context context, String link)
    {
        return (link != null) && matchHost(context, link) && matchPath(link);
    }
    
    public static Uri getUri(Context context, Tag tag, News news, String source)
    {
        return Uri.parse(getLink(context, tag, news, source));
    }
    
    /**
     * Adds the source parameter only to recognised article links; any other link is returned
     * unchanged.
     */
    public static String withSource(Context context, String link, String source) {
        return DeepLinkActivity.isLink(context, link) ? HttpUtils.addQueryParameter(link, "source", source) : link;
    }
}
