/*
 * Adapts a list of tags, where a null item stands for an extra entry with view type 1 and each
 * real tag has type 0. Subclasses supply layout params, binding and recycling for real tags; type
 * 1 entries only get layout params. When a HomeTask is set, clicks are ignored while it is
 * animating, and otherwise they run only after its layout animation finishes. Clicks open the
 * catalog, a tag's flow, a gallery, a video or a news screen, and deletes either remove a
 * favourite or clear all news.
 */
package com.solvarex.appygeekchina.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.CatalogActivity;
import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.GalleryActivity;
import com.solvarex.appygeekchina.NewsActivity;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.HomeTask;

public abstract class TagsAdapter extends BaseAdapter<Tag>
{
	HomeTask m_home;

	public TagsAdapter(BaseActivity _activity, int[] _layoutIds, HomeTask _home)
	{
		super(_activity, _layoutIds, null);
		m_home = _home;
	}

	@Override
	public int getItemViewType(Tag _item)
	{
		// A null item maps to type 1, which the click, update and delete handlers treat as the
		// catalog entry.
		return _item != null ? 0 : 1;
	}

	@Override
	public long getItemId(Tag _item)
	{
		// Long.MIN_VALUE gives the null entry an id that a tag id is unlikely to match.
		return _item != null ? _item.id : Long.MIN_VALUE;
	}

	protected abstract void populateLayoutParams(ViewGroup.LayoutParams _layoutParams, Tag _item);

	protected void populateLayoutParams(int _viewType, ViewGroup.LayoutParams _layoutParams, Tag _item)
	{
		populateLayoutParams(_layoutParams, _item);
	}

	protected abstract void populateView(View _convertView, final Tag _item);

	@Override
	protected void populateView(final int _viewType, View _convertView, final Tag _item)
	{
		// Layout params are applied for both types, but only real tags are bound to the view.
		populateLayoutParams(_viewType, _convertView.getLayoutParams(), _item);
		if (_viewType != 1)
			populateView(_convertView, _item);
	}

	protected abstract void recycleView(View _convertView, Tag _item);

	@Override
	protected void recycleView(int _viewType, View _convertView, Tag _item)
	{
		if (_viewType != 1)
			recycleView(_convertView, _item);
	}

	@Override
	protected void onItemClick(final int _viewType, final View _convertView, final Tag _item)
	{
		final Tag item = _item;
		if (m_home == null)
			onItemClick(_viewType, item);
		else
		if (!m_home.isAnimating())
		{
			m_home.startLayoutAnimation(getPosition(_item), false, new Runnable()
			{
				@Override
				public void run()
				{
					onItemClick(_viewType, item);
				}
			});
		}
	}

	private void onItemClick(int _viewType, Tag _item)
	{
		if (_viewType == 1)
			getActivity().startActivity(CatalogActivity.class);
		else
		{
			getActivity().startActivityWithInterstitial(FlowActivity.class, _item);
			// The tag id is recorded as clicked after the flow screen is started.
			getActivity().setClicked(_item.id);
		}
	}

	protected void onItemClick(final int _viewType, final View _convertView, final int _newsPosition, final Tag _item, final News _news)
	{
		if (m_home == null)
			onItemClick(_viewType, _newsPosition, _item, _news);
		else
		if (!m_home.isAnimating())
		{
			m_home.startLayoutAnimation(getPosition(_item), false, new Runnable()
			{
				@Override
				public void run()
				{
					onItemClick(_viewType, _newsPosition, _item, _news);
				}
			});
		}
	}

	private void onItemClick(int _viewType, int _newsPosition, final Tag _item, final News _news)
	{
		if (_viewType != 1)
		{
			// A tag with id -1006 passes 2 as fromNotif; every other tag passes 1.
			int fromNotif = (_item.id == -1006) ? 2 : 1;
			// Gallery tags open photos at the tapped position or play the video; other tags open
			// the flow screen on tablets and the news screen on phones, at the chosen news id.
			if (_item.isGallery())
			{
				if (_item.isPhotos())
				{
					getActivity().startActivity(GalleryActivity.class, _item, _item.flow, _newsPosition);
				}
				else
				{
					getActivity().playVideo(_news, _item, fromNotif);
				}
			}
			else
			{
				getActivity().startActivity(isTablet() ? FlowActivity.class : NewsActivity.class, _item, fromNotif, null, _news.id);
			}
		}
	}

	@Override
	protected void onItemUpdated(int _viewType, View _convertView, Tag _item)
	{
		if (_viewType != 1)
			getActivity().updateFavorite(_item);
	}

	@Override
	protected boolean onItemDeleted(final int _viewType, final View _convertView, final Tag _item)
	{
		boolean deleteTag = true;

		// The type 1 entry is never deleted, so false is returned for it.
		if (_viewType == 1)
			deleteTag = false;
		else
		if (_item.id != -1002)
		{
			getActivity().removeFavorite(_item);
			Stats.onRemoveFavorite(_item);
		}
		else
		{
			getActivity().deleteAllNews();
			Stats.onRemoveFavorite(_item);
		}

		return deleteTag;
	}
}
