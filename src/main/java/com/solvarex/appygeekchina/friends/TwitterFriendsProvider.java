/*
 * Exposes Twitter as a friends source over one TwitterClient built in the constructor from keys
 * fetched through API. connect logs in and reports the user id. getFriends checks the stored token
 * on a background LoaderTask, requests friends and maps the JSON users array to Friend objects.
 * sendInvite chains four asynchronous steps: login, a background lookup of the contact's screen
 * name, creation of an invite URL, then a background fill of the message template. After that,
 * TwitterActivity is started to post the message and its result is mapped to the InviteListener;
 * each step's failure callback forwards to listener.onFailure.
 */
package com.solvarex.appygeekchina.friends;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.pm.PackageUtils;
import android.ext.os.LoaderTask;
import android.graphics.drawable.Drawable;

import com.priletro.PrileTro;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.social.TwitterActivity;
import com.twitter.android.TwitterClient;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFriendsProvider extends FriendsProvider
{
	/**
	 * Field initialisers run before the constructor body, so both keys are already set when
	 * m_twitter is built from them.
	 */
	private final String CONSUMER_KEY = API.getString("twitter_key");
	private final String CONSUMER_SECRET = API.getString("twitter_secret");
	private TwitterClient m_twitter;

	public TwitterFriendsProvider(Activity activity)
	{
		super(activity);
		m_twitter = new TwitterClient(activity, CONSUMER_KEY, CONSUMER_SECRET);
	}

	@Override
	public boolean isAvailable()
	{
		// Available only when API returned a non-empty consumer key; the secret is not checked.
		return !CONSUMER_KEY.equals("");
	}

	@Override
	public String getIdentifier()
	{
		return "Twitter";
	}

	@Override
	public String getName()
	{
		return "Twitter";
	}

	@Override
	public Drawable getIcon()
	{
		return PackageUtils.getIcon(getActivity(), "com.twitter.android", R.drawable.twitter_icon);
	}

	@Override
	public void connect(final ConnectListener listener)
	{
		m_twitter.login(getActivity(), new TwitterClient.LoginListener()
		{
			@Override
			public void onSuccess()
			{
				String userId = m_twitter.getUserId();
				listener.onSuccess(userId);
			}

			@Override
			public void onFailure(IOException exception)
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

	@Override
	public void getFriends(boolean silent, final FriendsListener listener)
	{
		new LoaderTask<ArrayList<Friend>>(getActivity())
		{
			@Override
			protected ArrayList<Friend> doInBackground() throws Exception
			{
				// No login is attempted here; an invalid token fails the task and reaches
				// listener.onFailure as an IOException.
				if (!m_twitter.isValidToken())
					throw new IOException("Login failed");

				// 200 is passed as the count in a single call; no further requests are made for
				// more friends.
				JSONObject response = m_twitter.getFriends(200);
				return parseFriends(response);
			}

			@Override
			public void onSuccess(ArrayList<Friend> friends)
			{
				listener.onSuccess(friends);
			}

			@Override
			public void onFailure(Throwable exception)
			{
				listener.onFailure(exception);
			}
		}.execute();
	}

	private ArrayList<Friend> parseFriends(JSONObject response) throws JSONException
	{
		ArrayList<Friend> friends = new ArrayList<Friend>();
		// A missing "users" array or any malformed entry throws JSONException, failing the whole
		// task instead of skipping that entry.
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
		String id = friendData.getString("id_str");
		String name = friendData.getString("name");
		String image = friendData.getString("profile_image_url");
		if (image != null)
			image = TwitterClient.getOriginalProfileImageUrl(image);
		return new Friend(id, name, null, null, null, image);
	}

	@Override
	public boolean isInviteSupported()
	{
		return true;
	}

	@Override
	public void sendInvite(final String accountId, final String contactId, final InviteListener listener)
	{
		// Login comes first; only on success is the contact's screen name fetched, off the UI
		// thread.
		m_twitter.login(getActivity(), new TwitterClient.LoginListener()
		{
			@Override
			public void onSuccess()
			{
				new LoaderTask<String>(getActivity())
				{
					@Override
					protected String doInBackground() throws Exception
					{
						// A user object without "screen_name" throws JSONException, which fails
						// the invite through onFailure.
						return m_twitter.getUser(contactId).getString("screen_name");
					}

					@Override
					public void onSuccess(String screenName)
					{
						// The link is relative here, for example accountId "42" gives
						// "profile?id=42", unlike the scheme-prefixed link built for Google+.
						showTwitterInviteDialog("profile?id=" + accountId, screenName, listener);
					}

					@Override
					public void onFailure(Throwable exception)
					{
						listener.onFailure(exception);
					}
				}.execute();
			}

			@Override
			public void onFailure(IOException exception)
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

	private void showTwitterInviteDialog(String profileLink, final String screenName, final InviteListener listener)
	{
		// The profile link is turned into an invite URL tagged "invite" and "twitter"; the message
		// is only built once that URL exists.
		new PrileTro(getActivity()).createInviteURL(profileLink, "invite", "twitter", new PrileTro.CreateInviteListener()
		{
			@Override
			public void onSuccess(final String inviteUrl)
			{
				new LoaderTask<String>(getActivity())
				{
					@Override
					protected String doInBackground() throws Exception
					{
						// 19 is the invitation message template
						String inviteMessage = API.getTemplate(getContext(), 19, null).getProperty("Title");
						// Both placeholders are replaced wherever they occur; the screen name gets
						// an "@" prefix, so "alice" becomes "@alice".
						inviteMessage = inviteMessage.replace("[#InvitationLink#]", inviteUrl);
						return inviteMessage.replace("[#ScreenName#]", "@" + screenName);
					}

					@Override
					public void onSuccess(String inviteMessage)
					{
						Intent publishIntent = new Intent(getContext(), TwitterActivity.class);
						publishIntent.setAction(Intent.ACTION_SEND);
						publishIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
						// The result listener is added before startActivityForResult so the result
						// cannot arrive unobserved.
						TwitterFriendsProvider.this.getActivity().addOnActivityResultListener(new Activity.OnActivityResultListener()
						{
							@Override
							public void onActivityResult(int requestCode, int resultCode, Intent data)
							{
								// RESULT_OK maps to success, RESULT_CANCELED to cancel and -2 to
								// failure; any other code notifies nothing but still unregisters
								// the listener below.
								switch (resultCode)
								{
									case Activity.RESULT_OK:
										listener.onSuccess();
										break;
									case Activity.RESULT_CANCELED:
										listener.onCancel();
										break;
									case -2:
										listener.onFailure(new Exception("Invitation failed"));
										break;
									default:
										break;
								}
								TwitterFriendsProvider.this.getActivity().removeOnActivityResultListener(this);
							}
						});
						// The result listener ignores requestCode, so any result delivered while
						// it is registered is taken as this invite's.
						TwitterFriendsProvider.this.getActivity().startActivityForResult(publishIntent, 0);
					}

					@Override
					public void onFailure(Throwable exception)
					{
						listener.onFailure(exception);
					}
				}.execute();
			}

			@Override
			public void onFailure(Throwable exception)
			{
				listener.onFailure(exception);
			}
		});
	}
}
