/*
 * Keeps a Google Now auth code and a status flag in the "now" preferences, and fetches a new code
 * when none is stored. refreshToken checks the flag and the listener, clears stale state, then
 * authenticates and hands the code to the listener. Status becomes 1 only after the listener has
 * accepted the code.
 */
package com.google.now;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.net.HttpClient;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.util.Log;

public final class NowClient {
	
	public interface AuthenticationListener {
		void onSuccess(String token);
		void onFailure(Exception e);
	}
	
	public interface RefreshListener {
		void sendAuthCode(String authCode) throws Exception;
		/**
		 * Consulted only while status is 1, to decide whether a new auth code is needed.
		 */
		boolean isRefreshTokenValid();
	}
	
	public static void setAuthCode(Context context, String authCode) {
		SharedPreferences preferences = Preferences.getSharedPreferences(context, "now");
		preferences.edit().putString("authCode", authCode).apply();
	}
	
	public static String getAuthCode(Context context) {
		SharedPreferences preferences = Preferences.getSharedPreferences(context, "now");
		return preferences.getString("authCode", null);
	}
	
	public static void setStatus(Context context, int status) {
		SharedPreferences preferences = Preferences.getSharedPreferences(context, "now");
		preferences.edit().putInt("status", status).apply();
	}
	
	/**
	 * 0 is the default when nothing is stored; refreshToken treats 1 as "code delivered".
	 */
	public static int getStatus(Context context) {
		SharedPreferences preferences = Preferences.getSharedPreferences(context, "now");
		return preferences.getInt("status", 0);
	}
	
	public static void authenticate(final Context context, final AuthenticationListener listener) {
		String code = getAuthCode(context);
		// A stored code is reported at once on the calling thread. Otherwise onSuccess or
		// onFailure is called later from the background task.
		if (code != null) {
			listener.onSuccess(code);
		}
		else {
			new SimpleAsyncTask() {
					
				@Override protected void doInBackground() throws Exception {
					Exception error;
					try {
						// Retry after revoking an already existing token
						while (true) {
							try {
								String code = NowAuthService.getAuthCode(context, "YOUR_CLIENT_ID.apps.googleusercontent.com");
								NowClient.setAuthCode(context, code);
								
								Log.d("GoogleNow", "Authentication success");
								listener.onSuccess(code);
								return;
							}
							
							catch (NowAuthService.HaveTokenAlreadyException e) {
								// Revoking the old token over HTTP and looping lets the next
								// request return a code instead of that token.
								Log.w("GoogleNow", "Token already exists, revoking it...");
								
								HttpClient.doGet(context, null, "https://accounts.google.com/o/oauth2/revoke?token=" + e.getAccessToken());
							}
							
							catch (Exception e) {
								// Any other error, including one thrown by listener.onSuccess,
								// ends the loop and is reported below.
								error = e;
								break;
							}
						}
					}
					
					catch (Exception e) {
						// Only a failed revocation request reaches this outer handler.
						Log.e("GoogleNow", "Revocation failed", e);
						listener.onFailure(e);
						return;
					}
					
					Log.e("GoogleNow", "Authentication failed", error);
					listener.onFailure(error);
				}
			}.execute();
		}
	}
	
	public static void refreshToken(final Context context, final RefreshListener listener) {
		if (getStatus(context) == 1) {
			if (listener.isRefreshTokenValid()) {
				Log.d("GoogleNow", "Refresh token is valid");
				return;
			}
			else {
				Log.d("GoogleNow", "Refresh token is invalid");
				// Clearing the code makes authenticate request a fresh one instead of reusing the
				// stored one.
				setAuthCode(context, null);
				setStatus(context, 0);
			}
		}
		
		authenticate(context, new AuthenticationListener() {
			@Override public void onSuccess(String code) {
				try {
					listener.sendAuthCode(code);
					Log.d("GoogleNow", "Authentication code sent");
					// A failed send leaves status at 0, so the next refresh sends the stored code
					// again.
					setStatus(context, 1);
				}
				catch (Exception e) {
					Log.e("GoogleNow", "Authentication code not sent", e);
				}
			}
			
			@Override public void onFailure(Exception e) {
				
			}
		});
	}
	
}
