/*
 * Signs a user in to Weibo through the SDK's single sign-on, looks up their user id, keeps the
 * session in the "weibo" preferences and sends authenticated GET requests to the API. The login
 * flow runs from login through the SSO handler into onComplete, which saves the session only once
 * the user id is known. sendRequest, logout, isSessionValid and getUserId each reload token,
 * expiry and uid from those preferences first. So the stored values, not earlier in-memory ones,
 * drive each of these calls.
 */
package com.sina.weibo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.preference.Preferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.legacy.AccountAPI;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class WeiboClient {

	public interface LoginListener {
		void onSuccess(JSONObject object);
		void onCancel();
		void onFailure(Throwable e);
	}

	public interface WeiboRequestListener {
		void onSuccess(JSONObject object);
		void onFailure(Throwable e);
	}

	private Activity m_activity;
	private Oauth2AccessToken m_accessToken = null;
	private String m_appKey = null;
	private String m_userId = null;
	
	public WeiboClient(Activity activity, String appKey) {
		m_activity = activity;
		m_appKey = appKey;
	}

	public void login(final LoginListener listener) {
		final SsoHandler sso = new SsoHandler(m_activity, new AuthInfo(m_activity, m_appKey, "http://open.weibo.com", ""));
		final Activity.OnActivityResultListener resultListener = new Activity.OnActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				sso.authorizeCallBack(requestCode, resultCode, data);
			}
		};
		// The hook has to be added before authorize starts, so the returned activity result
		// reaches authorizeCallBack. Each of the three outcomes below removes it again.
		m_activity.addOnActivityResultListener(resultListener);
		WeiboAuthListener authListener = new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				m_activity.removeOnActivityResultListener(resultListener);
				WeiboClient.this.onComplete(values, listener);
			}

			@Override
			public void onWeiboException(WeiboException e) {
				m_activity.removeOnActivityResultListener(resultListener);
				listener.onFailure(e);
			}

			@Override
			public void onCancel() {
				m_activity.removeOnActivityResultListener(resultListener);
				listener.onCancel();
			}
		};
		sso.authorize(authListener);
	}
	
	public void logout() {
		// Reloads the stored token first because LogoutAPI needs it. The remote call's result is
		// ignored (null listener), and the local keys are removed regardless.
		restoreSession();
		new LogoutAPI(m_activity, m_appKey, m_accessToken).logout(null);
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(m_activity, "weibo").edit();
		editor.remove("token");
		editor.remove("expires");
		editor.remove("uid");
		editor.apply();
		m_accessToken = null;
		m_userId = null;
	}

	/**
	 * Resolves the user in two requests through one listener. getUid answers with "uid", which
	 * triggers UsersAPI.show with the same listener. A response without "uid" has its "id" stored,
	 * the session saved and the object passed to onSuccess. Parse or missing-key errors go to
	 * onFailure.
	 */
	public void onComplete(Bundle values, final LoginListener listener) {
		m_accessToken = Oauth2AccessToken.parseAccessToken(values);

		if (m_accessToken.isSessionValid()) {
			// Get userId
			AccountAPI accountAPI = new AccountAPI(m_activity, m_appKey, m_accessToken);
			accountAPI.getUid(new RequestListener() {
				@Override
				public void onComplete(String response) {
					try {
						JSONObject object = new JSONObject(response);
						if (object.has("uid")) {
							long uid = object.getLong("uid");
							// Get user info
							UsersAPI usersAPI = new UsersAPI(m_activity, m_appKey, m_accessToken);
							usersAPI.show(uid, this);
						} else {
							m_userId = object.getString("id");
							saveSession();
							listener.onSuccess(object);
						}
					} catch (Throwable e) {
						listener.onFailure(e);
					}
				}

				@Override
				public void onWeiboException(WeiboException e) {
					listener.onFailure(e);
				}
			});
		} else {
			// When the parsed token is not valid, the bundle's "code" entry becomes the failure
			// message.
			listener.onFailure(new WeiboException(values.getString("code")));
		}
	}

	/**
	 * Example: version 2 with request "statuses/home_timeline.json" gives the path
	 * /2/statuses/home_timeline.json. The stored token, app key and uid go as GET parameters, and
	 * a reply that is not JSON reaches onFailure.
	 */
	public void sendRequest(String request, int version, final WeiboRequestListener listener) {
		restoreSession();
		WeiboParameters parameters = new WeiboParameters(m_appKey);
		parameters.put("access_token", m_accessToken.getToken());
		parameters.put("appkey", m_appKey);
		parameters.put("uid", m_userId);

		new AsyncWeiboRunner(m_activity).requestAsync("https://api.weibo.com/" + version + "/" + request, parameters, "GET", new RequestListener() {
			@Override
			public void onComplete(String response) {
				try {
					JSONObject object = new JSONObject(response);
					listener.onSuccess(object);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onWeiboException(WeiboException e) {
				listener.onFailure(e);
			}
		});
	}
	
	/**
	 * Missing keys give a token object holding a null token and expiry 0.
	 */
	private void restoreSession() {
		SharedPreferences prefs = Preferences.getSharedPreferences(m_activity, "weibo");
		String token = prefs.getString("token", null);
		long expiresTime = prefs.getLong("expires", 0);
		m_accessToken = new Oauth2AccessToken(token, null);
		m_accessToken.setExpiresTime(expiresTime);
		m_userId = prefs.getString("uid", null);
	}
	
	private void saveSession() {
		String token = m_accessToken.getToken();
		long expiresTime = m_accessToken.getExpiresTime();
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(m_activity, "weibo").edit();
		editor.putString("token", token);
		editor.putLong("expires", expiresTime);
		editor.putString("uid", m_userId);
		editor.apply();
	}
	
	public boolean isSessionValid() {
		restoreSession();
		// The null check cannot fail after restoreSession, which always builds a token object.
		// Validity rests on the SDK's own check.
		return m_accessToken != null && m_accessToken.isSessionValid();
	}
	
	public String getUserId() {
		restoreSession();
		return m_userId;
	}
	
}
