/*
 * Holds the friend providers shown to the user and drives the send-friends and invite flows over
 * them. sendFriends walks a chain. When no app account is signed in, createAccount signs one in
 * through ConnectionManager. connectAccount then links the provider, updateAccount records the
 * provider user id, and getFriends fetches the list that sendContacts uploads. Each step reports
 * failures and cancels to the caller's listener, and only the final upload calls onSuccess. The
 * invite methods look up the provider by identifier, check support, and forward to it while
 * recording stats.
 */
package com.solvarex.appygeekchina.friends;

import android.ext.app.Activity;
import android.ext.os.LoaderTask;
import android.ext.os.SimpleAsyncTask;
import android.ext.util.Log;
import android.os.Build;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.accounts.ConnectionManager;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;
import java.util.Locale;

public class FriendsManager {
	private final ArrayList<FriendsProvider> m_friendsProviders; // Friends providers, in display order
	private final Activity m_activity;

	public FriendsManager(Activity activity) {
		m_friendsProviders = new ArrayList<>();
		m_activity = activity;
		// This is an exact match with zh_CN only. Under that locale Weibo is listed first,
		// otherwise after Google+, so it appears once either way.
		boolean hasChineseLocale = (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE));
		if (hasChineseLocale) m_friendsProviders.add(new WeiboFriendsProvider(activity));
		m_friendsProviders.add(new FacebookFriendsProvider(activity));
		m_friendsProviders.add(new TwitterFriendsProvider(activity));
		m_friendsProviders.add(new GooglePlusFriendsProvider(activity));
		if (!hasChineseLocale) m_friendsProviders.add(new WeiboFriendsProvider(activity));
		// Below API M, Gmail is added ahead of Contacts. Both use identifier MR, so lookups by
		// that identifier find Gmail there; from M on, only Contacts is present.
		if (Config.API_LEVEL < Build.VERSION_CODES.M) m_friendsProviders.add(new GmailFriendsProvider(activity));
		m_friendsProviders.add(new ContactsFriendsProvider(activity));
	}

	public ArrayList<FriendsProvider> getFriendsProviders() {
		return m_friendsProviders;
	}

	/**
	 * Linear search returning the first provider whose identifier matches; an unknown identifier
	 * throws IllegalArgumentException synchronously to the caller rather than reaching any
	 * listener.
	 */
	public FriendsProvider getFriendsProvider(String identifier) {
		for (FriendsProvider friendsProvider : m_friendsProviders) {
			String friendsProviderIdentifier = friendsProvider.getIdentifier();
			if (friendsProviderIdentifier.equals(identifier))
				return friendsProvider;
		}
		throw new IllegalArgumentException("Unknown friends provider " + identifier);
	}

	public interface SendFriendsListener {
		public void onSuccess();
		public void onFailure(Throwable error);
		public void onCancel();
	}

	public void sendFriends(String identifier, final SendFriendsListener listener) {
		final FriendsProvider friendsProvider = getFriendsProvider(identifier);
		if (!friendsProvider.isAvailable())
			listener.onFailure(new Exception(identifier + " friends provider is not available"));
		else
			sendFriends(friendsProvider, listener);
	}

	public void sendFriends(final FriendsProvider friendsProvider, final SendFriendsListener listener) {
		// Providers already marked connected fetch with silent true; a freshly linked provider
		// fetches with silent false right after its interactive connect.
		if (!AccountManager.isConnected(m_activity)) {
			createAccount(friendsProvider, listener);
		} else if (!friendsProvider.isConnected()) {
			connectAccount(friendsProvider, listener);
		} else {
			boolean silent = true;
			getFriends(friendsProvider, silent, listener);
		}
	}

	private void createAccount(final FriendsProvider friendsProvider, final SendFriendsListener listener) {
		// Requires the activity to be a BaseActivity; otherwise the cast throws.
		BaseActivity baseActivity = (BaseActivity) m_activity;
		ConnectionManager connectionManager = new ConnectionManager(baseActivity, new ConnectionManager.Listener() {
			@Override
			public void onConnect(Account account, boolean connected) {
				connectAccount(friendsProvider, listener);
			}

			@Override
			public void onUpdate(boolean connected) { }

			@Override
			public void onDisconnect() { }

			@Override
			public void onError(Throwable error) {
				listener.onFailure(error);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
		String providerId = friendsProvider.getIdentifier();
		// create true asks ConnectionManager to sign in using this provider's identifier; only
		// onConnect continues the chain, while onUpdate and onDisconnect do nothing.
		boolean create = true;
		connectionManager.connect(providerId, create);
	}

	private void connectAccount(final FriendsProvider friendsProvider, final SendFriendsListener listener) {
		friendsProvider.connect(new FriendsProvider.ConnectListener() {
			@Override
			public void onSuccess(String userId) {
				String providerId = friendsProvider.getIdentifier();
				// Runs in the background without feedback, so a failed account update does not
				// stop the friends fetch.
				updateAccount(userId, providerId);
				boolean silent = false;
				getFriends(friendsProvider, silent, listener);
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
			
			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	private void getFriends(final FriendsProvider friendsProvider, boolean silent, final SendFriendsListener listener) {
		friendsProvider.getFriends(silent, new FriendsProvider.FriendsListener() {
			@Override
			public void onSuccess(ArrayList<Friend> friends) {
				// The connected flag is stored before the upload, so it stays set even if
				// sendContacts later fails; the stats event is likewise recorded when the upload
				// starts, not when it ends.
				friendsProvider.setConnected(true);
				sendContacts(friendsProvider.getIdentifier(), friends, listener);
				Stats.onSendFriends(friendsProvider.getName());
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
			
			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	private void updateAccount(final String userId, final String providerId) {
		// Providers that return a null user id, such as the email-based ones, skip the server
		// update.
		if (userId != null) {
			new SimpleAsyncTask() {
				protected void doInBackground() throws Exception {
					API.updateAccount(m_activity, AccountManager.getAccount(m_activity), userId, providerId);
				}
			}.execute();
		}
	}

	private void sendContacts(final String providerId, final ArrayList<Friend> friends, final SendFriendsListener listener) {
		new LoaderTask<Void>(m_activity) {
			protected Void doInBackground() throws Exception {
				Log.d("Sending " + friends.size() + " " + providerId + " contacts");
				// The upload runs off the UI thread, and its result alone decides whether
				// onSuccess or onFailure is called.
				API.setContacts(m_activity, providerId, friends);
				return null;
			}

			@Override
			public void onSuccess(Void result) {
				listener.onSuccess();
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
		}.execute();
	}

	public void sendAppInvite(String identifier, String accountId, final FriendsProvider.InviteListener listener) {
		final FriendsProvider friendsProvider = getFriendsProvider(identifier);
		if (!friendsProvider.isAppInviteSupported()) {
			// listener may be null, so every callback is guarded.
			if (listener != null)
				listener.onFailure(new Exception("App invite is not supported for provider " + identifier));
		} else {
			friendsProvider.sendAppInvite(accountId, new FriendsProvider.InviteListener() {
				@Override
				public void onSuccess() {
					Stats.onInviteFriends(friendsProvider.getName());
					if (listener != null)
						listener.onSuccess();
				}

				@Override
				public void onFailure(Throwable error) {
					if (listener != null)
						listener.onFailure(error);
				}

				@Override
				public void onCancel() {
					if (listener != null)
						listener.onCancel();
				}
			});
		}
	}

	public void sendInvite(String identifier, String accountId, String contactId, final FriendsProvider.InviteListener listener) {
		final FriendsProvider friendsProvider = getFriendsProvider(identifier);
		if (!friendsProvider.isInviteSupported()) {
			if (listener != null)
				listener.onFailure(new Exception("Invite is not supported for provider " + identifier));
		} else {
			friendsProvider.sendInvite(accountId, contactId, new FriendsProvider.InviteListener() {
				@Override
				public void onSuccess() {
					// All email-based providers, Gmail and Contacts among them, are counted under
					// Email rather than under their own names.
					Stats.onInviteFriends((friendsProvider instanceof EmailFriendsProvider) ? "Email" : friendsProvider.getName());
					if (listener != null)
						listener.onSuccess();
				}

				@Override
				public void onFailure(Throwable error) {
					if (listener != null)
						listener.onFailure(error);
				}

				@Override
				public void onCancel() {
					if (listener != null)
						listener.onCancel();
				}
			});
		}
	}

}
