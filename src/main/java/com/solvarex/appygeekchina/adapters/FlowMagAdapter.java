/*
 * Lays out news items as a magazine grid on a Workspace. Each position gets a column span and a
 * row span, measured in units of a cell size taken from the window and the mag_columns/mag_rows
 * resources. The constructor computes that cell size, then builds HSPANS/VSPANS once from a Random
 * seeded with the tag id, so for a given orientation a tag always gets the same page sequence.
 * populateLayoutParams reads the spans for each position, and getImageSize uses the span to size
 * the image and choose where it sits relative to the text. Without premium, the first page has one
 * cell fewer and getStaticView supplies an advert card in its place.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.content.res.ResourcesUtils;
import android.ext.text.Html;
import android.ext.widget.CardView;
import android.ext.widget.Workspace;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.advert.NativeAds;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Advert;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.tasks.FlowTask;

import java.util.ArrayList;
import java.util.Random;

public class FlowMagAdapter extends FlowListOrMagAdapter {

	// Each layout is a list of (column span, row span) pairs, one pair per cell
	private static final int[][] LANDSCAPE_FIRST = {
			{5, 12, 3, 12, 4, 6, 4, 6}
	};
	/**
	 * Five-cell and six-cell page variants for each orientation; initSpans takes one random row
	 * from one of these tables for every page after the first.
	 */
	private static final int[][] LANDSCAPE_5 = {
			{4, 6, 4, 6, 4, 6, 6, 6, 6, 6},
			{6, 6, 6, 6, 4, 6, 4, 6, 4, 6}
	};
	private static final int[][] LANDSCAPE_6 = {
			{6, 6, 6, 6, 3, 6, 3, 6, 3, 6, 3, 6},
			{6, 6, 3, 6, 3, 6, 6, 6, 3, 6, 3, 6},
			{6, 6, 3, 6, 3, 6, 3, 6, 6, 6, 3, 6},
			{6, 6, 3, 6, 3, 6, 3, 6, 3, 6, 6, 6},
			{3, 6, 6, 6, 3, 6, 6, 6, 3, 6, 3, 6},
			{3, 6, 6, 6, 3, 6, 3, 6, 6, 6, 3, 6},
			{3, 6, 6, 6, 3, 6, 3, 6, 3, 6, 6, 6},
			{3, 6, 3, 6, 6, 6, 6, 6, 3, 6, 3, 6},
			{3, 6, 3, 6, 6, 6, 3, 6, 6, 6, 3, 6},
			{3, 6, 3, 6, 6, 6, 3, 6, 3, 6, 6, 6},
			{3, 6, 3, 6, 3, 6, 3, 6, 6, 6, 6, 6}
	};
	/**
	 * The opening page holds four cells in each orientation; portrait starts with a 12x5 cell
	 * followed by three 6-wide cells with heights 7, 4 and 3.
	 */
	private static final int[][] PORTRAIT_FIRST = {
			{12, 5, 6, 7, 6, 4, 6, 3},
	};	
	private static final int[][] PORTRAIT_5 = {
			{4, 6, 4, 6, 4, 6, 6, 6, 6, 6},
			{6, 6, 6, 6, 4, 6, 4, 6, 4, 6},
			{6, 6, 6, 4, 6, 4, 6, 6, 6, 4},
			{6, 4, 6, 6, 6, 4, 6, 6, 6, 4}
	};
	private static final int[][] PORTRAIT_6 = {
			{6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4},
			{4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6}
	};

	/**
	 * initSpans indexes this as an orientation base (0 landscape, 2 portrait) plus one for the
	 * six-cell set, so the order must stay landscape 5, landscape 6, portrait 5, portrait 6.
	 */
	private static final int[][][] LAYOUTS = {LANDSCAPE_5, LANDSCAPE_6, PORTRAIT_5, PORTRAIT_6};
	
	private Tag m_tag;
	/**
	 * Pixel size of one grid unit; a cell spanning N columns is N * m_width wide.
	 */
	private int m_width;
	private int m_height;
	/**
	 * Spans per position: the first page followed by nine random pages; span() cycles through
	 * everything after the first page for positions past the end.
	 */
	private int[] HSPANS;
	private int[] VSPANS;
	
	/**
	 * The span tables are built here once, so they reflect the orientation and premium state at
	 * construction; span() later reads isPremium again and needs the same answer.
	 */
	public FlowMagAdapter(BaseActivity parent, FlowTask task) {
		super(parent, task, 3);
		m_tag = task.getTag();
		addViewTypeResource(0, R.layout.flow_mag_more);
		addViewTypeResource(1, R.layout.flow_mag_item);
		addViewTypeResource(5, R.layout.flow_mag_item);
		addViewTypeResource(6, R.layout.flow_list_tag);
		addViewTypeResource(7, R.layout.flow_list_group);		
		m_width = computeSpanWidth();
		m_height = computeSpanHeight();
		initSpans(10, m_tag.id);
	}

	/**
	 * Integer division drops the remainder; for example, 1080 px over 12 columns gives 90 px per
	 * column.
	 */
	private int computeSpanWidth() {
		int width = getActivity().getWindowWidth();
		int columns = getResources().getInteger(R.integer.mag_columns);
		return width / columns;		
	}
	
	private int computeSpanHeight() {
		int height = getActivity().getWindowHeight();
		// The tabs bar height is subtracted so the rows divide only the space below it.
		if (getActivity().hasTabs()) {
			height -= getActivity().getTabsBarHeight();
		}
		int rows = getResources().getInteger(R.integer.mag_rows);
		return height / rows;		
	}
	
	/**
	 * Requires the view's layout params to be Workspace.LayoutParams, as set by
	 * populateLayoutParams.
	 */
	public int getItemWidth(View view) {
		Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
		return lp.columnSpan * m_width;
	}
	
	public int getItemHeight(View view) {
		Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
		return lp.rowSpan * m_height;
	}
	
	@Override
	protected int getNewsType(News news) {
		// Every news item uses view type 1, which maps to flow_mag_item.
		return 1;
	}

	@Override
	protected void populateLayoutParams(ViewGroup.LayoutParams lp, int position) {
		Workspace.LayoutParams wplp = (Workspace.LayoutParams) lp;
		wplp.position = -1;
		// Spans come from the position tables; see span() for how positions beyond the table wrap.
		wplp.columnSpan = span(HSPANS, position);
		wplp.rowSpan = span(VSPANS, position);
	}
	
	private int getImageAlign(News news) {
		int align;
		// Align codes: 0 means no image, 3 means the image goes beside or above the text (resolved
		// to 2 or 1 in getImageSize), and 4 means the image is a background.
		if (news.medias.size() == 0) {
			align = 0;
		} else if (news.editoType == 0 && news.type == 1 && 
					!(m_tag.id == -1014 && getScore(news) > 0) && m_tag.id != -1015 &&
					Html.stripHtmlDirty(news.desc).length() >= 100) {		// Only for news with a long description
			align = 3;
		} else {
			align = 4;
		}
		return align;
	}
	
	private void setImageAlign(View view, int imageAlign, int width, int height, int position) {
		RelativeLayout layout = (RelativeLayout) findViewById(view, R.id.layout);
		View preview = findViewById(layout, R.id.preview);
		RelativeLayout.LayoutParams lpPreview = (RelativeLayout.LayoutParams) preview.getLayoutParams();
		// Every rule and margin is cleared first because addRule accumulates on the recycled
		// view's params, so rules from an earlier alignment would otherwise linger.
		reset(lpPreview);
		TextView edito = (TextView) findViewById(layout, R.id.edito);
		RelativeLayout.LayoutParams lpEdito = (RelativeLayout.LayoutParams) edito.getLayoutParams();
		reset(lpEdito);
		TextView title = (TextView) findViewById(layout, R.id.title);
		RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) title.getLayoutParams();
		reset(lpTitle);
		TextView desc = (TextView) findViewById(layout, R.id.desc);
		RelativeLayout.LayoutParams lpDesc = (RelativeLayout.LayoutParams) desc.getLayoutParams();
		reset(lpDesc);
		int padding = m_padding;
		// Code 3 never arrives here from getImageSize, which resolves it first; any code not
		// listed keeps the cleared params.
		switch (imageAlign) {

		case 0: // None
			lpPreview.width = 0;
			lpPreview.height = 0;
			lpEdito.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpEdito.setMargins(0, 0, padding, padding);
			lpTitle.addRule(RelativeLayout.BELOW, R.id.edito);
			lpTitle.setMargins(padding, 0, padding, padding);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
			lpDesc.setMargins(padding, 0, padding, 0);
			break;

		case 1: // Top
			lpPreview.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lpPreview.height = height;
			lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
			lpEdito.setMargins(0, 0, padding, padding);
			lpTitle.addRule(RelativeLayout.BELOW, R.id.preview);
			lpTitle.setMargins(padding, padding, padding, padding);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
			lpDesc.setMargins(padding, 0, padding, 0);
			break;

		case 2: // Left
			lpPreview.width = width;
			lpPreview.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lpPreview.setMargins(padding, 0, 0, 0);
			lpEdito.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
			lpEdito.setMargins(padding, 0, padding, padding);
			lpTitle.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
			lpTitle.setMargins(padding, 0, padding, padding);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.RIGHT_OF, R.id.preview);
			lpDesc.addRule(RelativeLayout.BELOW, R.id.title);
			lpDesc.setMargins(padding, 0, padding, 0);
			break;

		case 4: // Background
			lpPreview.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lpPreview.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lpEdito.addRule(RelativeLayout.ABOVE, R.id.title);
			lpEdito.setMargins(0, 0, padding, 0);
			lpTitle.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview);
			lpTitle.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lpDesc.addRule(RelativeLayout.BELOW, R.id.preview);
			lpDesc.setMargins(0, 0, 0, 0);
			break;

		default:
			break;
		}
		View scrim = findViewById(view, R.id.scrim);
		// The scrim is shown only for background images, where the title is drawn over the
		// picture.
		scrim.setVisibility(imageAlign == 4 ? View.VISIBLE : View.GONE);
		// Position 0 uses the edito font size; all other positions use the title size.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(position == 0 ? R.dimen.flow_mag_edito_font_size : R.dimen.flow_mag_title_font_size));
		// Background titles get the overlay colour, a shadow and padding; other modes restore the
		// primary colour with no shadow or padding, which undoes earlier background styling on a
		// recycled view.
		if (imageAlign == 4) {
			title.setTextColor(ResourcesUtils.getColorStateList(getContext(), R.attr.overlayTextColor));
			title.setShadowLayer(dip(2), dip(1), dip(1), Color.BLACK);
			title.setPadding(padding, padding, padding, padding);
		} else {
			title.setTextColor(ResourcesUtils.getColorStateList(getContext(), android.R.attr.textColorPrimary)); 
			title.setShadowLayer(0, 0, 0, 0);
			title.setPadding(0, 0, 0, 0);
		}
	}
	
	private void reset(RelativeLayout.LayoutParams lp) {
		// Setting each rule index to 0 clears that verb, and the length of the rules array covers
		// every verb the params hold.
		int count = lp.getRules().length;
		for (int i = 0; i < count; i++) {
			lp.addRule(i, 0);
		}
		lp.setMargins(0, 0, 0, 0);
	}
	
	@Override
	protected int[] getImageSize(int type, View view, int position, Item item) {
		Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
		int hspan = lp.columnSpan;
		int vspan = lp.rowSpan;
		// For example, m_width 90, columnSpan 4 and m_margin 8 give 90*4 - 16 = 344 px; the height
		// then loses fixed space for the edito, title and description, each a dip height plus
		// padding above and below.
		int imageWidth = m_width * hspan - m_margin * 2;
		int imageHeight = m_height * vspan - m_margin * 2;
		imageHeight -= m_padding + dip(32) + m_padding;				// Edito
		imageHeight -= m_padding + dip(20) + m_padding;			// Title
		imageHeight -= m_padding + dip(24) + m_padding;			// Desc
		
		switch (item.getType()) {
		case 0:
			int imageAlign = getImageAlign((News) item);
			if (imageAlign == 3) {
				// Auto placement chooses left for wide areas and top for tall ones; for example,
				// 344x200 becomes left.
				imageAlign = imageWidth > imageHeight ? 2 : 1;
			}
			switch (imageAlign) {
			case 1: // Top
				// The compound assignment truncates back to int, so a height of 201 becomes 100;
				// Left instead keeps 40 percent of the width.
				imageHeight *= 0.5f;
				break;
			case 2: // Left
				imageWidth *= 0.4f;
				break;
			}
			setImageAlign(view, imageAlign, imageWidth, imageHeight, position);
			break;

		case 1:
			// Item type 1 lets the preview take the remaining LinearLayout height by weight, while
			// the returned size stays the full computed area.
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) findViewById(view, R.id.preview).getLayoutParams();
			llp.height = 0;
			llp.weight = 1;
			break;
		}
		
		// SIZE is filled in place and returned, so each call overwrites the previous result.
		SIZE[0] = imageWidth;
		SIZE[1] = imageHeight;
		return SIZE;
	}
	
	/**
	 * The arrays are sized for six cells per page, the most any table holds; with ten pages at
	 * most 4 + 9*6 = 58 of the 60 slots are used.
	 */
	private void initSpans(int nbPages, int seed) {
		Random rnd = new Random(seed);
		int[] hspans = new int[nbPages * 6];
		int[] vspans = new int[nbPages * 6];
		int[][] layout;
		if (isLandscape()) {
			layout = LANDSCAPE_FIRST;
		} else {
			layout = PORTRAIT_FIRST;
		}
		int size = copy(layout[0], 0, hspans, vspans);
		// Without premium, the first page's last cell is dropped to make room for the static
		// advert. The advert's spans (4x6 landscape, 6x3 portrait) match that dropped cell, and
		// span() uses a base of 3 to agree.
		if (!isPremium()) {
			if (isLandscape()) {
				// Cell 2 takes cell 3's spans; in the landscape table both are already 4x6.
				hspans[2] = hspans[3]; 
			}
			if (isLandscape()) {
				vspans[2] = vspans[3];
			}
			size--;
		}
		for (int i = 0; i < nbPages - 1; i++) {
			int layoutIndex;
			if (isLandscape()) {
				layoutIndex = 0;
			} else {
				layoutIndex = 2;
			}
			// The coin flip chooses between the five-cell and six-cell sets, and one random row of
			// the chosen set is then appended.
			if (rnd.nextBoolean()) {
				layoutIndex++;
			}
			layout = LAYOUTS[layoutIndex];
			int rand = rnd.nextInt(layout.length);
			size = copy(layout[rand], size, hspans, vspans);
		}
		HSPANS = trim(hspans, size);			
		VSPANS = trim(vspans, size);			
	}
	
	/**
	 * First-page positions map to themselves, because for position < base the negative remainder
	 * cancels base; later positions cycle through the random pages. For example, with base 4 and
	 * 54 spans (len 50), position 2 gives index 2 and position 54 gives 4 + 0 = 4.
	 */
	private int span(int[] spans, int position) {
		int base = isPremium() ? 4 : 3;
		int len = spans.length - base;
		return spans[base + (position - base) % len];
	}
	
	/**
	 * Reads src as (column span, row span) pairs and returns the next free index, so successive
	 * calls append.
	 */
	private static int copy(int[] src, int dstPos, int[] hspans, int[] vspans) {
		for (int i = 0; i < src.length; ) {
			hspans[dstPos] = src[i++];
			vspans[dstPos] = src[i++];
			dstPos++;
		}
		return dstPos;
	}

	/**
	 * Returns src itself when it already has the requested length.
	 */
	private static int[] trim(int[] src, int len) {
		if (len != src.length) {
			int[] dst = new int[len];
			System.arraycopy(src, 0, dst, 0, len);
			src = dst;
		}
		return src;
	}

	@Override
	public boolean isPremium() {
		boolean premium;
		// Child activities and tags that are not advertisable always count as premium. Otherwise
		// premium means no Mrect adverts exist or the superclass says so. The check is recomputed
		// on every call, including each span lookup.
		if (getActivity().isChild() || !getTag().isAdvertisable()) {
			premium = true;
		} else {
			ArrayList<Advert> adverts = API.getAdverts(getContext(), "Mrect");
			premium = adverts.size() == 0 || super.isPremium();
		}
		return premium;		
	}
	
	/**
	 * Returns null when premium, so no advert card is added to the workspace.
	 */
	public View getStaticView(ViewGroup parent) {
		View view;
		if (isPremium()) {
			view = null;
		} else {
			view = getActivity().getLayoutInflater().inflate(R.layout.flow_mag_advert, parent, false);
			CardView card = (CardView) findViewById(view, R.id.card);
			card.setBackgroundColor(NativeAds.getBackgroundColor(getContext(), isBlack()));			
			Workspace.LayoutParams lp = (Workspace.LayoutParams) view.getLayoutParams();
			if (isLandscape()) {
				lp.position = 8;
				lp.columnSpan = 4;
				lp.rowSpan = 6;
			} else {
				lp.position = 2310;
				lp.columnSpan = 6;
				lp.rowSpan = 3;
			}
		}
		return view;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// While the adapter is empty the advert card is INVISIBLE, which keeps its slot in the
		// layout; it becomes visible again once items arrive.
		if (!isPremium()) {
			Workspace workspace = (Workspace) getActivity().findViewById(R.id.workspace);
			if (workspace.getStaticView() != null) {
				workspace.getStaticView().setVisibility(getCount() != 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}
		super.notifyDataSetChanged();
	}
	
}
