/*
 * Supplies device address-book entries as invitable friends on Android M and later, reusing the
 * email invite flow it inherits. getFriends first asks for the contacts-read permission. Only when
 * it is granted does loadContacts read the contacts on a background LoaderTask, and
 * getFriends(ArrayList) keeps those with an email before converting each one through getFriend.
 * Results and errors both go to the caller's FriendsListener.
 */
package com.solvarex.appygeekchina.friends;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.app.Activity;
import android.ext.contacts.Contact;
import android.ext.contacts.ContactsManager;
import android.ext.content.pm.PackageUtils;
import android.ext.os.LoaderTask;
import android.ext.support.PermissionChecker;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

public class ContactsFriendsProvider extends EmailFriendsProvider {

	public ContactsFriendsProvider(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isAvailable() {
		// Runtime permission requests, which getFriends relies on, exist only from API M; below it
		// FriendsManager also registers GmailFriendsProvider under the same identifier.
		return (Config.API_LEVEL >= Build.VERSION_CODES.M);
	}

	@Override
	public String getIdentifier() {
		// Shared with GmailFriendsProvider; FriendsManager.getFriendsProvider returns the first
		// match, which is Gmail when both are registered.
		return "MR";
	}

	@Override
	public String getName() {
		return "Contacts";
	}

	@Override
	public String getLocalizedName() {
		Activity activity = getActivity();
		return activity.getString(R.string.account_invite_contacts_title);
	}

	@Override
	public Drawable getIcon() {
		Activity activity = getActivity();
		return PackageUtils.getIcon(activity,
				"com.google.android.contacts",
				R.drawable.contacts_icon);
	}

	@Override
	public void connect(final ConnectListener listener) {
		// No sign-in is needed, so it succeeds at once with a null user id, and that null makes
		// FriendsManager skip the account update.
		listener.onSuccess(null);
	}

	@Override
	public void getFriends(boolean silent, final FriendsListener listener) {
		String permission = Manifest.permission.READ_CONTACTS;
		// The silent flag is ignored here; a denied permission is reported as a SecurityException
		// naming that permission, not as a cancel.
		PermissionChecker.requestPermission(getActivity(), permission,
				new PermissionChecker.OnRequestPermissionResultListener() {
					@Override
					public void onRequestPermissionResult(String permission, int result) {
						if (result == PackageManager.PERMISSION_GRANTED)
							loadContacts(listener);
						else {
							SecurityException e = new SecurityException(
									"Missing permission " + permission);
							listener.onFailure(e);
						}
					}
				});
	}

	private void loadContacts(final FriendsListener listener) {
		Activity activity = getActivity();
		new LoaderTask<ArrayList<Friend>>(activity) {
			@Override
			protected ArrayList<Friend> doInBackground() throws Exception {
				Context context = getContext();
				ArrayList<Contact> contacts = ContactsManager.getContacts(context);
				ArrayList<Friend> friends = getFriends(contacts);
				return friends;
			}

			@Override
			public void onSuccess(ArrayList<Friend> result) {
				listener.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
		}.execute();
	}

	private ArrayList<Friend> getFriends(ArrayList<Contact> contacts) {
		ArrayList<Friend> friends = new ArrayList<>();
		for (Contact contact : contacts) {
			// Contacts without an email are dropped because invites go out by email; an empty
			// address book gives an empty list.
			if (contact.email != null) {
				Friend friend = getFriend(contact);
				friends.add(friend);
			}
		}
		return friends;
	}

	private Friend getFriend(Contact contact) {
		String uid = null;
		String firstname = contact.firstName;
		String lastname = contact.lastName;
		String email = contact.email;
		String phoneNumber = contact.phoneNumber;
		String icon = null;
		Friend friend = new Friend(uid, firstname, lastname, email, phoneNumber, icon);
		return friend;
	}

}
