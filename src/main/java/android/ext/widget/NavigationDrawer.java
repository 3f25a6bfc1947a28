/*
 * Wraps an activity's existing content in an inflated drawer layout: the first child of the
 * content frame moves into a refresh layout, and the toolbar, scrims and drawer width are set up
 * around it. Menu rows live in two adapters behind two lists, and the add methods append to the
 * adapter picked by m_index until a split divider moves them to the second one. The listener's
 * onCreateItems runs once when it is first set, and onPrepareItems runs when the drawer starts
 * moving from a closed, idle state. After onPrepareItems, a posted onLayout may fold the second
 * list into the first and fix the top padding. Clicks report the row id to onItemSelected, unless
 * the row is already selected, and then close the drawer.
 */
package android.ext.widget;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.ext.view.ViewUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.appygeekchina.R;

public class NavigationDrawer implements OnApplyWindowInsetsListener, DrawerLayout.DrawerListener {

	private Activity m_context;
	private DrawerLayout m_layout;
	private ViewGroup m_content;
	private View m_drawer;
	/**
	 * Index 0 is the top list and index 1 the second list, kept parallel with m_adapters.
	 */
	private ListView[] m_lists;
	private MenuAdapter[] m_adapters;
	/**
	 * Chooses which adapter the add methods fill: 0 until addDivider(true), then 1.
	 */
	private int m_index;

	/**
	 * Stays 0 until onApplyWindowInsets first runs, so padding derived from it is 0 before that.
	 */
	private int m_statusBarHeight;
	/**
	 * Row id drawn as selected, or -1 for none; clicking the selected row does not call
	 * onItemSelected again.
	 */
	private int m_selected = -1;

	public static interface DrawerListener {
		public void onCreateItems();
		public void onPrepareItems();
		public void onItemSelected(int id);
	}

	private DrawerListener m_listener;

	/**
	 * One drawable is reused, and setStatusBarColor only recolours it.
	 */
	private ColorDrawable COLOR = new ColorDrawable(Color.TRANSPARENT);
	/**
	 * Holds dp until the constructor scales it to pixels, for example 16 at density 2.0 becomes 32
	 * px.
	 */
	private int SCROLL_THRESHOLD = 16; // dp

	/**
	 * Its tag holds a Boolean with the overlay's last shown state, which showOverlay compares
	 * against.
	 */
	private View m_overlay = null;
	private ActionBarDrawerToggle m_toggle;

	/**
	 * Set once onCreateItems has run, so a later listener does not rebuild the items.
	 */
	private boolean m_created = false;
	/**
	 * True from the first drawer state change until the drawer is idle and closed again, so
	 * onPrepareItems runs once per opening.
	 */
	private boolean m_prepared = false;

	public NavigationDrawer(final Activity context) {
		m_context = context;

		// Needs a content view already set: child 0 of the content frame is detached here and
		// re-added inside the refresh layout below, since a view with a parent cannot be added
		// elsewhere.
		ViewGroup parent = (ViewGroup) context.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);

		LayoutInflater inflater = LayoutInflater.from(context);
		m_layout = (DrawerLayout) inflater.inflate(R.layout.navigation_drawer, null, false);
		m_layout.setDrawerListener(this);
		// The toolbar and refresh layout are found through the activity, so these lookups work
		// only after this attach.
		parent.addView(m_layout, 0);

		m_content = (ViewGroup) m_layout.findViewById(R.id.drawer_content);

		Toolbar toolbar = getToolbar();
		toolbar.setNavigationIcon(ResourcesUtils.getDrawable(context, com.helpshift.R.attr.homeAsUpIndicator));
		context.setSupportActionBar(toolbar);

		ImageView scrim = (ImageView) m_layout.findViewById(R.id.action_bar_scrim);
		scrim.setImageDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM));
		// The scrim spans twice the action bar height, for example 112 px for a 56 px bar.
		scrim.getLayoutParams().height = 2 * getActionBarHeight();

		SwipeRefreshLayout refresh = getRefreshLayout();
		// Starts the refresh indicator below the action bar rather than under it.
		refresh.setProgressViewOffset(0, getActionBarHeight());
		refresh.addView(content);

		m_drawer = m_layout.findViewById(R.id.drawer);
		int width = m_drawer.getLayoutParams().width;
		// Caps the drawer at the window width minus one action bar height, for example 360 - 56 =
		// 304, so a 320 px layout width shrinks to 304.
		int maxWidth = context.getWindowRect().width() - getActionBarHeight();
		m_drawer.getLayoutParams().width = Math.min(width, maxWidth);

		ListView list1 = (ListView) m_layout.findViewById(R.id.drawer_list1);
		MenuAdapter adapter1 = new MenuAdapter(context);
		list1.setAdapter(adapter1);
		list1.setOnItemClickListener(ITEM_LISTENER);
		ListView list2 = (ListView) m_layout.findViewById(R.id.drawer_list2);
		MenuAdapter adapter2 = new MenuAdapter(context);
		list2.setAdapter(adapter2);
		list2.setOnItemClickListener(ITEM_LISTENER);

		m_lists = new ListView[] {list1, list2};
		m_adapters = new MenuAdapter[] {adapter1, adapter2};
		m_index = 0;

		View overlay = m_layout.findViewById(R.id.drawer_overlay);
		float density = context.getResources().getDisplayMetrics().density;
		SCROLL_THRESHOLD = (int) (SCROLL_THRESHOLD * density);
		// Only the first list drives the overlay.
		setupOverlay(list1, overlay);

		setStatusBarColor(getStatusBarColor());
		ViewCompat.setOnApplyWindowInsetsListener(m_drawer, this);
	}

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Records the top inset for list and profile padding, and sizes the status bar scrim to
        // match.
        m_statusBarHeight = insets.getSystemWindowInsetTop();
        View scrim = m_layout.findViewById(R.id.status_bar_scrim);
        scrim.getLayoutParams().height = m_statusBarHeight;
        scrim.setVisibility(View.VISIBLE);
        // Returns the insets with the system window part consumed, so they are not applied again
        // below the drawer.
        return insets.consumeSystemWindowInsets();
    }

    private int getStatusBarHeight() {
    	return m_statusBarHeight;
    }

	public void setDrawerEnabled(boolean enabled) {
		// Locked closed keeps the drawer shut and ignores swipes.
		m_layout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void setDrawerToggleEnabled(boolean enabled) {
		// Passing false changes nothing, and any toggle made earlier stays.
		if(enabled) {
			// Passes 0 for both the open and close description resources, then syncs the indicator
			// with the drawer's current state.
			m_toggle = new ActionBarDrawerToggle(m_context, m_layout, 0, 0);
			m_toggle.syncState();
			ActionBar actionBar = m_context.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
		}
	}

	public void addContentView(View view, ViewGroup.LayoutParams params) {
		m_content.addView(view, params);
	}

	public void setStatusBarColor(int color) {
		COLOR.setColor(color);
		m_layout.setStatusBarBackground(COLOR);
	}

	public int getStatusBarColor() {
		return ResourcesUtils.getColor(m_context, R.attr.windowStatusBackground);
	}

	public Toolbar getToolbar() {
		return (Toolbar) m_context.findViewById(com.helpshift.R.id.action_bar);
	}

	public int getActionBarHeight() {
		return ResourcesUtils.getDimensionPixelSize(m_context, com.helpshift.R.attr.actionBarSize);
	}

	public SwipeRefreshLayout getRefreshLayout() {
		return (SwipeRefreshLayout) m_context.findViewById(R.id.refresh_layout);
	}

	/**
	 * A resource id of 0 means none and yields null, which the rows treat as no label or no icon.
	 */
	private String getString(int labelId) {
		return labelId != 0 ? m_context.getResources().getString(labelId) : null;
	}

	private Drawable getDrawable(int iconId) {
		return iconId != 0 ? m_context.getResources().getDrawable(iconId) : null;
	}

	public void setSelectedItem(int id) {
		// Only records the id; rows show the new highlight when populateView next binds them.
		m_selected = id;
	}

	public void setProfile(int id, String name, Drawable icon, String url, String email, int[] actions, boolean new_) {
		// Always goes to the top of the first adapter, whatever m_index is, so each call adds
		// another profile row.
		m_adapters[0].insert(new MenuItem(MenuAdapter.PROFILE, id, name, icon, url, email, actions, new_), 0);
	}

	public void addItem(int id, int labelId, int iconId, String info, boolean new_) {
		addItem(id, getString(labelId), getDrawable(iconId), info, new_);
	}

	public void addItem(int id, String label, Drawable icon, String info, boolean new_) {
		m_adapters[m_index].add(new MenuItem(MenuAdapter.ITEM, id, label, icon, null, info, null, new_));
	}

	public void addItem(int id, String label, String url, String info, boolean new_) {
		// No icon is given, so populateView loads the image from the url over a placeholder
		// background.
		m_adapters[m_index].add(new MenuItem(MenuAdapter.ITEM, id, label, null, url, info, null, new_));
	}

	public void addSubheader(int labelId) {
		addSubheader(getString(labelId));
	}

	public void addSubheader(String label) {
		m_adapters[m_index].add(new MenuItem(MenuAdapter.SUBHEADER, label));
	}

	/**
	 * A split moves later rows to the second list, and a second split throws. Without a split, a
	 * divider row is added to the current list.
	 */
	public void addDivider(boolean split) {
		if(split) {
			if(m_index == 1)
				throw new IllegalStateException("Navigation drawer already splitted");
			m_index++;
		} else
			m_adapters[m_index].add(new MenuItem(MenuAdapter.DIVIDER));
	}

	/**
	 * Also drops the profile row, because it lives in the first adapter.
	 */
	public void removeAllItems() {
		for(int i = 0; i < 2; i++)
			m_adapters[i].clear();
		m_index = 0;
	}

	/**
	 * Runs posted after onPrepareItems, once the first list has laid out its rows. If every row of
	 * the first list is visible, the second list's rows are appended behind a divider and the
	 * second list is emptied, which also turns the overlay off. The top padding is the status bar
	 * height plus the bottom padding, for example 24 + 8 = 32, but it is 0 when a profile row
	 * leads, because that row pads itself.
	 */
	private void onLayout() {
		int _paddingTop = m_lists[0].getPaddingTop();
		int paddingTop = (m_adapters[0].getItemViewType(0) != MenuAdapter.PROFILE) ? getStatusBarHeight() + m_lists[0].getPaddingBottom() : 0;
		int first = m_lists[0].getFirstVisiblePosition();
		int last = m_lists[0].getLastVisiblePosition();
		int count = m_adapters[0].getCount();
		// For example, with 5 rows, first 0 and last 4 means the whole list fits, so the merge
		// happens.
		if(first == 0 && last == count - 1) {
			m_adapters[0].add(new MenuItem(MenuAdapter.DIVIDER));
			for(MenuItem e : m_adapters[1].getItems())
				m_adapters[0].add(e);
			m_adapters[1].clear();
			m_index = 0;
		}
		if(paddingTop != _paddingTop) {
			ViewUtils.setPaddingTop(m_lists[0], paddingTop);
			// Scrolls back to the first row at the new offset, so the changed padding shows at
			// once.
			m_lists[0].setSelectionFromTop(0, paddingTop);
		}
		m_lists[0].requestLayout();
		m_lists[1].requestLayout();
	}

	private final AdapterView.OnItemClickListener ITEM_LISTENER = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(m_listener != null) {
				// Looks up the clicked row by its id in the first adapter, then in the second.
				MenuItem item = m_adapters[0].getItem(id);
				if(item == null)
					item = m_adapters[1].getItem(id);
				if(item.id != m_selected)
					m_listener.onItemSelected(item.id);
			}
			// Closes the drawer whether or not a listener is set.
			m_layout.closeDrawers();
		}
	};

	/**
	 * Set on the profile row's action views and reports each view's own id as the selected id.
	 */
	private final View.OnClickListener LISTENER = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if(m_listener != null)
				m_listener.onItemSelected(view.getId());
			m_layout.closeDrawers();
		}
	};

	private void setupOverlay(ListView list, View overlay) {
		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {}
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With no rows there is no child to measure, so it returns early.
				if(totalItemCount == 0) return;
				// Measures how far the first row has scrolled past the padding. For example,
				// padding 32 and child top 10 give 22 px, which with a 32 px threshold keeps the
				// overlay shown.
				int scrollY = listView.getPaddingTop() - listView.getChildAt(0).getTop();
				if(firstVisibleItem == 0 && scrollY < SCROLL_THRESHOLD)
					showOverlay(true);
				else
					showOverlay(false);
			}
		});
		m_overlay = overlay;
		// Starts as shown, matching the overlay's initial state.
		m_overlay.setTag(true);
	}

	private void showOverlay(boolean visible) {
		// Without rows in the second list, the overlay is hidden at once with no animation, and
		// its tag is reset.
		if(!hasOverlay()) {
			m_overlay.clearAnimation();
			m_overlay.setVisibility(View.GONE);
			m_overlay.setTag(false);
		} else {
			boolean old = (Boolean) m_overlay.getTag();
			// Animates only when the state changes, so repeated scroll events do not restart the
			// animation.
			if(visible != old) {
				Animation anim;
				if(visible) {
					// Slides up from one overlay height below its resting place over 300 ms.
					anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1, Animation.ABSOLUTE, 0);
					anim.setDuration(300);
					m_overlay.setVisibility(View.VISIBLE);
					m_overlay.startAnimation(anim);
				} else {
					// Slides down by its own height over 300 ms.
					anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 1);
					anim.setDuration(300);
					m_overlay.startAnimation(anim);
					m_overlay.setVisibility(View.GONE);
				}
				m_overlay.setTag(visible);
			}
		}
	}

	private boolean hasOverlay() {
		return m_adapters[1].getCount() > 0;
	}

	public boolean isOpened() {
		return m_layout.isDrawerOpen(m_drawer);
	}

	public void open() {
		m_layout.openDrawer(m_drawer);
	}

	public void close() {
		m_layout.closeDrawer(m_drawer);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
        // The first state change after the drawer was idle and closed prepares the items. onLayout
        // is posted so that it sees the lists after they lay out the new rows.
        if(m_listener != null && !m_prepared) {
        	m_listener.onPrepareItems();
        	m_layout.post(new Runnable() {

				@Override
				public void run() {
					onLayout();
				}
			});
			m_prepared = true;
		}
        // Resets only once the drawer is idle and closed, so the next opening prepares again.
        if(newState == DrawerLayout.STATE_IDLE && !isOpened())
        	m_prepared = false;
	}
	@Override
	public void onDrawerOpened(View view) {}
	@Override
	public void onDrawerClosed(View view) {}
	@Override
	public void onDrawerSlide(View view, float offset) {}

	public void setDrawerListener(DrawerListener listener) {
		m_listener = listener;
		// onCreateItems fires for the first non-null listener only.
		if(m_listener != null && !m_created) {
			m_listener.onCreateItems();
			m_created = true;
		}
	}

	private class MenuAdapter extends ArrayAdapter<MenuItem> {

		/**
		 * These type values match the order of the layout array passed to super, so each type
		 * picks its own layout.
		 */
		public static final int PROFILE = 0;
		public static final int ITEM = 1;
		public static final int SUBHEADER = 2;
		public static final int DIVIDER = 3;

		private Drawable m_background;
		private int[] m_colors;

		private Drawable m_default;

		public MenuAdapter(Context context) {
			super(context, new int[] { R.layout.navigation_drawer_profile, R.layout.navigation_drawer_item, R.layout.navigation_drawer_subheader, R.layout.navigation_drawer_divider });

			int foregroundColor = ResourcesUtils.getColor(context, android.R.attr.colorForeground);
			// Keeps the foreground RGB and sets alpha 0x20, for example 0xFF000000 becomes
			// 0x20000000, for the selected row's background.
			m_background = new ColorDrawable((foregroundColor & 0xFFFFFF) | 0x20000000);

			// Index 0 is the normal text colour and index 1 the selected accent.
			m_colors = new int[] {
					ResourcesUtils.getColorStateList(context, android.R.attr.textColorPrimary).getDefaultColor(),
					ResourcesUtils.getColor(context, com.helpshift.R.attr.colorAccent)
			};

			m_default = new LayerDrawable(new Drawable[] {
					ResourcesUtils.getDrawable(context, android.R.attr.galleryItemBackground),
					context.getResources().getDrawable(R.drawable.default_image)
			});
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).type;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only profile and item rows take clicks, while subheaders and dividers do not.
			return (getItem(position).type == 0 || getItem(position).type == 1);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		protected void populateView(int type, View view, int position, MenuItem item) {

			switch(item.type) {
				case DIVIDER:
					break;
				// Has no break and falls through to the shared label and icon code. It first pads
				// every child after the first, except the new badge, by the status bar height plus
				// its bottom padding.
				case PROFILE: {
					ViewGroup parent = (ViewGroup) view;
					int childCount = parent.getChildCount();
					for(int i = 1; i < childCount; i++) {
						View child = parent.getChildAt(i);
						if(child.getId() != R.id.new_)
							ViewUtils.setPaddingTop(child, getStatusBarHeight() + child.getPaddingBottom());
					}
				}
				default:
					TextView label = (TextView) view.findViewById(R.id.label);
					label.setText(item.label);
					// Subheaders show only their label.
					if(item.type == SUBHEADER) break;
					ImageView icon = (ImageView) view.findViewById(com.helpshift.R.id.icon);
					Drawable d = item.icon;
					if(item.type == PROFILE) {
						// For a layered profile icon, layer 1 becomes the image view's foreground
						// and layer 0 the picture.
						if(d instanceof LayerDrawable) {
							((ImageView_) icon).setForeground(((LayerDrawable) d).getDrawable(1));
							d = ((LayerDrawable) d).getDrawable(0);
						} else
							((ImageView_) icon).setForeground(null);
					}
					// With a url, the icon or placeholder sits behind the loaded image, which is
					// centre-cropped. Otherwise the drawable is shown directly, and the
					// placeholder is shown only when there is none.
					if(item.url != null) {
						if(d == null)
							d = m_default;
						icon.setBackgroundDrawable(d);
						ImageViewUtils.setImageBitmap(icon, item.url);
						icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
						icon.setBackgroundDrawable((d == null) ? m_default : null);
						icon.setImageDrawable(d);
						icon.setTag(null);
						icon.setScaleType(ImageView.ScaleType.CENTER);
					}
					TextView info = (TextView) view.findViewById(com.helpshift.R.id.info);
					info.setText(item.info);
					info.setVisibility((item.info != null) ? View.VISIBLE : View.GONE);
					// Each action id must exist in the row's view, because its click listener is
					// set without a null check.
					if(item.actions != null)
						for(int action : item.actions)
							view.findViewById(action).setOnClickListener(LISTENER);
					View new_ = view.findViewById(R.id.new_);
					new_.setVisibility(item.new_ ? View.VISIBLE : View.GONE);
					// Only item rows get a highlight; url images get filter colour 0, which leaves
					// them untinted.
					if(item.type == ITEM) {
						boolean selected = (item.id == m_selected);
						if(selected) {
							view.setBackgroundDrawable(m_background);
							label.setTextColor(m_colors[1]);
							icon.setColorFilter((item.url == null) ? m_colors[1] : 0);
						} else {
							view.setBackgroundDrawable(null);
							label.setTextColor(m_colors[0]);
							icon.setColorFilter((item.url == null) ? m_colors[0] : 0);
						}
					}
			}
		}
	}

	/**
	 * The shorter constructors serve subheaders, which carry a label, and dividers, which carry
	 * nothing, with id 0 and no icon, url, info or actions.
	 */
	private static class MenuItem {

		public int type;
		public int id;
		public String label;
		public Drawable icon;
		public String url;
		public String info;
		public int[] actions;
		public boolean new_;

		public MenuItem(int type, int id, String label, Drawable icon, String url, String info, int[] actions, boolean new_) {
			this.type = type;
			this.id = id;
			this.label = label;
			this.icon = icon;
			this.url = url;
			this.info = info;
			this.actions = actions;
			this.new_ = new_;
		}

		public MenuItem(int type, String label) {
			this(type, 0, label, null, null, null, null, false);
		}

		public MenuItem(int type) {
			this(type, null);
		}
	}
}
