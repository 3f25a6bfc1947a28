/*
 * Base for providers whose invites go out by email: it turns invites on and sends each one to the
 * server through API.sendInvite on a background LoaderTask.
 */
package com.solvarex.appygeekchina.friends;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.os.LoaderTask;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;

public abstract class EmailFriendsProvider extends FriendsProvider {

	public EmailFriendsProvider(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isInviteSupported() {
		return true;
	}

	@Override
	public void sendInvite(String accountId, final String contactId, final InviteListener listener) {
		Activity activity = getActivity();
		new LoaderTask<Void>(activity) {
			@Override
			protected Void doInBackground() throws Exception {
				Context context = getContext();
				// Only contactId reaches the server call. On failure no toast appears and the
				// error passes to the listener unchanged; on success the toast is shown before the
				// listener is told.
				API.sendInvite(context, contactId);
				return null;
			}

			@Override
			public void onSuccess(Void result) {
				Activity activity = EmailFriendsProvider.this.getActivity();
				Context context = getContext();
				String text = context.getString(R.string.account_invite_email_sent);
				activity.makeToast(text);
				listener.onSuccess();
			}

			@Override
			public void onFailure(Throwable error) {
				listener.onFailure(error);
			}
		}.execute();
	}

}
