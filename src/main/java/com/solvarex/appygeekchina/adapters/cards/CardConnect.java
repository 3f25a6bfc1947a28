/*
 * Card of type 1 that asks the user to link one friends provider, with the provider's overlay
 * image and an action text that depends on whether it is already connected. Clicking the card or
 * its action button either opens the follow-people screen directly or, when not connected, first
 * sends the friends list through FriendsManager. The delete button removes the card after
 * confirmation and stores a per-provider "connect." flag in the "account" preferences. isAllowed
 * reads that flag back.
 */
package com.solvarex.appygeekchina.adapters.cards;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.AccountActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.friends.FriendsManager;
import com.solvarex.appygeekchina.friends.FriendsProvider;

public class CardConnect extends Card
{
	private FriendsProvider m_provider;

	public CardConnect(FriendsProvider provider)
	{
		super(1);
		m_provider = provider;
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_connect;
	}

	@Override
	public void populateView(View view)
	{
		TextView titleTV = (TextView) findViewById(view, R.id.title);
		titleTV.setText(getContext().getString(R.string.card_connect_title));

		FrameLayout img1FL = (FrameLayout) findViewById(view, R.id.img);
		// The overlay is picked from the provider identifier, and an unrecognised identifier
		// throws here.
		img1FL.setForeground(getForegroundDrawable(m_provider.getIdentifier()));

		// The image gets a fixed height from the dimension only when the card root wraps its
		// content; otherwise its height is left as laid out.
		if (view.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
			img1FL.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.flow_list_image_height);

		View deleteV = findViewById(view, R.id.delete);
		setOnClickListener(deleteV);

		TextView actionTV = (TextView) findViewById(view, R.id.action);
		// The text has the provider's localized name formatted into it, for example "follow
		// people" once connected and "connect with" otherwise.
		actionTV.setText(getContext().getString(m_provider.isConnected() ? R.string.account_follow_people : R.string.account_connect_with, m_provider.getLocalizedName()));
		setOnClickListener(actionTV);
	}

	private Drawable getForegroundDrawable(String provider)
	{
		int resourceId;

		// The match is on exact, case-sensitive strings, so any other value throws
		// IllegalArgumentException and populateView fails.
		switch (provider)
		{
		case "Facebook":
			resourceId = R.drawable.facebook_overlay;
			break;

		case "Twitter":
			resourceId = R.drawable.twitter_overlay;
			break;

		case "Google":
			resourceId = R.drawable.google_overlay;
			break;

		case "Weibo":
			resourceId = R.drawable.weibo_overlay;
			break;

		default:
			throw new IllegalArgumentException("Unknown friends provider " + provider);
		}

		return getContext().getResources().getDrawable(resourceId);
	}

	@Override
	public void onItemClick(View view)
	{
		// When not connected, sendFriends opens the follow screen itself, but only after the
		// request succeeds.
		if (m_provider.isConnected())
			showFollowPeople();
		else
			sendFriends();
	}

	@Override
	public void onClick(final View view)
	{
		switch (view.getId())
		{
		case R.id.delete:
			// Nothing changes until the user confirms. The stored false flag then makes isAllowed
			// report false for this provider.
			getActivity().showConfirmationMessage(getContext().getString(R.string.ask_remove_card), new Runnable()
			{
				@Override
				public void run()
				{
					setAllowed(getContext(), m_provider.getIdentifier(), false);
					getAdapter().remove(CardConnect.this);
				}
			});
			break;

		case R.id.action:
			// The action button behaves exactly like a click on the card.
			onItemClick(view);
			break;
		}
	}

	private void sendFriends()
	{
		// The dialog is shown before the request, and each of the three callbacks dismisses it.
		final ProgressDialog progress = getActivity().makeProgress(getContext().getString(R.string.loading));
		progress.show();

		FriendsManager manager = new FriendsManager(getActivity());
		manager.sendFriends(m_provider, new FriendsManager.SendFriendsListener()
		{
			@Override
			public void onSuccess()
			{
				// Only a successful send removes the card. On failure or cancel it stays, so the
				// user can try again.
				showFollowPeople();
				getAdapter().remove(CardConnect.this);
				progress.dismiss();
			}

			@Override
			public void onFailure(Throwable exception)
			{
				// The failure is logged and a toast is shown. The card is left in place.
				Log.e(exception);
				getActivity().makeToast(getContext().getString(R.string.account_invite_error));
				progress.dismiss();
			}

			@Override
			public void onCancel()
			{
				progress.dismiss();
			}
		});
	}

	private void showFollowPeople()
	{
		// These are the same arguments that CardSuggestedPeople passes from the friends card's
		// action button.
		getActivity().startActivity(AccountActivity.class, new Object[] { 3, 2 });
	}

	public static void setAllowed(Context context, String provider, boolean allowed)
	{
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
		editor.putBoolean("connect." + provider, allowed);
		editor.apply();
	}

	/**
	 * A provider with no stored flag is allowed, for example "Twitter" before its card was ever
	 * deleted. "MR" is always refused, whatever is stored.
	 */
	public static boolean isAllowed(Context context, String provider)
	{
		boolean allowed;

		if (provider.equals("MR"))
		{
			allowed = false;
		}
		else
		{
			SharedPreferences preferences = Preferences.getSharedPreferences(context, "account");
			allowed = preferences.getBoolean("connect." + provider, true);
		}

		return allowed;
	}
}
