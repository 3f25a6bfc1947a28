/*
 * Fetches the signed-in user's Twitter timeline and turns each tweet into a News item for the
 * app's feeds. getFlow requires an Activity and a thread other than the UI thread. When the
 * client's token is not valid, it runs an interactive login through TwitterActivity, then asks the
 * client for the timeline and hands the JSON to parseTimeline. parseTweet builds one News per
 * tweet from its author, text, retweet count, media and link entities. parseTimeline then fetches
 * card metadata for all tweet links in one call and merges it into the matching items.
 */
package com.solvarex.appygeekchina.social;

import android.content.Context;
import android.content.Intent;
import android.ext.app.Activity;
import android.ext.text.Html;
import android.ext.util.Config;

import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.twitter.android.TwitterClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterSocialPlugin implements SocialPlugins.Impl {
	/**
	 * Field initializers run before the constructor body, so the key and secret are already read
	 * from the API configuration when the client is created below.
	 */
	private final String CONSUMER_KEY = API.getString("twitter_key");
	private final String CONSUMER_SECRET = API.getString("twitter_secret");
	
	/**
	 * Monitor shared by the thread blocked in login and the activity-result listener that wakes
	 * it.
	 */
	private final Object LOCK = new Object();
	/**
	 * One client per plugin; its token is cleared and refilled by getFlow and the login listener.
	 */
	private TwitterClient m_client;
	
	public TwitterSocialPlugin() {
		m_client = new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);
	}
	
	/**
	 * Registers a result listener, starts TwitterActivity with request code 0 and blocks until the
	 * listener signals. On RESULT_OK the token pair from the result extras is stored on the
	 * client; otherwise the client keeps whatever token the caller left, which getFlow sets to
	 * null beforehand.
	 */
	private void login(Activity activity) throws Exception {
		Activity.OnActivityResultListener listener = new Activity.OnActivityResultListener() {
			@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					String TOKEN = data.getExtras().getString("social.intent.extra.TOKEN");
					String TOKEN_SECRET = data.getExtras().getString("social.intent.extra.TOKEN_SECRET");
					m_client.setToken(TOKEN, TOKEN_SECRET);
				}
				// Notifies whatever the result code, so a canceled or failed login also releases
				// the waiting thread.
				synchronized (LOCK) {
					LOCK.notifyAll();
				}
			}
		};
		activity.addOnActivityResultListener(listener);

        Intent intent = new Intent(activity, TwitterActivity.class);
        intent.setAction("social.intent.action.DIAL");
        activity.startActivityForResult(intent, 0);

		// Block until the login activity has returned its result
		synchronized (LOCK) {
			try {
				// An interrupt ends the wait as well, and the method goes on to unregister the
				// listener.
				LOCK.wait();
			} catch (InterruptedException e) { }
		}
		
		// Removed after the wait so that later activity results no longer reach this login's
		// listener.
		activity.removeOnActivityResultListener(listener);
	}
	
    @Override
    public ArrayList<News> getFlow(Context context, int size) throws Exception {
    	// An Activity is needed because login starts TwitterActivity for a result and listens on
    	// it.
    	if (context instanceof Activity == false)
    		throw new Exception("Cannot get feed from Service");
    	Activity activity = (Activity) context;
    	
        // The call blocks inside login and performs network requests, so it is refused on the UI
        // thread.
        if (Config.isOnUiThread())
        	throw new Exception("Cannot get feed on UI thread");
        
        if (m_client.isValidToken() == false) {
        	// Clearing the token first means getToken stays null unless the login result stores a
        	// new one, which is how a cancel is detected.
        	m_client.setToken(null, null);
        	login(activity);
        	
        	if (m_client.getToken() == null)
        		throw new Exception("Login canceled");
        }
        	 
        // Asks for up to size tweets; the two null arguments are passed to the client unchanged.
        JSONArray timeline = m_client.getTimeline(size, null, null);
        
        return parseTimeline(context, timeline);
    }
    
    /**
     * Returns the key field of the first element of entities.<entity>. If the tweet has none, it
     * repeats on retweeted_status, so a retweet picks up the original tweet's media or links.
     * Returns null once no level has a non-empty array. Each level must have an entities object,
     * or getJSONObject throws.
     */
    private static String getEntity(JSONObject json, String entity, String key) throws Exception {
    	while (json != null) {
    		JSONArray jArray = json.getJSONObject("entities").optJSONArray(entity);
    		if (jArray != null && jArray.length() > 0) {
    			JSONObject jObject = jArray.getJSONObject(0);
    			return jObject.getString(key);
    		}

    		json = json.optJSONObject("retweeted_status");
    	}
    	
    	return null;
    }
    
    private static ArrayList<News> parseTimeline(Context context, JSONArray timeline) throws Exception {
    	ArrayList<News> flow = new ArrayList<News>();
    	// Links are gathered in timeline order and only for tweets that have one, so cards can be
    	// fetched in a single request.
    	ArrayList<String> urls = new ArrayList<String>();
    	
    	int count = timeline.length();
    	for (int i = 0; i < count; i++) {
    		JSONObject tweet = timeline.getJSONObject(i);
    		News news = parseTweet(context, tweet);
    		flow.add(news);
    		if (news.link != null)
    			urls.add(news.link);
    	}
    	
    	if (urls.size() > 0) {
    		ArrayList<News> cards = MetaTags.getTwitterCards(context, urls);
    		
    		// Each card is matched back to the first flow item whose link equals the card's link.
    		for (News card : cards) {
    			News news = null;
    			for (News _news : flow) {
    				if (card.link.equals(_news.link)) {
    					news = _news;
    					break;
    				}
    			}
    			
    			// For example, a card provider "Site" on a tweet by "Ann" gives the provider name
    			// "Site via Ann".
    			if (card.provName != null)
    				news.provName = card.provName + " via " + news.provName;
    			if (card.desc != null) {
    				// The card description is placed before the tweet text inside one paragraph,
    				// and newlines become line breaks because the text is used as HTML.
    				news.desc = "<p>" + card.desc + news.desc + "</p>";
    				news.desc = news.desc.replace("\n", "<br>");
    			}
    			// This runs after the description merge, so the quoted author line sits outside
    			// that paragraph. The author name moves into the description, and the card title
    			// becomes the item title.
    			if (card.title != null) {
    				news.desc = "<p><i>&quot;" + news.title + "&quot;</i></p>" + news.desc;
    				news.title = card.title;
    			}
				news.medias.addAll(card.medias);
    		}
    	}
    	
    	return flow;
    }
    
    private static News parseTweet(Context context, JSONObject tweet) throws Exception {
    	// The tweet author's display name serves as the title; the HTML-unescaped tweet text is
    	// the description.
    	String title_ = tweet.getJSONObject("user").getString("name");
    	String desc_ = Html.unescapeHtml(tweet.getString("text"));
    	
    	int rts = tweet.getInt("retweet_count");
    	// For example, 3 retweets gives " • 3 retweets"; zero gives an empty string.
    	String rts_ = rts > 0 ? " \u2022 " + rts + " retweets" : "";
    	
    	// The short media URL is cut out of the text so that only the prose remains; the image
    	// itself is kept through media_url.
    	String url = getEntity(tweet, "media", "url");
		if (url != null)
			desc_ = desc_.replace(url, "").trim();
        
        String img_src = getEntity(tweet, "media", "media_url");
        
        // The short link URL is removed the same way, while the expanded URL becomes the item link
        // that cards are fetched for.
        url = getEntity(tweet, "urls", "url");
		if (url != null)
			desc_ = desc_.replace(url, "").trim();
        
        String link_ = getEntity(tweet, "urls", "expanded_url");
    	
        News news = News.makeNews(999, title_, desc_, rts_, img_src, link_);
        
        String created_at = tweet.getString("created_at");
        // Locale.US lets the English day and month names in created_at parse whatever the device
        // locale is. pubDate is stored as epoch milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.US);
        news.pubDate = dateFormat.parse(created_at).getTime();
    	
    	return news;
    }
}
