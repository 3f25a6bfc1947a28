package com.htc.blinkfeed.plugin;

import android.content.Context;
import android.content.Intent;

import com.htc.blinkfeed.Blinkfeed;
import com.htc.blinkfeed.annotation.Inject;
import com.solvarex.appygeekchina.DeepLinkActivity;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.db.Database;

import java.util.ArrayList;

/**
 * Timeline of the plugin: the articles of each filter listed by NRFilterProvider, and the cards.
 */
public class NRTimelineProvider {

	@Inject(name = "context")
	public Context m_context;

	/** Cards (add a topic, trending, FAQ ...) to show in the timeline. */
	public ArrayList<Card> getCards() {
		Blinkfeed.debug("TimelineProvider.getCards()");
		ArrayList<Card> cards = Card.getCards(m_context);
		Blinkfeed.debug("-> " + cards.size() + " cards");
		return cards;
	}

	/** Latest articles of a filter, whose id is "tagId;name;regionId" (see NRFilterProvider). */
	public ArrayList<News> getNews(String filterId, int count) throws Exception {
		Blinkfeed.debug("TimelineProvider.getNews(" + filterId + ")");
		Tag tag = getTag(filterId);
		ArrayList<News> flow;
		if (tag.id == -1002) {
			ArrayList<News> saved = Database.loadNews(m_context);
			flow = new ArrayList<News>(saved.subList(0, Math.min(count, saved.size())));
		} else {
			flow = API.getFlow(m_context, tag, 1, 0, count, false, "blinkfeed");
		}
		Blinkfeed.debug("-> " + flow.size() + " articles");
		return flow;
	}

	/** Intent opening an article of a filter in the app. */
	public Intent getIntent(String filterId, News news) {
		return Utils.getIntent(DeepLinkActivity.getLink(m_context, getTag(filterId), news, "blinkfeed"));
	}

	private Tag getTag(String filterId) {
		String[] values = filterId.split(";", -1);
		int id = Integer.parseInt(values[0]);
		String name = values.length > 1 && values[1].length() > 0 ? values[1] : null;
		int regionId = values.length > 2 ? Integer.parseInt(values[2]) : 0;
		return Tag.makeTag(m_context, id, name, regionId, null);
	}
}
