/*
 * Card listing suggested accounts to follow or invite: type 2 for experts and type 3 for friends.
 * initPeople fills a class-wide cache: experts are refetched when the region changes, friends when
 * the signed-in account changes, and both lists drop accounts already followed and are reshuffled.
 * The getters hand these lists to whoever builds the card, and experts are filtered by tag.
 * populateView shows as many rows as the card height fits. Each row's button either toggles
 * following for a registered account or sends an invite for a contact without an id, and the
 * invites are remembered per card.
 */
package com.solvarex.appygeekchina.adapters.cards;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.preference.Preferences;
import android.ext.support.TintManager;
import android.ext.text.StringUtils;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.widget.ImageView_;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.AccountActivity;
import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.adapters.FlowGroupAdapter;
import com.solvarex.appygeekchina.adapters.FlowMagAdapter;
import com.solvarex.appygeekchina.adapters.Utils;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.friends.FriendsManager;
import com.solvarex.appygeekchina.friends.FriendsProvider;

import java.util.ArrayList;
import java.util.Collections;

public class CardSuggestedPeople extends Card
{
	/**
	 * This one shared empty instance is returned whenever nothing is cached, so every empty result
	 * is the same object.
	 */
	private static final ArrayList<Account> NONE = new ArrayList<>();

	/**
	 * The static cache is shared by every card. m_regionId and m_account record what the cached
	 * experts and friends were fetched for.
	 */
	private static ArrayList<Account> m_experts = null;
	private static ArrayList<Account> m_friends = null;
	private static int m_regionId = -1;
	private static Account m_account = null;

	private ArrayList<Account> m_accounts = null;
	/**
	 * This list only grows on a successful invite and belongs to this card instance, so a new card
	 * starts with no invites.
	 */
	private ArrayList<Account> m_invites = new ArrayList<>();

	public CardSuggestedPeople(boolean expert, ArrayList<Account> accounts)
	{
		super(expert ? 2 : 3);
		m_accounts = accounts;
	}

	/**
	 * It is synchronized on the class, so concurrent calls rebuild and reshuffle the cache one at
	 * a time.
	 */
	public static synchronized void initPeople(Context context)
	{
		try
		{
			Account account = AccountManager.getAccount(context);

			if (m_regionId != API.getRegionId())
				m_experts = null;

			// The accounts are compared by reference, so a different Account object for the same
			// user still triggers a refetch of friends.
			if (m_account != account)
				m_friends = null;

			if (m_experts == null)
			{
				m_experts = API.getAccounts(context, 4, null, -1, 200);
				// The region is recorded only after the fetch returns. A fetch that throws leaves
				// the old region, so the next call retries.
				m_regionId = API.getRegionId();
			}

			if (m_friends == null)
			{
				// Without a signed-in account, friends stays null and getSuggestedFriends returns
				// NONE.
				if (account != null)
					m_friends = API.getAccounts(context, 2, account, -1, 200);
				else
					m_friends = null;

				m_account = account;
			}

			// The filtering and shuffling run on every call and change the cached lists in place.
			// The order therefore differs each time, and accounts followed since the last call are
			// removed for good until the next refetch.
			if (m_experts != null)
			{
				if (account != null)
					removeFollowings(m_experts, account);

				Collections.shuffle(m_experts);
			}

			if (m_friends != null)
			{
				if (account != null)
					removeFollowings(m_friends, account);

				Collections.shuffle(m_friends);
			}
		}
		catch (Exception exception)
		{
			// Any failure is logged and swallowed, and the cache keeps whatever state it had
			// reached.
			Log.e(exception);
		}
	}

	private static void removeFollowings(ArrayList<Account> accounts, Account account)
	{
		// Walking backwards keeps the indices valid after a removal: removing index 3 shifts only
		// elements that have already been visited.
		for (int i = accounts.size() - 1; i >= 0; i--)
		{
			Account other = accounts.get(i);

			// Both the accounts already followed and the user's own account are dropped.
			if (account.follow(other) || account.id.equals(other.id))
				accounts.remove(i);
		}
	}

	public static ArrayList<Account> getSuggestedExperts(Context context, Tag tag)
	{
		// Experts are filtered per tag. Friends come back unfiltered and as the cached instance
		// itself.
		return m_experts != null ? filter(context, m_experts, tag) : NONE;
	}

	public static ArrayList<Account> getSuggestedFriends()
	{
		return m_friends != null ? m_friends : NONE;
	}

	private static ArrayList<Account> filter(Context context, ArrayList<Account> accounts, Tag tag)
	{
		ArrayList<Account> list = new ArrayList<>();

		// An aggregate tag keeps accounts that match any favorite tag, which requires the context
		// to be a BaseActivity. A fake tag returns the cached list itself, not a copy. Any other
		// tag keeps accounts that match that single tag.
		if (tag.isAggregate())
		{
			ArrayList<Tag> ftags = ((BaseActivity) context).getFavorites();

			for (Account account : accounts)
			{
				if (match(account, ftags))
					list.add(account);
			}
		}
		else if (tag.isFake())
		{
			list = accounts;
		}
		else
		{
			for (Account account : accounts)
			{
				if (match(account, tag))
					list.add(account);
			}
		}

		return list;
	}

	private static boolean match(Account account, ArrayList<Tag> tags)
	{
		for (Tag tag : tags)
			if (match(account, tag))
				return true;

		return false;
	}

	private static boolean match(Account account, Tag tag)
	{
		// For example, an account with expertise {4, 9} matches tag 9 but not tag 5.
		return IntArray.indexOf(account.expertise, tag.id) != -1;
	}

	@Override
	public int getViewTypeResource()
	{
		return R.layout.flow_list_card_suggested_people;
	}

	private int getCardHeight(View view)
	{
		int height = 0;

		// Adapters of any other kind leave the height at 0, and populateView then falls back to 3
		// rows.
		if (getAdapter() instanceof FlowMagAdapter)
			height = ((FlowMagAdapter) getAdapter()).getItemHeight(view);
		else if (getAdapter() instanceof FlowGroupAdapter)
			height = ((FlowGroupAdapter) getAdapter()).getItemHeight(view);

		return height;
	}

	/**
	 * Only accounts without an id get a provider-specific invite icon, and only for "MR" and
	 * "Twitter". Registered accounts and other providers get the follow icon.
	 */
	public static int getInviteIconResourceId(Account account)
	{
		if (account.id == null)
		{
			switch (account.provider)
			{
			case "MR":
				return R.drawable.ic_btn_email_invite;

			case "Twitter":
				return R.drawable.ic_btn_twitter_invite;
			}
		}

		return R.drawable.ic_btn_add_follow;
	}

	@Override
	public void populateView(View view)
	{
		boolean experts = type == 2;

		TextView titleTV = (TextView) findViewById(view, R.id.title);
		titleTV.setText(getContext().getString(experts ? R.string.card_suggested_experts_title : R.string.card_suggested_friends_title));

		LinearLayout accountsLL = (LinearLayout) findViewById(view, R.id.people);
		accountsLL.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		boolean tablet = getAdapter().isTablet();
		boolean landscape = getAdapter().isLandscape();

		// Fit as many rows as the card height allows, or 3 when the height is unknown
		int height = getCardHeight(view);
		// For example, a height of dip(400) gives (400 − 116) / 72 = 284 / 72, which is 3 rows in
		// integer division.
		int count = height > 0 ? (height - dip(116)) / dip(72) : 3;

		int i = 0;

		for (Account account : m_accounts)
		{
			// The counter is compared before it is incremented, so exactly count rows are
			// inflated, and a count of 0 inflates none.
			if (i++ == count)
				break;

			ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.account_list_item, accountsLL, false);
			View layout = frame.getChildAt(0);
			// The row is detached from its inflated frame because a view can have only one parent.
			// Without this, addView below would throw. The frame itself is discarded.
			frame.removeView(layout);

			// This id is what onClick switches on, and the tag carries the row's account.
			layout.setId(R.id.account);
			layout.setBackgroundDrawable(ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector));
			populateView(layout, account);
			setOnClickListener(layout);
			layout.setTag(account);

			accountsLL.addView(layout);
		}

		View deleteV = findViewById(view, R.id.delete);
		setOnClickListener(deleteV);

		TextView actionV = (TextView) findViewById(view, R.id.action);
		setOnClickListener(actionV);
	}

	private void populateView(View view, final Account account)
	{
		ImageView_ imageBTN = (ImageView_) findViewById(view, R.id.icon);
		Utils.setImageBitmap(imageBTN, account);

		TextView nameTV = (TextView) findViewById(view, R.id.name);
		nameTV.setText(account.name());
		// Registered accounts, which have an id, use the primary text colour. Invite-only contacts
		// use the secondary colour.
		nameTV.setTextColor(ResourcesUtils.getColorStateList(getContext(), account.id != null ? android.R.attr.textColorPrimary : android.R.attr.textColorSecondary));

		TextView bioTV = (TextView) findViewById(view, R.id.info1);
		bioTV.setText(account.description);
		bioTV.setVisibility(bioTV.getText().length() > 0 ? View.VISIBLE : View.GONE);

		// A rank is shown only when it is between 1 and 999, and the activity count only when it
		// is positive. The info line is hidden if the joined text ends up empty.
		String rank = account.ranking > 0 && account.ranking < 1000 ? account.ranking() : "";
		String activities = account.nbActivities > 0 ? ResourcesUtils.getQuantityString(getContext(), R.plurals.activities, account.nbActivities) : "";

		TextView infoTV = (TextView) findViewById(view, R.id.info2);
		infoTV.setText(StringUtils.concat(new String[] { rank, activities }, " - "));
		infoTV.setVisibility(infoTV.getText().length() > 0 ? View.VISIBLE : View.GONE);

		final CheckedTextView addBTN = (CheckedTextView) findViewById(view, R.id.follow);
		addBTN.setCheckMarkDrawable(TintManager.getDrawable(getContext(), getInviteIconResourceId(account), R.attr.controlColor));
		// The button is checked while its action is still available, that is, the account is
		// neither followed nor invited yet.
		addBTN.setChecked(!getActivity().isFollowing(account) && !isInvited(account));
		setOnClickListener(addBTN);
		addBTN.setTag(account);
	}

	@Override
	public void onClick(final View view)
	{
		switch (view.getId())
		{
		case R.id.account:
			Account account = (Account) view.getTag();
			// Only registered accounts open a profile. Clicks on rows for invite-only contacts do
			// nothing.
			if (account.id != null)
				getActivity().startActivity(AccountActivity.class, account);
			break;

		case R.id.follow:
			final Account account2 = (Account) view.getTag();

			// The follow callback recomputes the checked state from the follow status, and the
			// invite callback recomputes it from this card's invite list.
			if (account2.id != null)
			{
				getActivity().toggleFollowing(account2, new Runnable()
				{
					@Override
					public void run()
					{
						CheckedTextView checkedTV = (CheckedTextView) view;
						checkedTV.setChecked(!getActivity().isFollowing(account2));
					}
				});
			}
			else
			{
				sendInvite(account2, new Runnable()
				{
					@Override
					public void run()
					{
						CheckedTextView checkedTV = (CheckedTextView) view;
						checkedTV.setChecked(!isInvited(account2));
					}
				});
			}
			break;

		case R.id.action:
			// The experts card opens AccountActivity with {3, 0}, and the friends card with {3,
			// 2}.
			int pos = type == 2 ? 0 : 2;
			getActivity().startActivity(AccountActivity.class, new Object[] { 3, pos });
			break;

		case R.id.delete:
			getActivity().showConfirmationMessage(getContext().getString(R.string.ask_remove_card), new Runnable()
			{
				@Override
				public void run()
				{
					// The flag is keyed by type, for example "suggested.2" for the experts card.
					setAllowed(getContext(), type, false);
					getAdapter().remove(CardSuggestedPeople.this);
				}
			});
			break;
		}
	}

	private void sendInvite(final Account account, final Runnable listener)
	{
		final ProgressDialog progress = getActivity().makeProgress(getContext().getString(R.string.loading));
		progress.show();
		String accountId = AccountManager.getAccountId(getContext());

		FriendsManager manager = new FriendsManager(getActivity());
		manager.sendInvite(account.provider, accountId, account.uid, new FriendsProvider.InviteListener()
		{
			@Override
			public void onSuccess()
			{
				// The account is recorded before the listener runs, so the listener sees isInvited
				// return true and unchecks the button.
				m_invites.add(account);
				listener.run();
				progress.dismiss();
			}

			@Override
			public void onFailure(Throwable exception)
			{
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

	private boolean isInvited(Account account)
	{
		// The lookup checks only the invites sent from this card instance.
		return m_invites.contains(account);
	}

	public static void setAllowed(Context context, int card, boolean allowed)
	{
		SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
		editor.putBoolean("suggested." + card, allowed);
		editor.apply();
	}

	/**
	 * A card type with no stored flag is allowed until its delete has been confirmed.
	 */
	public static boolean isAllowed(Context context, int card)
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(context, "account");
		return preferences.getBoolean("suggested." + card, true);
	}
}
