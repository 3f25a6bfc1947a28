/*
 * Renders one page of a horizontal group of news inside a ViewSlider, reusing the list-or-magazine
 * item binding of its base class. Taps and long taps on an item are passed on to the parent
 * adapter together with the item's view type, so the parent handles clicks for every group page.
 * Preview images span the window width less two margins and have a fixed resource height, and data
 * changes are also pushed to the slider. Items past the slider's current page slide in from the
 * right when bound.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.widget.ViewSlider;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.tasks.FlowTask;

public class FlowGroupAdapter extends FlowListOrMagAdapter {
	private FlowAdapter m_parent;
	private int m_type, m_width, m_height;
	/**
	 * Width and height given by the caller; only the height is read back, by getItemHeight.
	 */
	private int[] m_size;
	private ViewSlider m_slider;

	public FlowGroupAdapter(BaseActivity activity, FlowAdapter parent,
			int width, int height, ViewSlider slider, FlowTask flow, int type) {
		super(activity, flow, 4);
		m_parent = parent;
		m_type = type;

		addViewTypeResource(3, R.layout.flow_list_edito2);
		addViewTypeResource(4,
				R.layout.flow_list_recommend);
		addViewTypeResource(6, R.layout.flow_list_tag);

		m_width = computePreviewWidth();
		m_height = computePreviewHeight();
		// The preview sizes above are computed before m_size is stored and do not depend on it.
		m_size = new int[] { width, height };
		m_slider = slider;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (m_slider != null) {
			// The slider may be null, in which case only the adapter itself is refreshed.
			m_slider.notifyViewChanged();
		}
	}

	private int computePreviewWidth() {
		return getActivity().getWindowWidth() - m_margin * 2;
	}

	private int computePreviewHeight() {
		return getResources().getDimensionPixelSize(
				R.dimen.flow_list_image_height);
	}

	public int getItemHeight(View view) {
		// Ignores the view and returns the height given at construction for every item.
		return m_size[1];
	}

	@Override
	protected int getNewsType(News news) {
		// Type 4 is used only when m_type is 0 and the news has a recommendation; everything else
		// is type 3.
		if (m_type == 0 && news.hasRecommendation() == true) {
			return 4;
		} else {
			return 3;
		}
	}

	@Override
	protected int[] getImageSize(int type, View view, int position, Item item) {
		if (type != 4) {
			// Let the preview fill the remaining height
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) findViewById(
					view, R.id.preview).getLayoutParams();
			layoutParams.height = 0;
			layoutParams.weight = 1.0f;
		}
		// Return size
		SIZE[0] = m_width;
		SIZE[1] = m_height;
		// SIZE is a shared array, so the caller must read the values before the next call
		// overwrites them.
		return SIZE;
	}

	@Override
	protected void populateLayoutParams(ViewGroup.LayoutParams lp, int position) {
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	protected void populateView(int type, View view, int position, Item item) {
		super.populateView(type, view, position, item);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The item is read back from the view's tag when clicked, not from the item passed
				// at bind time.
				Item item = (Item) view.getTag();
				m_parent.onItemClick(getItemViewType(item), view, item);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				Item item = (Item) view.getTag();
				return m_parent.onItemLongClick(getItemViewType(item), view,
						item);
			}
		});
		setupAnimation(view, position, item);
	}

	private void setupAnimation(View view, int position, Item item) {
		// Positions 0 and 1 never animate; with the slider on index 2, position 3 slides in from
		// 32 dip to the right while position 2 does not.
		if (position > 1 && position > m_slider.getCurrentViewIndex()) {
			// Animation - Slide in horizontally
			Animation anim = new TranslateAnimation(Animation.ABSOLUTE, dip(32),
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0);
			anim.setDuration(400);
			view.startAnimation(anim);
		}
	}
}
