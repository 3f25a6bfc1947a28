/*
 * Lays news items out as square image tiles in a grid whose column count and spacing come from
 * resources. The tile size is worked out once in the constructor from the window width and then
 * reused for both the layout params of every cell and the size of the image requested from the
 * server. Binding shows the first media image, darkened for news already read, or a default image
 * when there is no media or image loading is off; recycling clears the bitmap.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.widget.ImageViewUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.tasks.FlowTask;

public class FlowGridAdapter extends FlowAdapter {
	private int m_width, m_height;

	public FlowGridAdapter(BaseActivity activity, FlowTask flow) {
		super(activity, flow, 1);

		// Type 0 is the "more" cell; every news item uses type 1, as getItemViewType shows.
		addViewTypeResource(0, R.layout.flow_grid_more);
		addViewTypeResource(1, R.layout.flow_grid_item);

		// Sizes are fixed here, so later window size changes do not reach them.
		m_width = computePreviewWidth();
		m_height = computePreviewHeight();
	}

	private int computePreviewWidth() {
		// Divides the width left after the gaps at both edges and between columns: for a 1080 px
		// window, 3 columns and 12 px spacing, (1080 - 4 * 12) / 3 = 344 px.
		int windowWidth = getActivity().getWindowWidth();
		return (windowWidth - (getNumColumns() + 1) * getSpacing())
				/ getNumColumns();
	}

	private int computePreviewHeight() {
		// Tiles are square.
		return computePreviewWidth();
	}

	public int getNumColumns() {
		return getResources().getInteger(R.integer.grid_columns);
	}

	public int getNumRows() {
		return getResources().getInteger(R.integer.grid_rows);
	}

	public int getPreviewWidth() {
		return m_width;
	}

	public int getSpacing() {
		return getResources().getDimensionPixelOffset(R.dimen.spacing_size);
	}

	@Override
	protected int getItemViewType(News news) {
		return 1;
	}

	@Override
	protected void populateLayoutParams(ViewGroup.LayoutParams lp, int position) {
		lp.width = m_width;
		lp.height = m_height;
	}

	@Override
	protected void populateView(View view, int position, News news) {
		boolean isRead = getActivity().isReadNews(news);
		// Preview
		View preview = findViewById(view, R.id.preview);
		ImageView img = (ImageView) findViewById(preview, R.id.img);
		// The preview is made visible in both branches; only the image and filter differ.
		if (news.medias.size() > 0 && shouldLoadImages() == true) {
			preview.setVisibility(View.VISIBLE);
			String url = API.getImageUrl(getContext(), news.medias.get(0).url,
					m_width, m_height, 34);
			ImageViewUtils.setImageBitmap(img, url);
			// The filter is reset to null for unread news so a recycled view does not keep an
			// earlier dark tint.
			img.setColorFilter(isRead ? DARK_FILTER : null);
		} else {
			preview.setVisibility(View.VISIBLE);
			ImageViewUtils.setImageResource(img, R.drawable.default_image);
			img.setColorFilter(null);
		}
	}

	@Override
	protected void recycleView(View view, int position, News news) {
		View preview = findViewById(view, R.id.preview);
		// Drops the bitmap so an off-screen cell stops holding its image.
		ImageViewUtils.setImageBitmap(
				(ImageView) findViewById(preview, R.id.img), null);
	}

}
