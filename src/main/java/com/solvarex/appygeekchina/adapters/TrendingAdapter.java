package com.solvarex.appygeekchina.adapters;

import android.ext.text.format.NumberFormat;
import android.ext.view.ViewUtils;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.Workspace;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;

public class TrendingAdapter extends BaseAdapter<Tag> {

	/** The tag. */
	private Tag m_tag;

	/** The view type. */
	private int m_type;

	/** The dimensions. */
	private int m_margin, m_width, m_height;

	/** Constructor. */
	public TrendingAdapter(BaseActivity activity, Tag parent, int type) {
		super(activity, R.layout.flow_trending_item, null);

		m_tag = parent;

		m_type = type;

		m_margin = getResources().getDimensionPixelSize(R.dimen.list_item_margin);
		m_width = computeItemWidth();
		m_height = computeItemHeight();
	}

	/** Returns the computed item width. */
	private int computeItemWidth() {
		int windowWidth = getActivity().getWindowWidth();
		int width = 0;

		// Only types 0 and 1 are sized; other types leave width and height at 0.
		switch (m_type) {
			case 0:
				width = windowWidth;
				break;
			case 1:
				width = windowWidth / 2;
				break;
		}

		return width;
	}

	/** Returns the computed item height. */
	private int computeItemHeight() {
		int windowHeight = getActivity().getWindowHeight();
		int height = 0;

		switch (m_type) {
			case 0:
				// The list row is the image height plus a margin above and below.
				height = getResources().getDimensionPixelSize(R.dimen.flow_list_image_height) + m_margin * 2;
				break;
			case 1:
				height = windowHeight / 3;
				break;
		}

		return height;
	}

	/**
	 * Populates the blank {@link ViewGroup.LayoutParams}.
	 * 
	 * @param type
	 *            the type of the owner view
	 * @param lp
	 *            the stale {@link ViewGroup.LayoutParams} to populate
	 * @param position
	 *            the position of the item within the data set of the adapter
	 * @param object
	 *            the item that we should add to the view
	 */
	protected void populateLayoutParams(int type, ViewGroup.LayoutParams lp, int position, Tag object) {
		if (m_type == 0) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		else {
			// Non-list types need Workspace parents; each item spans 6 by 4 cells with no fixed
			// slot.
			Workspace.LayoutParams _lp = (Workspace.LayoutParams) lp;
			_lp.position = -1;
			_lp.columnSpan = 6;
			_lp.rowSpan = 4;
		}
	}

	/**
	 * Populate the view with the given item.
	 * 
	 * @param type
	 *            the type of the owner view
	 * @param view
	 *            the view to populate
	 * @param position
	 *            the position of the item within the data set of the adapter
	 * @param object
	 *            the item that we should add to the view
	 */
	@Override
	protected void populateView(int type, View view, int position, Tag object) {
		populateLayoutParams(type, view.getLayoutParams(), position, object);

		if (m_type == 0) {
			// Top padding is rebuilt from the bottom padding on every bind, so a reused view drops
			// the extra space meant for the first row.
			int paddingTop = view.getPaddingBottom();
			if (position == 0) {
				// The first row is pushed below the action bar.
				paddingTop += getActivity().getActionBarHeight();
			}
			ViewUtils.setPaddingTop(view, paddingTop);
		}

		if (m_type == 1) {
			View preview = findViewById(view, R.id.preview);
			preview.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// Images are requested at the item size minus both margins.
		int width = m_width - m_margin * 2;
		int height = m_height - m_margin * 2;

		ImageView img = (ImageView) findViewById(view, R.id.img);
		String url = object.getMediaUrl();
		if (url != null && shouldLoadImages()) {
			url = API.getImageUrl(getContext(), url, width, height, 34);
			ImageViewUtils.setImageBitmap(img, url);
		}
		else {
			ImageViewUtils.setImageResource(img, R.drawable.default_image_big);
		}

		TextView name = (TextView) findViewById(view, R.id.name);
		name.setText(object.name);

		TextView count = (TextView) findViewById(view, R.id.count);
		TextViewUtils.setColorFilter(count, 1, count.getCurrentTextColor());
		// Shows the 1-based rank of the item in the list.
		count.setText(NumberFormat.ellipsize(position + 1, 100));
	}

	/**
	 * Recycles the view.
	 * 
	 * @param type
	 *            the type of the owner view
	 * @param view
	 *            the view to recycle
	 * @param position
	 *            the position of the item within the data set of the adapter
	 * @param object
	 *            the item that should be removed from the view
	 */
	@Override
	protected void recycleView(int type, View view, int position, Tag object) {
		ImageViewUtils.setImageBitmap((ImageView) findViewById(view, R.id.img), null);
	}

	/**
	 * Called after the view was clicked.
	 * 
	 * @param type
	 *            the type of the owner view
	 * @param view
	 *            the associated view to populate
	 * @param object
	 *            the item that we should add to the view
	 */
	@Override
	protected void onItemClick(int type, View view, Tag object) {
		getActivity().startActivity(FlowActivity.class, new Object[] { object }, 0, "trending");
	}
}
