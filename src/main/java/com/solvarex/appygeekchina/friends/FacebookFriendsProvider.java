/*
 * Links the user's Facebook account, fetches their Facebook friends and sends Facebook app
 * invites, all through FbClient. connect reads the signed-in user's id from /me. getFriends
 * queries /me/friends with the user_friends permission and parses the response through
 * getFriends(JSONObject) and getFriend. The app id and app-link URL come from API once per
 * instance and gate isAvailable and isAppInviteSupported. Each call builds its own FbClient, so no
 * client state is kept between calls.
 */
package com.solvarex.appygeekchina.friends;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.pm.PackageUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.facebook.android.helpers.FbClient;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsProvider extends FriendsProvider {
	/**
	 * Read when the provider is constructed, so a later change in API's values is not seen by this
	 * instance.
	 */
	private final String APP_ID = API.getString("facebook");
	private final String APP_LINK_URL = API.getString("facebook_applink");

	public FacebookFriendsProvider(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isAvailable() {
		return !APP_ID.equals("");
	}

	@Override
	public String getIdentifier() {
		return "Facebook";
	}

	@Override
	public String getName() {
		return "Facebook";
	}

	@Override
	public Drawable getIcon() {
		Activity activity = getActivity();
		return PackageUtils.getIcon(activity,
				"com.facebook.katana",
				R.drawable.facebook_icon);
	}

	@Override
	public void connect(final ConnectListener listener) {
		FbClient facebook = new FbClient(APP_ID);
		Activity activity = getActivity();
		Bundle parameters = new Bundle();
		facebook.request(activity, "/me", parameters, "GET", null, new FbClient.RequestListener() {
			@Override
			public void onComplete(JSONObject object) {
				try {
					// A response without an id surfaces as a JSONException through onFailure, not
					// onSuccess.
					String userId = object.getString("id");
					listener.onSuccess(userId);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onError(Throwable e) {
				listener.onFailure(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	@Override
	public void getFriends(boolean silent, final FriendsListener listener) {
		FbClient facebook = new FbClient(APP_ID);
		Activity activity = getActivity();
		Bundle parameters = new Bundle();
		// Only the data array of one response is read, so at most this many friends come back per
		// call.
		String limit = "200";
		parameters.putString("limit", limit); // Maximum number of friends returned
		String fields = "id, name, picture, first_name, last_name, email, installed";
		parameters.putString("fields", fields);
		// Requires the "user_friends" permission
		facebook.request(activity, "/me/friends", parameters, "GET", new String[] {"user_friends"}, new FbClient.RequestListener() {
			@Override
			public void onComplete(JSONObject object) {
				try {
					ArrayList<Friend> friends = getFriends(object);
					listener.onSuccess(friends);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onError(Throwable e) {
				listener.onFailure(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	private ArrayList<Friend> getFriends(JSONObject object) throws JSONException {
		ArrayList<Friend> friends = new ArrayList<>();
		JSONArray data = object.getJSONArray("data");
		for (int i=0; i<data.length(); i++) {
			JSONObject friend = data.getJSONObject(i);
			Friend contact = getFriend(friend);
			friends.add(contact);
		}
		return friends;
	}

	private Friend getFriend(JSONObject friend) throws JSONException {
		// getString and getJSONObject throw when a field is missing, so one incomplete entry fails
		// the whole list through onFailure. Email and phone stay null even though email is
		// requested; the icon comes from picture.data.url.
		String uid = friend.getString("id");
		String firstname = friend.getString("first_name");
		String lastname = friend.getString("last_name");
		String email = null;
		String phoneNumber = null;
		String icon = friend.getJSONObject("picture").getJSONObject("data").getString("url");
		Friend contact = new Friend(uid, firstname, lastname, email, phoneNumber, icon);
		return contact;
	}

	@Override
	public boolean isAppInviteSupported() {
		// Both a non-empty app-link URL and FbClient's own check must pass.
		if (APP_LINK_URL.equals(""))
			return false;
		FbClient facebook = new FbClient(APP_ID);
		Activity activity = getActivity();
		return facebook.isAppInviteSupported(activity);
	}

	@Override
	public void sendAppInvite(String accountId, final InviteListener listener) {
		Activity activity = getActivity();
		// The result listener is registered before the invite dialog starts so that the result is
		// not missed. It accepts any request code, maps RESULT_OK to onSuccess and every other
		// result to onCancel, and removes itself after the first result.
		activity.addOnActivityResultListener(new Activity.OnActivityResultListener() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK)
					listener.onSuccess();
				else
					listener.onCancel();
				Activity activity = getActivity();
				activity.removeOnActivityResultListener(this);
			}
		});
		// For account id 42 the link becomes APP_LINK_URL followed by ?id=42.
		String appLinkUrl = APP_LINK_URL + "?id=" + accountId;
		FbClient facebook = new FbClient(APP_ID);
		facebook.sendAppInvite(getActivity(), appLinkUrl);
	}

}
