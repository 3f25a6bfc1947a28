/*
 * Shows news items one per view and hands each view type to a Populator that fills and recycles
 * that layout. The view type comes from the news type field and indexes both the layout array
 * given to the superclass and m_populators. Type 0 is reserved for the null "more" placeholder.
 * Filtering flattens groups into their news so the adapter sees a flat list, and data changes are
 * also pushed to the activity's ViewSlider.
 */
package com.solvarex.appygeekchina.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.ext.view.ViewUtils;
import android.ext.widget.ViewSlider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.NewsActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.Group;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.Items;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

public class NewsAdapter extends ItemsAdapter implements ViewSlider.OnVisibilityChangeListener {

	/**
	 * Gives type-specific view code the owning adapter's context, resources and display flags
	 * through delegating getters; subclasses implement populateView and recycleView.
	 */
	public static abstract class Populator {

		private NewsAdapter m_adapter;

		public Populator(NewsAdapter adapter) {
			m_adapter = adapter;
		}

		public Context getContext() {
			return m_adapter.getContext();
		}

		public BaseActivity getActivity() {
			return m_adapter.getActivity();
		}

		public Resources getResources() {
			return m_adapter.getResources();
		}

		public String getString(int resId) {
			return m_adapter.getString(resId);
		}

		public boolean isLandscape() {
			return m_adapter.isLandscape();
		}

		public boolean isTablet() {
			return m_adapter.isTablet();
		}

		public boolean isBlack() {
			return m_adapter.isBlack();
		}

		public boolean isPremium() {
			return m_adapter.isPremium();
		}

		public boolean shouldLoadImages() {
			return m_adapter.shouldLoadImages();
		}

		public boolean shouldUseWebView() {
			return m_adapter.shouldUseWebView();
		}

    public boolean shouldShowSwipeButtons() {
      // Returns false outside a NewsActivity, since only that activity reports swipe buttons.
      return getActivity() instanceof NewsActivity ? ((NewsActivity) getActivity()).shouldShowSwipeButtons() : false;
    }

    public boolean canComment(News news) {
      return m_adapter.canComment(news);
    }

		public View inflate(ViewGroup parent, int resource) {
			return m_adapter.getLayoutInflater().inflate(resource, parent, false);
		}
		
		@SuppressWarnings("unchecked")
		public <T extends View> T findViewById(View parent, int resId) {
			return (T) m_adapter.findViewById(parent, resId);
		}

		public int dip(int dpValue) {
			return m_adapter.dip(dpValue);
		}

		public abstract void populateView(View view, News news);

		public abstract void recycleView(View view, News news);
		
		/**
		 * Does nothing by default; NewsAdapter calls it when the slider changes a view's
		 * visibility.
		 */
		public void onVisibilityChanged(View view, int visibility) {
		}

	}

	/**
	 * Populator for the type 0 placeholder view, which has no news to show.
	 */
	private static class NewsAdapterMore extends Populator {

		public NewsAdapterMore(NewsAdapter adapter) {
			super(adapter);
		}

		@Override
		public void populateView(View view, News news) {
		}

		@Override
		public void recycleView(View view, News news) {
		}

	}

	/**
	 * Reused by every filtering pass: it is cleared and refilled, so the returned list is the same
	 * instance each time.
	 */
	private final ArrayList<Item> m_results = new ArrayList<>();
	private Populator[] m_populators;
	
	public NewsAdapter(BaseActivity parent, Tag tag, int position, ArrayList<Item> items) {
		super(parent, new int[] {
			R.layout.news_more,
			R.layout.news_normal,
			R.layout.news_survey
		}, items);
		// The order must match the layout array above and the news type values, because
		// getItemViewType indexes both.
		m_populators = new Populator[] {
			new NewsAdapterMore(this),
			new NewsAdapterNormal(this, tag, position),
			new NewsAdapterSurvey(this, tag, position)
		};
		setFilter(true);
	}
	
	@Override
	protected ArrayList<Item> performFiltering(CharSequence charSequence, ArrayList<Item> items) {
		m_results.clear();
		// Only news, groups and the null placeholder are kept; any other item type is dropped.
		for (Item item : items) {
			if (item instanceof News) {
				m_results.add(item);
			} else if (item instanceof Group) {
        // Flatten the group's items
	      for (Item childItem : Items.filter(((Group) item).items)) {
	        m_results.add(childItem);
	      }
      } else if (item == null) {
        // Keep the "more" placeholder
        m_results.add(item);
			}
		}
		return m_results;
	}

	public int getListWidth() {
		// Zero on phones.
		return isTablet() ? getResources().getDimensionPixelSize(R.dimen.tablet_list_width) : 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
    // The slider is looked up on every change and may be absent from the activity's layout.
    ViewSlider slider = (ViewSlider) getActivity().findViewById(R.id.slider);
    if (slider != null) {
		  slider.notifyViewChanged();
    }
	}
	
	@Override
	public int getItemViewType(Item item) {
		// Null is the placeholder and maps to type 0; any other item is cast to News, so only news
		// may reach here.
		return item != null ? ((News) item).type : 0;
	}

	@Override
	public long getItemId(Item item) {
		// Long.MIN_VALUE gives the null placeholder its own id.
		return item != null ? ((News) item).id : Long.MIN_VALUE;
	}
	
	@Override
	protected void populateView(int viewType, View view, Item item) {
		// Scroll to top
		if (viewType != 0) {
			ScrollView scroller = (ScrollView) findViewById(view, R.id.scroller);
			// The view's tag holds the item it last showed, so the scroller resets only when the
			// view is reused for a different item.
			if (!item.equals(view.getTag())) {
				scroller.scrollTo(0, 0);
			}
		}
		// Padding
		int paddingTop = 0;
		// The placeholder, news without media, and every view on tablets get the action bar height
		// as top padding; otherwise the first child starts at the top.
		if (viewType == 0 || !((News) item).hasMedias() || isTablet()) {
			paddingTop += getActivity().getActionBarHeight();
		}
		ViewUtils.setPaddingTop(((ViewGroup) view).getChildAt(0), paddingTop);
		// Populate the view
		m_populators[viewType].populateView(view, (News) item);
		updateScrim(view);
	}
	
	@Override
	protected void recycleView(int viewType, View view, Item item) {
		m_populators[viewType].recycleView(view, (News) item);
	}

	@Override
	public void onVisibilityChanged(View view, int visibility) {
		// The item is read back from the view's tag; a null tag maps to type 0, whose populator
		// ignores the event.
		int viewType = getItemViewType((Item) view.getTag());
		m_populators[viewType].onVisibilityChanged(view, visibility);
	}
	
}
