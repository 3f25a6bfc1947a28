/*
 * Exposes Weibo as a friends source, building a new WeiboClient from the API app key on each call.
 * connect returns the stored user id at once when the session is still valid and logs in
 * otherwise. getFriends requires a valid session, requests friendships/friends.json and maps the
 * users array to Friend objects.
 */
package com.solvarex.appygeekchina.friends;

import android.ext.app.Activity;
import android.ext.content.pm.PackageUtils;
import android.graphics.drawable.Drawable;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.sina.weibo.WeiboClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboFriendsProvider extends FriendsProvider
{
	/**
	 * Fetched from API when the provider is created; isAvailable treats a non-empty key as
	 * available.
	 */
	private final String APP_KEY = API.getString("weibo");

	public WeiboFriendsProvider(Activity activity)
	{
		super(activity);
	}

	@Override
	public boolean isAvailable()
	{
		return !APP_KEY.equals("");
	}

	@Override
	public String getIdentifier()
	{
		return "Weibo";
	}

	@Override
	public String getName()
	{
		return "Weibo";
	}

	@Override
	public String getLocalizedName()
	{
		// Unlike the fixed name from getName, this comes from string resources and so follows the
		// device locale.
		return getActivity().getResources().getString(R.string.weibo_title);
	}

	@Override
	public Drawable getIcon()
	{
		return PackageUtils.getIcon(getActivity(), "com.sina.weibo", R.drawable.weibo_icon);
	}

	@Override
	public void connect(final ConnectListener listener)
	{
		WeiboClient weiboClient = new WeiboClient(getActivity(), APP_KEY);
		// A valid stored session skips login, and the listener is then called before connect
		// returns.
		if (weiboClient.isSessionValid())
		{
			String uid = weiboClient.getUserId();
			listener.onSuccess(uid);
		}
		else
		{
			weiboClient.login(new WeiboClient.LoginListener()
			{
				@Override
				public void onSuccess(JSONObject response)
				{
					try
					{
						// A login response without "id" is reported through onFailure rather than
						// thrown.
						String uid = response.getString("id");
						listener.onSuccess(uid);
					}
					catch (JSONException e)
					{
						listener.onFailure(e);
					}
				}

				@Override
				public void onFailure(Throwable exception)
				{
					listener.onFailure(exception);
				}

				@Override
				public void onCancel()
				{
					listener.onCancel();
				}
			});
		}
	}

	@Override
	public void getFriends(boolean silent, final FriendsListener listener)
	{
		WeiboClient weiboClient = new WeiboClient(getActivity(), APP_KEY);
		// Unlike connect, there is no login fallback: an expired session fails at once, before any
		// request is sent.
		if (!weiboClient.isSessionValid())
		{
			listener.onFailure(new Exception("Session is no more valid"));
		}
		else
		{
			weiboClient.sendRequest("friendships/friends.json", 2, new WeiboClient.WeiboRequestListener()
			{
				@Override
				public void onSuccess(JSONObject response)
				{
					try
					{
						// Parse errors are caught inside the callback and reported as failures
						// instead of propagating.
						ArrayList<Friend> friends = parseFriends(response);
						listener.onSuccess(friends);
					}
					catch (JSONException e)
					{
						listener.onFailure(e);
					}
				}

				@Override
				public void onFailure(Throwable exception)
				{
					listener.onFailure(exception);
				}
			});
		}
	}

	private ArrayList<Friend> parseFriends(JSONObject response) throws JSONException
	{
		ArrayList<Friend> friends = new ArrayList<Friend>();
		JSONArray friendsData = response.getJSONArray("users");
		for (int i = 0; i < friendsData.length(); i++)
		{
			JSONObject friendData = friendsData.getJSONObject(i);
			Friend friend = getFriend(friendData);
			friends.add(friend);
		}
		return friends;
	}

	private Friend getFriend(JSONObject friendData) throws JSONException
	{
		// All three keys are required; a single entry missing one fails the whole list through the
		// JSONException caught above.
		String id = friendData.getString("idstr");
		String name = friendData.getString("name");
		String image = friendData.getString("avatar_hd");
		return new Friend(id, name, null, null, null, image);
	}
}
