/*
 * Lays out tag tiles either in a scrolling grid (type 0, square cells) or in a workspace (any
 * other type, cells sized to fill the window below the tabs bar), with cell sizes derived from the
 * window, the spacing and the column and row counts. populateLayoutParams copies a tag's placement
 * into grid layout params, and onItemUpdated writes it back after a change. populateView fills
 * each tile's flipper pages with news previews and images. It starts flipping only when every page
 * can animate, and it installs hover listeners that pop an enlarged, animated copy of a tile into
 * the shared hover view. Text sizes grow with cell width through m_scale, set once in the
 * constructor.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.support.ViewCompat;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.view.PointerIcon;
import android.ext.view.animation.ReverseInterpolator;
import android.ext.widget.GridView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.TextViewUtils;
import android.ext.widget.ViewFlipper;
import android.ext.widget.Workspace;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Event;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.tasks.HomeTask;

public class TagsGridAdapter extends TagsAdapter {

	/** The view type. */
	private int m_type;

	/** The number of columns or rows. */
	private int m_numColumns, m_numRows;

	/** The total spacing. */
	private int m_spacing;

	/** The dimensions. */
	private int m_width, m_height;

	/** The size metrics. */
	private int DEFAULT_WIDTH = 100;
	/**
	 * Base text sizes are multiplied by m_scale before use. They are not final because
	 * initTextSizes raises them on large screens.
	 */
	private int COUNTER_SIZE = 32;
	private int NAME_SIZE = 16;
	private int PROVIDER_SIZE = 12;
	private int TITLE_SIZE = 14;

	/** The size scale. */
	private float m_scale;

	/** Constructor. */
	public TagsGridAdapter(BaseActivity activity, HomeTask home, int type) {
		super(activity, new int[] { R.layout.home_grid_item, R.layout.home_grid_more }, home);

		m_type = type;

		if (m_type == 0) {
			m_numColumns = getResources().getInteger(R.integer.grid_columns);
			m_numRows = getResources().getInteger(R.integer.grid_rows);
		}
		else {
			m_numColumns = getResources().getInteger(R.integer.workspace_columns);
			m_numRows = getResources().getInteger(R.integer.workspace_rows);
		}

		// The spacing separates adjacent cells and also pads both outer edges, so n cells use n +
		// 1 gaps.
		m_spacing = getResources().getDimensionPixelOffset(R.dimen.spacing_size);

		// Grid cells are square because the grid scrolls vertically, while workspace rows must fit
		// the window height.
		if (m_type == 0) {
			m_width = computeColumnWidth();
			m_height = m_width;
		}
		else {
			m_width = computeColumnWidth();
			m_height = computeRowHeight();
		}

		// Must run after m_width is set, because the scale is derived from it.
		initTextSizes();
	}

	/** Computes the width for columns. */
	private int computeColumnWidth() {

		int windowWidth = getActivity().getWindowWidth();
		int viewWidth = (m_numColumns + 1) * m_spacing;

		// Example: a 1080 px window with 3 columns and 12 px spacing gives (1080 - 48) / 3 = 344
		// px. Integer division drops leftover pixels.
		return (windowWidth - viewWidth) / m_numColumns;
	}

	/** Computes the height for rows. */
	private int computeRowHeight() {

		int windowHeight = getActivity().getWindowHeight();
		windowHeight -= getActivity().getTabsBarHeight();

		int viewHeight = (m_numRows + 1) * m_spacing;

		// Example: a 1920 px window with a 100 px tabs bar, 4 rows and 12 px spacing gives (1820 -
		// 60) / 4 = 440 px.
		return (windowHeight - viewHeight) / m_numRows;
	}

	public int getNumColumns() {
		return m_numColumns;
	}

	public int getNumRows() {
		return m_numRows;
	}

	public int getColumnWidth() {
		return m_width;
	}

	/** Returns the height of a row. */
	public int getRowHeight() {
		return m_height;
	}

	public int getSpacing() {
		return m_spacing;
	}

	/** Swaps column and row. */
	private static int swap(int position) {
		// Keeps everything above bit 16 and exchanges the two low bytes, so 0x00050203 becomes
		// 0x00050302. Applying it twice restores the input, which lets onItemUpdated undo
		// populateLayoutParams.
		int p = position >> 16;
		int x = position & 0xff;
		int y = (position >> 8) & 0xff;
		return (p << 16) | (x << 8) | y;
	}

	private static int left(int position) {
		// Reads the upper 16 bits as a signed short, so a stored 0xFFFF comes back as -1.
		return (short) (position >> 16);
	}

	private static int right(int position) {
		return (short) position;
	}

	private static int left_or(int old, int position) {
		// Replaces the upper half and keeps the lower one: old 0x00030007 with position 2 gives
		// 0x00020007.
		return (0x0000ffff & old) | (position << 16);
	}

	/**
	 * Replaces the lower half and keeps the upper one: old 0x00030007 with 9 gives 0x00030009. A
	 * -1 is stored as 0xFFFF and right reads it back as -1.
	 */
	private static int right_or(int old, int position) {
		return ((0xffff0000 & old)) | (0x0000ffff & position);
	}

	@Override
	protected void populateLayoutParams(ViewGroup.LayoutParams _lp, Tag tag) {
		if (_lp instanceof GridView.LayoutParams) {
			GridView.LayoutParams lp = (GridView.LayoutParams) _lp;

			if (tag != null) {
				// Workspace placement is stored whole. In landscape the packed column and row are
				// swapped together with the spans.
				if (lp instanceof Workspace.LayoutParams) {
					if (isLandscape()) {
						lp.position = swap(tag.position);
						lp.columnSpan = tag.height;
						lp.rowSpan = tag.width;
					}
					else {
						lp.position = tag.position;
						lp.columnSpan = tag.width;
						lp.rowSpan = tag.height;
					}
				}
				else {
					// Plain grids keep separate layouts per orientation in one tag: portrait in
					// the upper 16 bits, landscape in the lower 16.
					if (isLandscape()) {
						lp.position = right(tag.position);
						lp.columnSpan = right(tag.width);
						lp.rowSpan = right(tag.height);
					}
					else {
						lp.position = left(tag.position);
						lp.columnSpan = left(tag.width);
						lp.rowSpan = left(tag.height);
					}
				}
			}
			else {
				// The untagged item takes a single cell at position -1 and can be neither dragged
				// nor deleted.
				lp.position = -1;
				lp.columnSpan = 1;
				lp.rowSpan = 1;
			}

			// Spans are clamped to at least one, so a zero half (for example, one never written
			// for this orientation) still occupies a cell.
			lp.columnSpan = Math.max(lp.columnSpan, 1);
			lp.rowSpan = Math.max(lp.rowSpan, 1);

			lp.draggable = (tag != null);
			lp.deletable = (tag != null);
		}
		else {
			_lp.width = m_width;
			_lp.height = m_height;
		}
	}

	@Override
	protected void onItemUpdated(int type, View view, Tag tag) {
		// Mirrors populateLayoutParams in reverse. The workspace swap undoes itself, and
		// left_or/right_or leave the other orientation's half untouched. super receives the tag
		// with these fields already updated.
		if (view.getLayoutParams() instanceof GridView.LayoutParams) {
			GridView.LayoutParams lp = (GridView.LayoutParams) view.getLayoutParams();

			if (tag != null) {
				if (lp instanceof Workspace.LayoutParams) {
					if (isLandscape()) {
						tag.position = swap(lp.position);
						tag.width = lp.rowSpan;
						tag.height = lp.columnSpan;
					}
					else {
						tag.position = lp.position;
						tag.width = lp.columnSpan;
						tag.height = lp.rowSpan;
					}
				}
				else {
					if (isLandscape()) {
						tag.position = right_or(tag.position, lp.position);
						tag.width = right_or(tag.width, lp.columnSpan);
						tag.height = right_or(tag.height, lp.rowSpan);
					}
					else {
						tag.position = left_or(tag.position, lp.position);
						tag.width = left_or(tag.width, lp.columnSpan);
						tag.height = left_or(tag.height, lp.rowSpan);
					}
				}
			}
		}

		super.onItemUpdated(type, view, tag);
	}

	/* Scales the text sizes for large screens. */
	private void initTextSizes() {
		// On large screens the reference width doubles and most text sizes increase.
		if (isLarge()) {
			DEFAULT_WIDTH = 200;
			COUNTER_SIZE = 40;
			NAME_SIZE = 16;
			PROVIDER_SIZE = 12 + 2;
			TITLE_SIZE = 14 + 2;
		}

		// The scale is cell width over the reference width in pixels, floored at 1 so text only
		// grows. Example: 344 px cells against a 300 px reference give about 1.15.
		m_scale = m_width / (float) dip(DEFAULT_WIDTH);
		m_scale = Math.max(m_scale, 1f);
	}

	/* Scales the text size. */
	private float getTextSize(float textSize) {
		return m_scale * textSize;
	}

	/* Starts an animation. */
	private void startAnimation(View view, Animation anim) {
		view.startAnimation(anim);
		// The animation is kept as the view's tag so hideHover can retrieve it. This replaces any
		// earlier tag on that view.
		view.setTag(anim);
	}

	/* Returns the animation object of a view. */
	private Animation getAnimation(View view) {
		return (Animation) view.getTag();
	}

	/* Checks if the animation has started. */
	private boolean hasStarted(Animation anim) {
		long now = AnimationUtils.currentAnimationTimeMillis();
		// The animation counts as started once its start time plus its start offset has been
		// reached.
		return (anim.getStartTime() + anim.getStartOffset() <= now);
	}

	/* Shows the hover view for an item. */
	private void showHoverForView(final View hover, View view) {

		GridView.LayoutParams lp = (GridView.LayoutParams) view.getLayoutParams();

		// Tiles that span more than one cell in both directions get no hover: a 2x2 tile returns
		// here, while a 2x1 tile continues.
		if (lp.columnSpan != 1 && lp.rowSpan != 1) {
			return;
		}

		GridView.LayoutParams lp1 = new GridView.LayoutParams();
		// The hover is at least 2x2, so a 1x1 tile becomes 2x2 and a 3x1 tile becomes 3x2. The
		// grid params are set first so that populateView lays out the enlarged preview, and they
		// are then swapped for frame params.
		lp1.columnSpan = Math.max(lp.columnSpan, 2);
		lp1.rowSpan = Math.max(lp.rowSpan, 2);
		hover.setLayoutParams(lp1);
		populateView(hover, (Tag) view.getTag()); // reads columnSpan and rowSpan
		hover.setVisibility(View.VISIBLE);

		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(0, 0);
		// Pixel size of a span: with 344 px cells and 12 px spacing, two columns give 344 + 356 =
		// 700 px.
		lp2.width = m_width + (lp1.columnSpan - 1) * (m_spacing + m_width);
		lp2.height = m_height + (lp1.rowSpan - 1) * (m_spacing + m_height);
		hover.setLayoutParams(lp2);

		View parent = (View) view.getParent();

		int x = parent.getLeft();
		int y = parent.getTop();
		int w = parent.getWidth();
		int h = parent.getHeight();
		int W = lp2.width;
		int H = lp2.height;

		// Centres the hover over the tile's container. sx and sy are the starting scales: a 1x1
		// tile grown to 2x2 starts at 0.5, so the animation grows from the tile's own size.
		int dx = x + (w - W) / 2;
		int dy = y + (h - H) / 2;
		float sx = (float) (lp.columnSpan) / lp1.columnSpan;
		float sy = (float) (lp.rowSpan) / lp1.rowSpan;
		float px = 0.5f;
		float py = 0.5f;

		// If centring would spill past the left or top edge, the hover aligns to that edge and
		// scales from it instead of from the centre. A right-edge overflow likewise aligns right
		// edges with pivot 1.
		if (dx < 0) {
			dx = x;
			px = 0;
		}
		if (dy < 0) {
			dy = y;
			py = 0;
		}

		int windowWidth = getActivity().getWindowWidth();
		if (dx + W > windowWidth) {
			dx = x + (w - W);
			px = 1;
		}

		// In the grid, the bottom limit is the scroll range, and the final y is shifted by the
		// scroll offset to convert content coordinates into on-screen ones. The workspace uses the
		// window height instead.
		if (m_type == 0) {
			GridView grid = (GridView) getActivity().findViewById(R.id.grid_);
			parent = grid;

			int windowHeight = grid.getScrollRange();
			if (dy + H > windowHeight) {
				dy = y + (h - H);
				py = 1;
			}

			dy -= grid.getScrollOffset();
		}
		else {
			Workspace workspace = (Workspace) getActivity().findViewById(R.id.workspace_);
			parent = workspace;

			int windowHeight = getActivity().getWindowHeight();
			if (dy + H > windowHeight) {
				dy = y + (h - H);
				py = 1;
			}
		}

		// The container's padding is added because the tile coordinates exclude it.
		dx += parent.getPaddingLeft();
		dy += parent.getPaddingTop();

		lp2.setMargins(dx, dy, 0, 0);

		// Grows the hover by its background padding and moves the margins back, so the content
		// area, not the background frame, fills the computed rectangle.
		Rect padding = new Rect();
		hover.getBackground().getPadding(padding);
		lp2.width += (padding.left + padding.right);
		lp2.height += (padding.top + padding.bottom);
		lp2.leftMargin -= padding.left;
		lp2.topMargin -= padding.top;

		// The scale-up and fade-in wait 500 ms, so a pointer that leaves earlier lets hideHover
		// cancel the animation before anything shows.
		AnimationSet anim = new AnimationSet(true);
		anim.addAnimation(new ScaleAnimation(sx, 1, sy, 1, Animation.RELATIVE_TO_SELF, px, Animation.RELATIVE_TO_SELF, py));
		anim.addAnimation(new AlphaAnimation(0, 1));
		anim.setStartOffset(500);
		anim.setDuration(300);
		startAnimation(hover, anim);
	}

	private void hideHover(final View hover) {
		Animation anim = getAnimation(hover);
		// An animation that has already begun is reversed. If it has fully ended, it replays at
		// once without the delay. A pending animation is simply cleared.
		if (hasStarted(anim)) {
			anim.setInterpolator(new ReverseInterpolator(anim.getInterpolator()));
			if (anim.hasEnded()) {
				anim.setStartOffset(0);
				startAnimation(hover, anim);
			}
		}
		else {
			hover.clearAnimation();
		}

		hover.setVisibility(View.GONE);
		// Recycling clears the hover's images and resets its flipper for the next tile.
		recycleView(hover, null);
	}

	@Override
	protected void populateView(final View view, final Tag tag) {
		View rainbow = findViewById(view, R.id.rainbow);
		rainbow.setVisibility(tag.isRainbow() ? View.VISIBLE : View.GONE);

		// The flag is a quarter of a cell in each direction. The RSS check runs second, so its
		// icon wins when a tag is both international and RSS.
		ImageView flag = (ImageView) findViewById(view, R.id.flag);
		flag.getLayoutParams().width = m_width / 4;
		flag.getLayoutParams().height = m_height / 4;
		flag.setVisibility(View.GONE);

		if (tag.isInternational()) {
			ImageViewUtils.setImageBitmap(flag, API.getProviderIconUrl(getContext(), API.getTagFlagIconUrl(tag), 0, 0, 40));
			flag.setVisibility(View.VISIBLE);
		}

		if (tag.isRSS()) {
			ImageViewUtils.setImageBitmap(flag, API.getProviderIconUrl(getContext(), 666, 40));
			flag.setVisibility(View.VISIBLE);
		}

		ViewFlipper flipper = (ViewFlipper) findViewById(view, R.id.flipper);
		flipper.setFlipInterval(5000);

		// The event's media is the shared image. Otherwise, a first flow item with an empty title
		// supplies its first media and is skipped, so the pages start at flow index 1.
		String url = null;
		Event event = API.getEvent(tag);
		if (event != null) {
			url = event.mediaUrl;
		}

		int idx = (tag.flow.size() > 0 && tag.flow.get(0).title.equals("")) ? 1 : 0;
		if (url == null && idx > 0 && tag.flow.get(0).medias.size() > 0) {
			url = tag.flow.get(0).medias.get(0).url;
		}

		// Flipping needs no shared image, and every page must report that it can animate. A 2x2
		// tile whose three pages all load images flips, while a 1x2 tile never does.
		boolean animate = url == null;
		for (int i = 0, l = flipper.getChildCount(); i < l; ++i) {
			View child = flipper.getChildAt(i);
			animate &= populateView(view, child, i, tag, tag.flow.size() > idx + i ? tag.flow.get(idx + i) : null, url);
			updateScrim(child);
		}

		// When not flipping, only the first page stays visible.
		for (int i = 0, l = flipper.getChildCount(); i < l; ++i) {
			View child = flipper.getChildAt(i);
			child.setVisibility(i == 0 || animate ? View.VISIBLE : View.GONE);
		}

		if (animate) {
			// An already flipping flipper keeps its current page instead of restarting at page 0.
			if (!flipper.isFlipping()) {
				flipper.setAnimateFirstView(false);
				flipper.setDisplayedChild(0);
				flipper.startFlipping();
			}
			else {
				flipper.setDisplayedChild(flipper.getDisplayedChild());
			}
		}
		else {
			flipper.stopFlipping();
			flipper.setAnimateFirstView(false);
			flipper.setDisplayedChild(0);
		}

		TextView counter = (TextView) findViewById(view, R.id.counter);
		counter.setTextSize(getTextSize(COUNTER_SIZE));
		counter.setText(NumberFormat.ellipsize(tag.newCount, 100));
		// The counter shows only when counters are enabled, the tag has new items and the tag is
		// not sorted.
		counter.setVisibility(getActivity().hasCounters() && tag.newCount > 0 && !tag.isSorted() ? View.VISIBLE : View.GONE);

		View new_ = findViewById(view, R.id.new_);
		new_.setVisibility(getActivity().isNew(tag.id) ? View.VISIBLE : View.GONE);

		// Hover handling is installed only for tiles placed with grid layout params.
		if (view.getLayoutParams() instanceof GridView.LayoutParams) {
			ViewCompat.setOnHoverListener(view, new ViewCompat.OnHoverListener() {

				@Override
				public boolean onHover(final View view, MotionEvent event) {
					if (getActivity().isDestroyed())
						return false;

					final View hover = getActivity().findViewById(R.id.hover);
					// While the hover is visible, the tile ignores everything except a hover
					// enter, so moving onto another tile retargets the popup.
					if (hover.getVisibility() == View.VISIBLE) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_HOVER_ENTER:
								break;
							default:
								return false;
						}
					}

					switch (event.getAction()) {
						case MotionEvent.ACTION_HOVER_ENTER:
							PointerIcon.setPointerIcon(10);
							showHoverForView(hover, view);
							// A fresh listener replaces the one on the shared hover view at each
							// show. Its m_entered flag ensures that an exit only hides the hover
							// after the pointer has actually entered it.
							ViewCompat.setOnHoverListener(hover, new ViewCompat.OnHoverListener() {

								private boolean m_entered = false;

								@Override
								public boolean onHover(View hover, MotionEvent event) {
									if (getActivity().isDestroyed())
										return false;

									if (hover.getVisibility() == View.VISIBLE) {
										switch (event.getAction()) {
											case MotionEvent.ACTION_HOVER_ENTER:
												PointerIcon.setPointerIcon(10);
												m_entered = true;
												break;
										}

										// Any hover event during a home animation hides the popup.
										if (m_home.isAnimating()) {
											hover.setVisibility(View.GONE);
										}

										if (!m_entered) {
											return true;
										}

										switch (event.getAction()) {
											case MotionEvent.ACTION_HOVER_EXIT:
												PointerIcon.setPointerIcon(1);
												hideHover(hover);
												break;
										}

										return true;
									}

									return false;
								}
							});
							break;
						case MotionEvent.ACTION_HOVER_EXIT:
							PointerIcon.setPointerIcon(1);
							break;
					}

					return true;
				}
			});
		}
	}

	/**
	 * Fills one flipper page and returns whether this page can take part in flipping. The news
	 * preview appears only for tiles wider than one column that have a news item.
	 */
	private boolean populateView(final View parent, final View view, final int index, final Tag tag, final News news, String url) {
		TextView name = (TextView) findViewById(view, R.id.name);
		name.setTextSize(getTextSize(NAME_SIZE));
		name.setText(tag.name);

		View preview = findViewById(view, R.id.preview);
		preview.setVisibility(View.VISIBLE);

		ViewGroup.LayoutParams _lp = parent.getLayoutParams();
		GridView.LayoutParams lp = _lp instanceof GridView.LayoutParams ? (GridView.LayoutParams) _lp : null;

		if (lp == null || lp.columnSpan <= 1 || news == null) {
			preview.setVisibility(View.GONE);
		}
		else {
			ImageView icon = (ImageView) findViewById(view, R.id.icon);
			ImageViewUtils
					.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, (int) getTextSize(PROVIDER_SIZE * 16 / 12)));

			TextView provider = (TextView) findViewById(view, R.id.provider);
			provider.setTextSize(getTextSize(PROVIDER_SIZE));
			provider.setText(news.provName);

			TextView date = (TextView) findViewById(view, R.id.date);
			date.setTextSize(getTextSize(PROVIDER_SIZE));
			date
					.setText(DateUtils.getRelativeTimeSpanString(getContext(), news.pubDate,
							com.solvarex.appygeekchina.cms.API.currentTimeMillis()));

			View flag = findViewById(parent, R.id.flag);
			boolean hasFlag = flag.getVisibility() == View.VISIBLE;

			TextView title = (TextView) findViewById(view, R.id.title);
			// Taller tiles get a bold title at 1.5 times the size. The line limit is two per row
			// (4 lines for rowSpan 2), except one line for a flagged single-row tile on a phone.
			title.setTypeface(lp.rowSpan > 1 ? Typeface_CONDENSED_BOLD : Typeface_CONDENSED);
			title.setTextSize(getTextSize(lp.rowSpan > 1 ? 1.5f * TITLE_SIZE : TITLE_SIZE));
			title.setText(news.title);
			TextViewUtils.setTextLocale(title, news.locale);
			title.setMaxLines(hasFlag && !isTablet() && lp.rowSpan == 1 ? 1 : lp.rowSpan * 2);

			// Hover copies get no click listener, so only the real tile opens the item.
			if (parent.getId() != R.id.hover) {
				preview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onItemClick(0, view, index, tag, news);
					}
				});
			}

			// The right margin is 15% of two cells plus a gap: (344 + 12 + 344) * 15 / 100 = 105
			// px.
			int margin = (m_width + m_spacing + m_width) * 15 / 100;
			((ViewGroup.MarginLayoutParams) preview.getLayoutParams()).rightMargin = margin;
		}

		int width = m_width;
		int height = m_height;

		boolean animate = false;
		if (lp != null) {
			// Computes the tile's pixel size for the image request, with the same formula as the
			// hover.
			width += (lp.columnSpan - 1) * (m_spacing + width);
			height += (lp.rowSpan - 1) * (m_spacing + height);
			animate = lp.columnSpan > 1 && lp.rowSpan > 1;
		}

		// A page's own media is used only when there is no shared image.
		if (url == null && news != null && news.medias.size() > 0) {
			url = news.medias.get(0).url;
		}

		ImageView img = (ImageView) findViewById(view, R.id.img);
		// Only the first page loads a real image unless the tile spans several cells in both
		// directions. Every other case shows the default image and reports no animation.
		if (url != null && (index == 0 || animate) && shouldLoadImages()) {
			url = API.getImageUrl(getContext(), url, width, height, 34);
			ImageViewUtils.setImageBitmap(img, url);
		}
		else {
			ImageViewUtils.setImageResource(img, R.drawable.default_image);
			animate = false;
		}

		return animate;
	}

	@Override
	protected void recycleView(View view, Tag tag) {
		// Clears each page's image and stops flipping, returning to the first page so a reused
		// view starts clean.
		ViewFlipper flipper = (ViewFlipper) findViewById(view, R.id.flipper);

		for (int i = 0, l = flipper.getChildCount(); i < l; ++i) {
			View child = flipper.getChildAt(i);
			ImageViewUtils.setImageBitmap((ImageView) findViewById(child, R.id.img), null);
		}

		flipper.stopFlipping();
		flipper.setAnimateFirstView(false);
		flipper.setDisplayedChild(0);
	}
}
