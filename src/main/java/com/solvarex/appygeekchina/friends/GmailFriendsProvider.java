/*
 * Supplies Google account contacts as invitable friends on devices below API M, reusing the email
 * invite flow it inherits. getFriends asks ContactsApiClient for contacts and passes the caller's
 * silent flag on. getFriends(ArrayList) then keeps those with an email, and getFriend turns each
 * one into a Friend without uid or icon.
 */
package com.solvarex.appygeekchina.friends;

import android.ext.app.Activity;
import android.ext.contacts.Contact;
import android.ext.content.pm.PackageUtils;
import android.graphics.drawable.Drawable;

import com.google.api.contacts.ContactsApiClient;
import com.solvarex.appygeekchina.R;

import java.util.ArrayList;

public class GmailFriendsProvider extends EmailFriendsProvider {

	public GmailFriendsProvider(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isAvailable() {
		Activity activity = getActivity();
		return ContactsApiClient.isAvailable(activity);
	}

	@Override
	public String getIdentifier() {
		// Same identifier as ContactsFriendsProvider; FriendsManager only registers this class
		// below API M.
		return "MR";
	}

	@Override
	public String getName() {
		return "Gmail";
	}

	@Override
	public Drawable getIcon() {
		Activity activity = getActivity();
		return PackageUtils.getIcon(activity,
				"com.google.android.gm",
				R.drawable.gmail_icon);
	}

	@Override
	public void connect(final FriendsProvider.ConnectListener listener) {
		// There is no separate link step, and the null user id makes FriendsManager skip the
		// account update.
		listener.onSuccess(null);
	}

	@Override
	public void getFriends(boolean silent, final FriendsProvider.FriendsListener listener) {
		Activity activity = getActivity();
		ContactsApiClient client = new ContactsApiClient(activity);
		// Caps the number of contacts requested from the client at 1000.
		int maxCount = 1000;
		client.getContacts(maxCount, silent, new ContactsApiClient.ContactListener() {
			@Override
			public void onSuccess(ArrayList<Contact> contacts) {
				ArrayList<Friend> friends = getFriends(contacts);
				listener.onSuccess(friends);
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

	private ArrayList<Friend> getFriends(ArrayList<Contact> contacts) {
		ArrayList<Friend> friends = new ArrayList<>();
		for (Contact contact : contacts) {
			// Entries without an email are skipped, so fewer than maxCount friends may come back.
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
