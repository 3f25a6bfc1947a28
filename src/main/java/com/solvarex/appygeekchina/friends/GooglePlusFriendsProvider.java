/*
 * Exposes Google+ as a friends source: connect resolves the signed-in person's id, getFriends
 * lists visible people as Friend objects, and sendAppInvite launches an app invite carrying a
 * profile deep link. connect and getFriends each build a fresh PlusClient into the shared
 * m_plusClient field and call connect(). Every outcome callback then releases that client before
 * notifying the caller, so a client lives only for the duration of one request.
 */
package com.solvarex.appygeekchina.friends;

import android.content.Intent;
import android.ext.app.Activity;
import android.ext.content.pm.PackageUtils;
import android.graphics.drawable.Drawable;

import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.plus.PlusClient;
import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

public class GooglePlusFriendsProvider extends FriendsProvider
{
	/**
	 * Client of the request in progress; set by connect and getFriends, cleared by release.
	 */
	private PlusClient m_plusClient;

	public GooglePlusFriendsProvider(Activity activity)
	{
		super(activity);
	}

	@Override
	public boolean isAvailable()
	{
		return PlusClient.isAvailable(getActivity());
	}

	@Override
	public String getIdentifier()
	{
		return "Google";
	}

	@Override
	public String getName()
	{
		return "Google+";
	}

	@Override
	public Drawable getIcon()
	{
		return PackageUtils.getIcon(getActivity(), "com.google.android.apps.plus", R.drawable.googleplus_icon);
	}

	@Override
	public void connect(final ConnectListener listener)
	{
		m_plusClient = new PlusClient(getActivity(), new PlusClient.ConnectionListener()
		{
			@Override
			public void onConnectionSuccess()
			{
				// The id must be read before release(), which disconnects and nulls m_plusClient;
				// reading it afterwards would dereference null.
				String userId = m_plusClient.getCurrentPerson().getId();
				// Releasing before notifying means a listener that immediately starts another
				// request gets its own new client, which a later release here would otherwise
				// disconnect.
				release();
				listener.onSuccess(userId);
			}

			@Override
			public void onConnectionFailed(Exception e)
			{
				release();
				listener.onFailure(e);
			}

			@Override
			public void onConnectionCanceled()
			{
				release();
				listener.onCancel();
			}
		});

		m_plusClient.connect();
	}

	private void release()
	{
		// The null check lets release run safely more than once, for example after an earlier
		// callback already cleared the field.
		if (m_plusClient != null)
		{
			m_plusClient.disconnect();
			m_plusClient = null;
		}
	}

	@Override
	public void getFriends(boolean silent, final FriendsListener listener)
	{
		m_plusClient = new PlusClient(getActivity(), new PlusClient.ConnectionListener()
		{
			@Override
			public void onConnectionSuccess()
			{
				// Visible people are requested only after the connection succeeds; the connection
				// callbacks and both people callbacks each end with release.
				m_plusClient.getVisiblePeople(new PlusClient.PeopleListener()
				{
					@Override
					public void onSuccess(PersonBuffer personBuffer)
					{
						// The buffer is converted while the client is still connected, since
						// release disconnects it right after.
						ArrayList<Friend> friends = getFriends(personBuffer);
						release();
						listener.onSuccess(friends);
					}

					@Override
					public void onFailure(Exception e)
					{
						release();
						listener.onFailure(e);
					}
				});
			}

			@Override
			public void onConnectionFailed(Exception e)
			{
				release();
				listener.onFailure(e);
			}

			@Override
			public void onConnectionCanceled()
			{
				release();
				listener.onCancel();
			}
		});

		m_plusClient.connect();
	}

	/**
	 * Copies entries at indexes 0 to count-1 in order; an empty buffer yields an empty list.
	 */
	private ArrayList<Friend> getFriends(PersonBuffer personBuffer)
	{
		ArrayList<Friend> friends = new ArrayList<Friend>();

		int count = personBuffer.getCount();
		for (int i = 0; i < count; i++)
		{
			Friend friend = getFriend(personBuffer.get(i));
			friends.add(friend);
		}

		return friends;
	}

	private Friend getFriend(Person person)
	{
		String id = person.getId();
		String name = person.getDisplayName();
		String image = person.getImage().getUrl();
		// Only id, display name and image URL are filled; the three middle fields stay null.
		return new Friend(id, name, null, null, null, image);
	}

	@Override
	public boolean isAppInviteSupported()
	{
		return true;
	}

	@Override
	public void sendAppInvite(final String accountId, final InviteListener listener)
	{
		// Registered before the invite is sent so the result reaches it; it removes itself after
		// the first result, so each invite produces one callback.
		getActivity().addOnActivityResultListener(new Activity.OnActivityResultListener()
		{
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				// Any code other than RESULT_OK is reported as a cancel, never as a failure.
				if (resultCode == Activity.RESULT_OK)
					listener.onSuccess();
				else
					listener.onCancel();

				getActivity().removeOnActivityResultListener(this);
			}
		});

		String appName = getActivity().getString(R.string.app_name);
		String title = getActivity().getString(R.string.account_invite_google_title, appName);
		String message = getActivity().getString(R.string.account_invite_google_message, appName);
		String deepLink = getActivity().getString(R.string.app_scheme) + "://profile?id=" + accountId;

		PlusClient.sendAppInvite(getActivity(), title, message, deepLink);
	}
}
