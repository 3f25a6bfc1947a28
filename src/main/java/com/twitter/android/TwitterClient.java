/*
 * Implements an OAuth 1.0 client for the Twitter REST API that signs each request with HMAC-SHA1,
 * plus login through the Twitter app's SSO or an in-app activity. Public API methods check for a
 * token, then call http_request. That method builds the authorization header with oauth_header and
 * oauth_signature, and parses the reply as a form or as JSON when asked. Token, secret, user id
 * and username live in instance fields that loadSession and saveSession mirror into the "twitter"
 * preferences. login reloads the stored session and verifies it in an AsyncTask's background step
 * before it starts a new sign-in.
 */
package com.twitter.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpUtils;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.net.Uri;
import android.util.Base64;

import com.solvarex.appygeekchina.social.TwitterActivity;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class TwitterClient {

	public interface LoginListener {
		void onSuccess();
		void onCancel();
		void onFailure(IOException e); 
	}

	/**
	 * Static, so every instance shares one counter. It increments once per header and starts again
	 * at 0 in each new process.
	 */
	private static int NONCE = 0;

	private String CONSUMER_KEY;
	private String CONSUMER_SECRET;
	private String TOKEN;
	private String TOKEN_SECRET;
	private String USERNAME;
	private String USER_ID;

	public TwitterClient(String consumer_key, String consumer_secret) {
		CONSUMER_KEY = consumer_key;
		CONSUMER_SECRET = consumer_secret;
	}
	
	public TwitterClient(Context context, String consumer_key, String consumer_secret) {
		this(consumer_key, consumer_secret);
		loadSession(context);
	}
	
	/**
	 * Returns the Base64 MAC without line breaks so it fits in a header value. Any crypto or
	 * encoding error becomes an unchecked RuntimeException.
	 */
	private static String hmac_sha1(String key, String msg) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
			mac.init(signingKey);
		    return Base64.encodeToString(mac.doFinal(msg.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch(Exception e) { throw new RuntimeException(e); }
	}

	/**
	 * Uri.encode leaves !'()* unescaped, but OAuth percent-encoding requires them escaped, so they
	 * are replaced afterward. For example, "a(b)" becomes "a%28b%29".
	 */
	private static String encode(String s) {
		return Uri.encode(s)
				.replace("!", "%21").replace("'", "%27")
				.replace("(", "%28").replace(")", "%29")
				.replace("*", "%2A");
	}

	@SuppressWarnings("deprecation")
	private String oauth_signature(String method, String url, Properties parms) {
		StringBuffer parmbuf = new StringBuffer();
		Iterator<?> i = new TreeSet<Object>(parms.keySet()).iterator();
		while(i.hasNext()) {
			String key = (String)i.next();
			String value = parms.getProperty(key);
			if(parmbuf.length() > 0) parmbuf.append('&');
			parmbuf.append(key).append('=').append(encode(value));
		}
		String key = encode(CONSUMER_SECRET) + '&';
		if(TOKEN_SECRET != null) key += encode(TOKEN_SECRET);
		String str = method + '&' + encode(url) + '&' + encode(parmbuf.toString());
		return hmac_sha1(key, str);
	}

	/**
	 * The header text lists only the oauth_* fields, in Properties' hash order. Request parameters
	 * are merged in afterward, so they enter the signature but not the header.
	 */
	private String oauth_header(String method, String url, Properties parms) {
		Properties p = new Properties();
		p.setProperty("oauth_version", "1.0");
		p.setProperty("oauth_signature_method", "HMAC-SHA1");
		p.setProperty("oauth_consumer_key", CONSUMER_KEY);
		if(TOKEN != null) p.setProperty("oauth_token", TOKEN);
		p.setProperty("oauth_timestamp", "" + System.currentTimeMillis() / 1000);
		p.setProperty("oauth_nonce", "" + NONCE++);
		StringBuffer buf = new StringBuffer("OAuth ");
		Enumeration<?> e = p.keys();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = p.getProperty(key);
			buf.append(key).append("=\"").append(encode(value)).append("\", ");
		}
		if(parms != null) p.putAll(parms);
		String signature = oauth_signature(method, url, p);
		buf.append("oauth_signature").append("=\"").append(encode(signature)).append("\"");
		return buf.toString();
	}

	/**
	 * Splits key=value&key=value byte by byte, one char per byte, without URL-decoding. For
	 * example, "oauth_token=x&user_id=7" gives two entries. The last pair is stored at end of
	 * stream, and an empty body yields one empty key with an empty value.
	 */
	private Properties read_form(InputStream in) throws IOException {
		Properties form = new Properties();
		boolean parsingKey = true;
		String key = "";
		String value = "";
		while(true) {
			int b = in.read();
			if(b == -1) break;
			char c = (char)b;
			if(parsingKey) {
				if(c == '=') {
					parsingKey = false;
				}
				else key += c;
			}
			else {
				if(c == '&') {
					form.setProperty(key, value);
					parsingKey = true;
					key = "";
					value = "";
				}
				else value += c;
			}
		}
		form.setProperty(key, value);
		return form;
	}

	/**
	 * A body starting with "[" becomes a JSONArray and anything else a JSONObject. Any failure
	 * becomes an IOException without the original cause.
	 */
	private Object read_json_object(InputStream in, String encoding) throws IOException {
		try {
			String json = HttpUtils.getContent(in, encoding);
			if(json.startsWith("[")) return new JSONArray(json);
			return new JSONObject(json);
		} catch(Exception e) {
			throw new IOException("Invalid JSON response");
		}
	}

	private Object http_request(String method, String url, Properties parms, String structure) throws IOException {
		HttpConnection cnx;
		Object result = null;
		Properties headers = new Properties();
		// The header is signed with the parameters before they move. For GET they are then
		// appended as the query string and parms becomes null, so doPost gets no form body.
		headers.setProperty("authorization", oauth_header(method, url, parms));
		if(method.equals("GET") && parms != null) {
			url += "?" + HttpUtils.getForm(parms);
			parms = null;
		}
		cnx = HttpClient.doPost(null, headers, url, parms);
		// With structure null the reply is never read and null is returned. Otherwise the body is
		// parsed per structure and the connection is closed in finally.
		if(structure == null) cnx.disconnect();
		else try {
			InputStream in = cnx.getInputStream();
			if(structure.equals("application/x-www-form-urlencoded")) result = read_form(in);
			else if(structure.equals("application/json")) result = read_json_object(in, cnx.getContentType());
			else throw new IOException("Unknown content-type: " + structure);
		} finally { cnx.disconnect(); }
		return result;
	}

	@SuppressWarnings("deprecation")
	public void authorize(String username, String password) throws IOException {
		// Clearing the token first means the exchange is signed with the consumer secret alone and
		// carries no oauth_token. Reply fields that are missing leave the matching field null.
		TOKEN = TOKEN_SECRET = USER_ID = null;
		Properties form = new Properties();
		form.setProperty("x_auth_mode", "client_auth");
		form.setProperty("x_auth_username", username);
		form.setProperty("x_auth_password", password);
		Properties result = (Properties)http_request("POST", "https://api.twitter.com/oauth/access_token", form, "application/x-www-form-urlencoded");
		TOKEN = result.getProperty("oauth_token");
		TOKEN_SECRET = result.getProperty("oauth_token_secret");
		USER_ID = result.getProperty("user_id");
	}

	public void login(final Activity activity, final LoginListener listener) {
		loadSession(activity);
		// isValidToken does network I/O, so it runs in doInBackground. Its result comes back
		// through publishProgress to onProgressUpdate, which reports success or starts a fresh
		// login.
		new AsyncTask<Boolean>(activity) {
			@Override
			protected void doInBackground() throws Exception {
				publishProgress(isValidToken());
			}
			@Override
			protected void onProgressUpdate(Boolean valid) {
				if(valid) listener.onSuccess();
				else doLogin(activity, listener);
			}
		}.execute();
	}

	public void logout(Context context) {
		// Reloads first so the stored username survives. Only token, secret and id are cleared
		// before saving.
		loadSession(context);
		TOKEN = TOKEN_SECRET = USER_ID = null;
		saveSession(context);
	}

	private void doLogin(Activity activity, LoginListener listener) {
		if(Activity.isInstalled(activity, "com.twitter.android")) doSSOLogin(activity, listener);
		else doOAuthLogin(activity, listener);
	}

	private void doOAuthLogin(final Activity activity, final LoginListener listener) {
		// Handles only OK, CANCELED and -2. Any other code calls no listener method, yet the hook
		// is removed after the first result either way.
		activity.addOnActivityResultListener(new Activity.OnActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				switch(resultCode) {
				case Activity.RESULT_OK:
					USERNAME = data.getExtras().getString("social.intent.extra.USERNAME");
					TOKEN = data.getExtras().getString("social.intent.extra.TOKEN");
					TOKEN_SECRET = data.getExtras().getString("social.intent.extra.TOKEN_SECRET");
					USER_ID = data.getExtras().getString("social.intent.extra.USER_ID");
					saveSession(activity);
					listener.onSuccess();
					break;
				case Activity.RESULT_CANCELED:
					listener.onCancel();
					break;
				case -2:
					listener.onFailure(new IOException("Login failed"));
					break;
				}
				activity.removeOnActivityResultListener(this);
			}
		});
		Intent intent = new Intent(activity, TwitterActivity.class);
		intent.setAction("social.intent.action.DIAL");
		activity.startActivityForResult(intent, 0);
	}

	private void doSSOLogin(final Activity activity, final LoginListener listener) {
		TwitterAuthConfig authConfig = new TwitterAuthConfig(CONSUMER_KEY, CONSUMER_SECRET);
		Fabric.with(activity, new Twitter(authConfig));
		// A result with the auth client's request code is forwarded only when OK, and anything
		// else for it reports failure. The hook is removed after its first result of any request
		// code.
		activity.addOnActivityResultListener(new Activity.OnActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				TwitterAuthClient client = new TwitterAuthClient();
				if(requestCode == client.getRequestCode()) {
					if(resultCode == Activity.RESULT_OK) {
						client.onActivityResult(requestCode, resultCode, data);
					}
					else listener.onFailure(new IOException("Login failed or canceled"));
				}
				activity.removeOnActivityResultListener(this);				
			}
		});
		Twitter.logIn(activity, new Callback<TwitterSession>() {
			@Override
			public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
				USERNAME = result.data.getUserName();
				TOKEN = result.data.getAuthToken().token;
				TOKEN_SECRET = result.data.getAuthToken().secret;
				USER_ID = Long.toString(result.data.getUserId());
				saveSession(activity);
				listener.onSuccess();
			}
			@Override
			public void failure(TwitterException exception) {
				listener.onFailure(new IOException(exception.getMessage()));
			}
		});
	}

	public void setToken(String token, String token_secret) { TOKEN = token; TOKEN_SECRET = token_secret; }
	public String[] getToken() { return (TOKEN != null) && (TOKEN_SECRET != null) ? new String[] { TOKEN, TOKEN_SECRET } : null; }
	private void ensureToken() throws IOException { if((TOKEN == null) || (TOKEN_SECRET == null)) throw new IOException("Missing token"); }

	public boolean isValidToken() {
		boolean valid = false;
		// True only when both token parts exist and verify_credentials completes without an
		// IOException. The reply body is not read.
		if((TOKEN != null) && (TOKEN_SECRET != null)) {
			try {
				http_request("GET", "https://api.twitter.com/1.1/account/verify_credentials.json", null, null);
				valid = true;
			} catch(IOException e) {};
		}
		return valid;
	}

	public String getUserId() { return USER_ID; }

	public void setStatus(String message) throws IOException {
		ensureToken();
		// The 140 limit counts UTF-16 code units, and the reply is not read.
		if(message.length() > 140) throw new IOException("Message is too long");
		Properties form = new Properties();
		form.setProperty("status", message);
		http_request("POST", "https://api.twitter.com/1.1/statuses/update.json", form, null);
	}

	public JSONObject getProfile() throws IOException {
		ensureToken();
		JSONObject profile = (JSONObject)http_request("GET", "https://api.twitter.com/1.1/account/verify_credentials.json", null, "application/json");
		// Adds the stored username as "email" only if it contains "@". A null username throws
		// inside the try and is swallowed, leaving the profile unchanged.
		try { if(USERNAME.contains("@")) profile.put("email", USERNAME); } catch(Exception e) {};
		return profile;
	}

	public JSONObject getFriends(int user_count) throws IOException {
		ensureToken();
		Properties form = new Properties();
		form.setProperty("count", "" + user_count);
		return (JSONObject)http_request("GET", "https://api.twitter.com/1.1/friends/list.json", form, "application/json");
	}

	public JSONObject getUser(String user_id) throws IOException {
		ensureToken();
		Properties form = new Properties();
		form.setProperty("user_id", user_id);
		JSONArray array = (JSONArray)http_request("GET", "https://api.twitter.com/1.1/users/lookup.json", form, "application/json");
		JSONObject object = null;
		try {
			// users/lookup replies with an array; this returns its first element, or null when it
			// is empty.
			if(array.length() > 0) object = (JSONObject)array.get(0);
		}
		catch(JSONException e) {}
		return object;
	}

	public static String getOriginalProfileImageUrl(String profile_image_url) {
		// Replaces each "_normal." with "."; e.g. "pic_normal.png" becomes "pic.png".
		return profile_image_url.replace("_normal.", ".");
	}

	@SuppressWarnings("deprecation")
	private void saveSession(Context context) {
		SharedPreferences.Editor prefs = Preferences.getSharedPreferences(context, "twitter").edit();
		prefs.putString("username", USERNAME);
		prefs.putString("token", TOKEN);
		prefs.putString("token_secret", TOKEN_SECRET);
		prefs.putString("id", USER_ID);
		prefs.apply();
	}

	private void loadSession(Context context) {
		SharedPreferences prefs = Preferences.getSharedPreferences(context, "twitter");
		USERNAME = prefs.getString("username", null);
		TOKEN = prefs.getString("token", null);
		TOKEN_SECRET = prefs.getString("token_secret", null);
		USER_ID = prefs.getString("id", null);
	}

}
