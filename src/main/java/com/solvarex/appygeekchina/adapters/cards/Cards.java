/*
 * Inserts card items into a list of feed items for one tag, and must run off the UI thread.
 * setupCards first makes sure the suggested-people data is loaded, then picks a strategy from the
 * tag id. The social and digest strategies add their own card and may fall through to the default
 * one. The default strategy finds or inserts a Group and fills it with an experts card, at most
 * one connect card and a friends card, removing the group again if it stays empty. The only shared
 * state is the static random generator used to pick the group position.
 */
package com.solvarex.appygeekchina.adapters.cards;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.os.SimpleAsyncTask;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.Config;
import com.solvarex.appygeekchina.accounts.Account;
import com.solvarex.appygeekchina.accounts.AccountManager;
import com.solvarex.appygeekchina.cms.Group;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.friends.FriendsManager;
import com.solvarex.appygeekchina.friends.FriendsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Cards {

	private static final Random RND = new Random();

	/**
	 * On the UI thread this re-invokes itself from a background task, so
	 * CardSuggestedPeople.initPeople only ever runs off the UI thread.
	 */
	public static void initialize(final Context context) {
		if(Config.isOnUiThread()) {
			new SimpleAsyncTask() {

				@Override
				protected void doInBackground() throws Exception {
					Cards.initialize(context);
				}
			}.execute();
		} else {
			CardSuggestedPeople.initPeople(context);
		}
	}

	/**
	 * Mutates items in place. The guard above makes the initialize call below run synchronously,
	 * so people data is ready before any card is built.
	 */
	public static void setupCards(Activity activity, Tag tag, ArrayList<Item> items, int position) {
		if(Config.isOnUiThread()) {
			throw new RuntimeException("Cannot call setupCards() on UI thread.");
		}
		initialize(activity);
		switch(tag.id) {
		case -1026:
			setupCardsForSocial(activity, tag, items, position);
			break;
			
		case -1015:
			setupCardsForDigest(activity, tag, items, position);
			break;
			
		default:
			setupCardsByDefault(activity, tag, items, position);
			break;
		}
	}
	
	/**
	 * Only the first page gets a digest card. It goes before the first News whose section id is
	 * -1016, or at the end if there is none. Any News with section -1026 aborts without a card,
	 * even if a -1016 item came first. Example: sections [5, -1016, -1016] give last = 1, so the
	 * card is inserted at index 1.
	 */
	private static void setupCardsForDigest(Activity activity, Tag tag, ArrayList<Item> items, int position) {
		if(position == 0) {			
			int i = 0, last = -1;
			for(Item item : items) {
				if(item instanceof News) {
					switch(((News)item).section.id) {
					case -1026:
						return;
						
					case -1016:
						if(last == -1)
							last = i;
						break;
					}
				}
				i++;
			}

			if(last == -1)
				last = items.size();
			addCard(items, last, new CardDigest(AccountManager.isConnected(activity)));
		} else {
			setupCardsByDefault(activity, tag, items, position);
		}
	}

	/**
	 * The social card is only added to an empty list for a connected account; default cards follow
	 * in either case.
	 */
	private static void setupCardsForSocial(Activity activity, Tag tag, ArrayList<Item> items, int position) {
		if(items.size() == 0 && AccountManager.isConnected(activity))
			addCard(items, new CardSocial());
		setupCardsByDefault(activity, tag, items, position);
	}
	
	private static void setupCardsByDefault(Activity activity, Tag tag, ArrayList<Item> items, int position) {
		// Tablets get no default cards on the first page.
		if(activity.isTablet() && position == 0)
			return;

		Group group = null;
		for(Item item : items) {
			if(item instanceof Group) {
				group = (Group) item;
				break;
			}
		}
		
		// With no existing group, the social tag always uses the first default position and other
		// tags a random one. Positions are 1-based, and index size is allowed so the group can be
		// appended. Example: a position of 3 becomes index 2, and with 1 item 2 > 1 so no cards
		// are added.
		if(group == null) {
			int idx = 0;
			if(tag.id != -1026)
				idx = dice(Group.DEFAULT_POSITIONS.length);
			int position2 = Group.DEFAULT_POSITIONS[idx] - 1;
			if(position2 < 0 || position2 > items.size())
				return;

			group = new Group();
			group.position = position2;
			
			items.add(position2, group);
		} else {
			// For an existing group, entries whose tag is already a favorite are dropped.
			ArrayList<Tag> favorites = ((BaseActivity) activity).getFavorites(true);
			removeFavorites(group.items, favorites);
		}

		if(CardSuggestedPeople.isAllowed(activity, 2))
		{	// EXPERTS CARD
			ArrayList<Account> experts = CardSuggestedPeople.getSuggestedExperts(activity, tag);
			if(experts.size() > 0) {
				CardSuggestedPeople card = new CardSuggestedPeople(true, experts);
				addCard(group.items, card);
			}
		}

		final FriendsManager manager = new FriendsManager(activity);
		// Shuffling gives a random provider the chance to get the single connect card; the break
		// stops after the first eligible one.
		Collections.shuffle(manager.getFriendsProviders());

		for(FriendsProvider provider : manager.getFriendsProviders()) {
			if(provider.isAvailable() && !provider.isConnected() && CardConnect.isAllowed(activity, provider.getIdentifier())) {
				// SOCIAL CARD
				CardConnect card = new CardConnect(provider);
				addCard(group.items, card);
				break;
			}
		}
		
		if(CardSuggestedPeople.isAllowed(activity, 3))
		{	// FRIENDS CARD
			ArrayList<Account> friends = CardSuggestedPeople.getSuggestedFriends();
			if(friends.size() > 0) {
				CardSuggestedPeople card = new CardSuggestedPeople(false, friends);
				addCard(group.items, card);
			}
		}

		// The group was already inserted into items, so an empty one has to be taken out again.
		if(group.items.size() == 0)
			items.remove(group);
	}

	private static void removeFavorites(ArrayList<Item> items, ArrayList<Tag> favorites) {
		// Walks backwards so removals don't shift the indices still to be visited.
		for(int i=items.size()-1; i>=0; i--) {
			Item item = items.get(i);
			Tag tag = item.getTag();
			if(tag != null && favorites.contains(tag))
				items.remove(item);
		}
	}

	/**
	 * Appends and records the card's index in card.position.
	 */
	private static void addCard(ArrayList<Item> items, Card card) {
		card.position = items.size();
		items.add(card);
	}

	private static void addCard(ArrayList<Item> items, int position, Card card) {
		card.position = position;
		items.add(position, card);
	}

	/**
	 * Returns 0 to max-1; nextInt throws when max is not positive.
	 */
	private static int dice(int max) {
		return RND.nextInt(max);
	}
}
