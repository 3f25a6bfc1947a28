/*
 * Loads a tag's items into one of four layouts (list, grid, 3D gallery or magazine workspace),
 * picked by style, and can mirror them into a second news adapter that feeds a slider.
 * doInBackground fetches pages through API, sizes and converts them by tag and layout, tops up
 * until new items meet those already shown, and adds cards and ads. onProgressUpdate merges the
 * page into the adapters, keeps a trailing null as a spinner placeholder while more may load, and
 * updates the tag's counters. The flags set by update and onRefresh steer each load and are
 * cleared in onPostExecute.
 */
package com.solvarex.appygeekchina.tasks;

import android.ext.content.res.ResourcesUtils;
import android.ext.widget.Gallery3d;
import android.ext.widget.ListView;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.NewsActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.VideoActivity;
import com.solvarex.appygeekchina.adapters.BaseAdapter;
import com.solvarex.appygeekchina.adapters.FlowGalleryAdapter;
import com.solvarex.appygeekchina.adapters.FlowGridAdapter;
import com.solvarex.appygeekchina.adapters.FlowListAdapter;
import com.solvarex.appygeekchina.adapters.FlowMagAdapter;
import com.solvarex.appygeekchina.adapters.ItemsAdapter;
import com.solvarex.appygeekchina.adapters.NewsAdapter;
import com.solvarex.appygeekchina.adapters.cards.Cards;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.Items;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FlowTask extends BaseTask<ArrayList<Item>> implements SwipeRefreshLayout.OnRefreshListener {
  /**
   * True until the first load ends. Only that load toggles the progress and empty views.
   */
  private boolean m_first = true;
  /**
   * Set by update(true), so the next load fetches past the last item and appends the results
   * instead of inserting them at the top.
   */
  private boolean m_more;
  /**
   * Set by update(false): a reload of the top that skips the top-up loop.
   */
  private boolean m_update;
  /**
   * True once the feed is exhausted. No spinner placeholder is then kept, and update(true) does
   * nothing.
   */
  private boolean m_no_more;
  /**
   * Set once display stats have been sent for a result, so they are sent once per tag.
   */
  private boolean m_tracker;
  /**
   * True while a load started by pull-to-refresh is running.
   */
  private boolean m_refreshing;
  private android.ext.widget.SwipeRefreshLayout m_refresh;
  private Tag m_tag;
  private int m_index;
  private ItemsAdapter m_adapter;
  private ItemsAdapter m_newsAdapter;
  private ListView m_list;
  private GridView m_grid;
  private Gallery3d m_gallery;
  private Workspace m_workspace;
  private ViewSlider m_slider;
  /**
   * Id of the item the slider should open on. A nonzero value also allows autoplay. It is reset to
   * 0 after the first non-empty result.
   */
  private int m_currentId;
  /**
   * Number of items requested per page. m_maxSize caps the page size and the size of the top-up
   * loop.
   */
  private int m_size;
  private int m_maxSize;
  
  public FlowTask(FlowActivity activity, Tag tag, int index, int style, NewsAdapter adapter, ArrayList<Item> result, int currentId) {
    super(activity, activity.findViewById(R.id.flow));
    m_tag = tag;
    m_index = index;
    if (style == 0) {
      FlowListAdapter list_adapter = new FlowListAdapter(activity, this);
      list_adapter.setComparator(getComparator(tag, index));
      list_adapter.setEmptyView(activity.findViewById(R.id.no_news));
      m_adapter = list_adapter;
      m_list = (ListView)getRefreshableView(R.id.list);
      m_list.setAdapter(list_adapter);
      m_list.setOnItemClickListener(list_adapter);
      m_list.setOnItemLongClickListener(list_adapter);
      m_list.setVisibility(View.VISIBLE);
      if (adapter != null) {
        View list = activity.findViewById(R.id.flow);
        list.getLayoutParams().width = adapter.getListWidth();
      }
      m_size = getResources().getInteger(R.integer.flow_size);
      m_maxSize = getResources().getInteger(R.integer.flow_max_size);
    } else if (style == 1) {
      FlowGridAdapter grid_adapter = new FlowGridAdapter(activity, this);
      grid_adapter.setComparator(getComparator(tag, index));
      grid_adapter.setEmptyView(activity.findViewById(R.id.no_news));
      m_adapter = grid_adapter;
      final int gap = grid_adapter.getSpacing();
      m_grid = (GridView)getRefreshableView(R.id.grid);
      m_grid.setAdapter(grid_adapter);
      m_grid.setNumColumns(grid_adapter.getNumColumns());
      m_grid.setColumnWidth(grid_adapter.getPreviewWidth());
      m_grid.setHorizontalSpacing(gap);
      m_grid.setVerticalSpacing(gap);
      m_grid.setPadding(gap, gap, gap, gap);
      m_grid.setOnItemClickListener(grid_adapter);
      m_grid.setOnItemLongClickListener(grid_adapter);
      m_grid.setVisibility(View.VISIBLE);
      int gallery_size = getResources().getInteger(R.integer.gallery_size);
      m_maxSize = getResources().getInteger(R.integer.flow_max_size);
      final int column = grid_adapter.getNumColumns();
      final int rows = grid_adapter.getNumRows();
      // Rounds gallery_size up to whole rows: gallery_size 10 with 3 columns gives ((10-1+3)/3)*3
      // = 12.
      m_size = ((gallery_size-1+column)/column)*column;
    } else if (style == 2) {
      FlowGalleryAdapter gallery_adapter = new FlowGalleryAdapter(activity, this);
      gallery_adapter.setComparator(getComparator(tag, index));
      gallery_adapter.setEmptyView(activity.findViewById(R.id.no_news));
      m_adapter = gallery_adapter;
      final int gap = gallery_adapter.getSpacing();
      m_gallery = (Gallery3d)getRefreshableView(R.id.gallery3d);
      m_gallery.setAdapter(gallery_adapter);
      m_gallery.setRowCount(gallery_adapter.getNumRows());
      m_gallery.setColumnWidth(gallery_adapter.getPreviewWidth());
      m_gallery.setRowHeight(gallery_adapter.getPreviewHeight());
      m_gallery.setHorizontalSpacing(gap);
      m_gallery.setVerticalSpacing(gap);
      m_gallery.getChildAt(0).setPadding(gap, gap, gap, gap);
      m_gallery.setOnItemClickListener(gallery_adapter);
      m_gallery.setOnItemLongClickListener(gallery_adapter);
      m_gallery.setOnVisibilityChangeListener(gallery_adapter);
      m_gallery.setVisibility(View.VISIBLE);
      int gallery_size = getResources().getInteger(R.integer.gallery_size);
      m_maxSize = getResources().getInteger(R.integer.flow_max_size);
      final int columns = gallery_adapter.getNumColumns();
      final int rows = gallery_adapter.getNumRows();
      // Same rounding by row count: gallery_size 10 with 2 rows gives ((10-1+2)/2)*2 = 10.
      m_size = ((gallery_size-1+rows)/rows)*rows;
    } else if (style == 3) {
      FlowMagAdapter mag_adapter = new FlowMagAdapter(activity, this);
      mag_adapter.setComparator(getComparator(tag, index));
      mag_adapter.setEmptyView(activity.findViewById(R.id.no_news));
      m_adapter = mag_adapter;
      m_workspace = (Workspace)getRefreshableView(R.id.workspace);
      m_workspace.setAdapter(mag_adapter);
      m_workspace.setStaticView(mag_adapter.getStaticView(m_workspace));
      m_workspace.setOnItemClickListener(mag_adapter);
      m_workspace.setOnItemLongClickListener(mag_adapter);
      m_workspace.setOnVisibilityChangeListener(mag_adapter);
      m_workspace.setVisibility(View.VISIBLE);
      m_size = getResources().getInteger(R.integer.flow_size);
      m_maxSize = getResources().getInteger(R.integer.flow_max_size);
    }
    m_slider = (ViewSlider)getRefreshableView(R.id.slider);
    m_currentId = currentId;
    if (adapter != null) {
      adapter.setComparator(getComparator(tag, index));
      // With a news adapter, the primary adapter's empty view becomes the one inside the news
      // pane.
      m_adapter.setEmptyView(activity.findViewById(R.id.news).findViewById(R.id.no_news));
      m_newsAdapter = adapter;
    }
    if (m_slider != null) {
      activity.fitsActionBarOverlay((ViewGroup)m_list.getParent(), /* fit = */ true, R.id.list);
      activity.fitsActionBarOverlay((ViewGroup)m_slider.getParent(), /* fit = */ true, R.id.slider, R.id.left, R.id.right, R.id.share);
    } else {
      ViewGroup layout = (ViewGroup)activity.findViewById(R.id.layout);
      activity.fitsActionBarOverlay(layout, /* fit = */ true, R.id.list);
    }
    if (result != null) {
      // A result without the trailing null placeholder is complete, so no further page is
      // requested.
      m_no_more = !result.contains(null);
      execute(result);
    }
  }
  
  public FlowTask(NewsActivity activity, Tag tag, int index, NewsAdapter adapter, ArrayList<Item> result, int currentId) {
    super(activity);
    m_tag = tag;
    m_index = index;
    adapter.setComparator(getComparator(tag, index));
    adapter.setEmptyView(activity.findViewById(R.id.no_news));
    m_adapter = adapter;
    m_size = getResources().getInteger(R.integer.flow_size);
    m_maxSize = getResources().getInteger(R.integer.flow_max_size);
    m_slider = (ViewSlider)getRefreshableView(R.id.slider);
    m_currentId = currentId;
    ViewGroup layout = (ViewGroup)activity.findViewById(R.id.layout);
    activity.fitsActionBarOverlay(layout, /* fit = */ true, R.id.slider, R.id.left, R.id.right, R.id.share);
    if (result != null) {
      m_no_more = !result.contains(null);
      execute(result);
    }
  }
  
  /**
   * Negative index sorts by rate with -index as the argument, and index 2 sorts by rate 0. Some
   * tag ids return null and stay unsorted. Trending tags sort by rank, -1018 by comments, -1002 by
   * news date, and all others by item date.
   */
  private Comparator getComparator(Tag tag, int index) {
    Comparator comparator = null;
    if (index < 0) {
      comparator = new News.ORDER_BY_RATE(-index);
    } else if (index == 2) {
      comparator = new News.ORDER_BY_RATE(0);
    } else if (tag.id == -1015 || tag.id == -1024 || tag.id == -1022) {
      // unsorted
    } else if (tag.isTrending()) {
      comparator = News.ORDER_BY_RANK;
    } else if (tag.id == -1018) {
      comparator = News.ORDER_BY_COMMENTS;
    } else if (tag.id == -1025 || tag.id == -1026) {
      // unsorted
    } else if (tag.id == -1002) {
      comparator = News.ORDER_BY_DATE;
    } else {
      comparator = Item.ORDER_BY_DATE;
    }
    return comparator;
  }
  
  /**
   * Cancels any running load and resets both adapters and every load flag, so the next load
   * behaves as a first load. With reload true, it starts at once.
   */
  public void setTag(Tag tag, int index, boolean reload) {
    cancel();
    m_tag = tag;
    m_index = index;
    m_adapter.clear();
    m_adapter.setComparator(getComparator(tag, index));
    if (m_newsAdapter != null) {
      m_newsAdapter.clear();
      m_newsAdapter.setComparator(getComparator(tag, index));
    }
    m_more = false;
    m_no_more = false;
    m_update = false;
    m_tracker = false;
    m_first = true;
    if (reload) {
      execute();
    }
  }
  
  public Tag getTag() {
    return m_tag;
  }
  
  public int getIndex() {
    return m_index;
  }
  
  public ItemsAdapter getAdapter() {
    return m_adapter;
  }
  
  /**
   * Leaves out the trailing null placeholder, so an adapter holding 21 entries with a spinner
   * counts 20.
   */
  public int getCount() {
    int count = m_adapter.getCount();
    if (count > 0 && m_adapter.getItem(count-1) == null) {
      --count;
    }
    return count;
  }
  
  public ArrayList<Item> getItems() {
    return m_adapter.getAllItems();
  }
  
  /**
   * Walks back from the end, skipping nulls. It returns the last News id, or for tag -1026 the
   * last item's activity timestamp, as the cursor for the next page. 0 means start from the top.
   */
  private long getLastItemId(ArrayList<Item> items) {
    for (int i = items.size()-1; i >= 0; --i) {
      Item item = items.get(i);
      if (item != null) {
        if (m_tag.id != -1026) {
          if (item instanceof News) {
            return ((News)item).id;
          }
        } else if (item.getActivity_() != null) {
          return item.getActivity_().timestamp;
        }
      }
    }
    return 0;
  }
  
  /**
   * A page shorter than requested ends the feed, except for tag -1026, where only an empty page
   * does.
   */
  private static boolean EOF(Tag tag, int result_size, int size) {
    boolean no_more;
    if (tag.id != -1026) {
      no_more = result_size < size;
    } else {
      no_more = result_size == 0;
    }
    return no_more;
  }
  
  @Override
  protected void onPreExecute() {
    // Loads after the first (more, update or refresh) leave the progress and empty views alone.
    if (m_first) {
      View empty = m_adapter.getEmptyView();
      if (empty != null) {
        empty.setVisibility(View.GONE);
      }
      if (m_newsAdapter != null) {
        empty = m_newsAdapter.getEmptyView();
        if (empty != null) {
          empty.setVisibility(View.GONE);
        }
      }
      super.onPreExecute();
    }
  }
  
  @Override
  protected void doInBackground() throws Exception {
    // Item count before this load. A nonzero value enables the top-up loop.
    final int page_size = getCount();
    // Tag -1002 reads saved news locally instead of calling API.
    if (m_tag.id != -1002) {
      long last_id = 0;
      try {
        if (m_more) {
          last_id = getLastItemId(getItems());
        }
        int size = m_size;
        // Page size by tag: -1015 asks for everything, -1024 and -1022 ask for m_maxSize, and a
        // first page of -1020 asks for 10.
        if (m_tag.id == -1015) {
          size = Integer.MAX_VALUE;
        }
        if (m_tag.id == -1024 || m_tag.id == -1022) {
          size = m_maxSize;
        }
        if (last_id == 0 && m_tag.id == -1020) {
          size = 10;
        }
        // The first page of a grid or gallery asks for one item less.
        if (last_id == 0 && (m_grid != null || m_gallery != null)) {
          size -= 1;
        }
        final boolean grid = m_grid != null || m_gallery != null;
        final boolean edito = !grid;
        // Sorted means a comparator other than plain item date, except for tags -1015 and -1026.
        // Grid layouts and sorted feeds are converted through asFlow; social list feeds are kept
        // as returned.
        final boolean sorted = m_adapter.getComparator() != Item.ORDER_BY_DATE && m_tag.id != -1015 && m_tag.id != -1026;
        final boolean social = !grid && !sorted;
        ArrayList<Item> items = API.getItems(getContext(), m_tag, m_index, last_id, size, edito, true);
        if (!social) {
          items = Items.asItems(Items.asFlow(items));
        }
        // The feed also counts as finished when the page size alone reaches m_maxSize.
        m_no_more = EOF(m_tag, items.size(), size) || size >= m_maxSize;
        // keep fetching until the new page reaches the items already shown
        if (page_size > 0 && !m_more && !m_update) {
          // Runs only for an automatic reload of a non-empty view. It stops at the end of the
          // feed, at m_maxSize items, or as soon as a fetched item equals one already shown.
          while (!m_no_more && items.size() < m_maxSize && Collections.disjoint(getItems(), items)) {
            last_id = getLastItemId(items);
            ArrayList<Item> topup_items = API.getItems(getContext(), m_tag, m_index, last_id, size, edito, true);
            if (!social) {
              topup_items = Items.asItems(Items.asFlow(topup_items));
            }
            m_no_more = EOF(m_tag, topup_items.size(), size);
            items.addAll(topup_items);
          }
        }
        // setup cards
        if (last_id == 0 && (m_list != null || m_workspace != null) && social) {
          Cards.setupCards(getActivity(), m_tag, items, m_list != null ? 0 : 3);
        }
        // setup ads
        if (last_id == 0 && m_tag.isAdvertisable()) {
          getActivity().setupNativeAds(items, API.getAdverts(getContext(), "NativeAd"));
        }
        // The page reaches onProgressUpdate on the UI thread.
        publishProgress(items);
      } catch (Exception e) {
        // do not load more if request fails
        m_no_more = true;
        // An empty page is still published so the old spinner placeholder is removed before the
        // error is rethrown.
        publishProgress(new ArrayList<Item>());
        throw e;
      }
    } else {
      // Saved news is the whole local set, so it is published as one final page.
      ArrayList<News> news = getActivity().getSavedNews();
      m_no_more = true;
      publishProgress(Items.asItems(news));
    }
  }
  
  @Override
  protected void onProgressUpdate(ArrayList<Item> result) {
    final int page_size = getCount();
    // Autoplay needs a requested item, permission from VideoActivity and no saved activity state.
    final boolean autoplay = m_currentId != 0 && VideoActivity.canAutoplay(getContext()) && getActivity().getState() == null;
    // An autorefresh is a reload not caused by the first load, update or pull-to-refresh, such as
    // a timed refresh(false). The list's selected position is remembered before items are inserted
    // above it.
    final boolean autorefresh = !m_first && !m_more && !m_update && !m_refreshing;
    if (autorefresh && m_list != null) {
      m_list.rememberSelectedPosition();
    }
    // Change notifications are held back while both adapters are edited, then sent once below.
    m_adapter.setNotifyOnChange(false);
    if (m_newsAdapter != null) {
      m_newsAdapter.setNotifyOnChange(false);
    }
    if (result != null) {
      // Tag -1015 replaces its contents on every load instead of merging them.
      if (m_tag.id == -1015) {
        m_adapter.clear();
        if (m_newsAdapter != null) {
          m_newsAdapter.clear();
        }
      }
      // A reload inserts at position 0, while a "more" page is appended after existing items.
      if (!m_more) {
        m_adapter.insertAll(result, 0);
        if (m_newsAdapter != null) {
          m_newsAdapter.insertAll(result, 0);
        }
      } else {
        m_adapter.addAll(result);
        if (m_newsAdapter != null) {
          m_newsAdapter.addAll(result);
        }
      }
    }
    // The old placeholder is dropped, and a new one is appended only while more may load, so it
    // stays last.
    m_adapter.remove(null); // remove spinner item
    if (m_newsAdapter != null) {
      m_newsAdapter.remove(null); // remove spinner item
    }
    if (!m_no_more) {
      m_adapter.add(null); // add spinner item
      if (m_newsAdapter != null) {
        m_newsAdapter.add(null); // add spinner item
      }
    }
    // The tag's count only grows, never shrinks.
    if (m_tag.count < getCount()) {
      m_tag.count = getCount();
    }
    if (!m_tag.isSorted()) {
      m_tag.newCount = 0;
      m_tag.topIdx = m_tag.lastIdx = Tag.getTopIdx(Items.filter(getItems()));
    }
    // For tags -1001 and -1014, each aggregable favorite's lastIdx takes whichever topIdx is
    // larger in magnitude. Example: the favorite's -7 against this tag's 5 gives -7.
    if (m_tag.id == -1001 || m_tag.id == -1014) {
      for (Tag tag: getActivity().getFavorites()) {
        if (tag.isAggregable()) {
          tag.newCount = 0;
          tag.lastIdx = Math.abs(tag.topIdx) > Math.abs(m_tag.topIdx) ? tag.topIdx : m_tag.topIdx;
        }
      }
    }
    getActivity().updateFavorite(m_tag);
    // Runs once, on the first non-empty result. When the slider finds the requested item, it jumps
    // there, and result is set to null, which skips the change notifications and stats below.
    if (m_currentId != 0 && getCount() > 0) {
      if (m_slider != null) {
        BaseAdapter adapter = (BaseAdapter)m_slider.getAdapter();
        int position = adapter.getPosition(m_currentId);
        if (position !=  -1) {
          m_slider.setCurrentView(position);
          m_adapter.updateEmptyView();
          result = null;
        }
      }
      m_currentId = 0;
    }
    if (result != null) {
      m_adapter.notifyDataSetChanged();
    }
    m_adapter.setNotifyOnChange(true);
    if (result != null && m_newsAdapter != null) {
      m_newsAdapter.notifyDataSetChanged();
    }
    if (m_newsAdapter != null) {
      m_newsAdapter.setNotifyOnChange(true);
    }
    // The slider bounces only after the first load, in NewsActivity, and with at least two items.
    if (m_first && shouldBounce() && getCount() > 1 && m_slider != null) {
      m_slider.bounce();
      notifyBounce();
    }
    if (autoplay && m_slider != null) {
      View image = m_slider.getCurrentView().findViewById(R.id.image);
      News news = (News)m_slider.getCurrentView().getTag();
      if (image != null && news != null && news.isVideo()) {
        image.callOnClick();
      }
    }
    // Reports growth after an auto or pull refresh. For example, a count going from 20 to 23 shows
    // the plural for 3. With no growth, only a pull refresh shows the no-more-news message.
    if (autorefresh || m_refreshing) {
      int delta = getCount()-page_size;
      if (delta > 0) {
        getActivity().makeToast(ResourcesUtils.getQuantityString(getContext(), R.plurals.more_news, delta));
      } else if (m_refreshing) {
        getActivity().makeToast(getContext().getString(R.string.no_more_news));
      }
    }
    // Stats are sent for the first non-null result only, and only when there is no mirrored news
    // adapter.
    if (!m_tracker && result != null && m_newsAdapter == null) {
      for (Item item: result) {
        if (item instanceof News) {
          Stats.onDisplayNews((News)item);
        }
      }
      m_tracker = true;
    }
    if (m_list != null || m_workspace != null) {
      m_adapter.updateComments();
    }
  }
  
  @Override
  protected void onPostExecute() {
    // Only the first load hides the progress views started in onPreExecute.
    if (m_first) {
      super.onPostExecute();
    }
    if (m_refreshing) {
      m_refresh.setRefreshing(false);
      m_refreshing = false;
    }
    // m_update and m_more are cleared only after later loads. After this point, m_first stays
    // false for the current tag until setTag resets it.
    if (!m_first) {
      m_update = false;
      m_more = false;
    }
    m_first = false;
  }
  
  private boolean shouldBounce() {
    return getActivity() instanceof NewsActivity && ((NewsActivity)getActivity()).shouldBounce();
  }
  
  private void notifyBounce() {
    ((NewsActivity)getActivity()).notifyBounce();
  }
  
  /**
   * Re-sorts the items already shown. The news adapter is sorted only when keepAdvert is true, and
   * nothing happens before the first load ends.
   */
  public void touch(boolean keepAdvert) {
    if (!m_first) {
      m_adapter.sort();
      if (keepAdvert && m_newsAdapter != null) {
        m_newsAdapter.sort();
      }
    }
  }
  
  /**
   * update(true) loads the next page unless the feed is exhausted. update(false) reloads the top
   * without the top-up loop.
   */
  public void update(boolean more) {
    if (more) {
      if (!m_no_more) {
        m_more = true;
        execute();
      }
    } else {
      m_update = true;
      execute();
    }
  }
  
  public void recycle() {
    if (m_list != null) {
      m_list.recycle();
    }
    if (m_grid != null) {
      recycle(m_grid);
    }
    if (m_gallery != null) {
      m_gallery.recycle();
    }
    if (m_workspace != null) {
      m_workspace.recycle();
    }
    if (m_slider != null) {
      m_slider.recycle();
    }
  }
  
  /**
   * Passes each visible child of the grid back to the adapter for reuse.
   */
  private void recycle(AdapterView view) {
    final int l = view.getChildCount();
    for (int i = 0; i < l; ++i) {
      m_adapter.recycleView(view.getChildAt(i));
    }
  }
  
  @Override
  public void onRefresh() {
    // A pull before the first load ends just stops the refresh spinner.
    if (!m_first) {
      m_refreshing = true;
      refresh(/* force = */ true);
    } else {
      m_refresh.setRefreshing(false);
    }
  }
  
  /**
   * Fetches the activity's refresh layout on first use and registers each found view with it, with
   * this task as the listener.
   */
  private View getRefreshableView(int resource) {
    if (m_refresh == null) {
      m_refresh = getActivity().getRefreshLayout();
    }
    View view = getActivity().findViewById(resource);
    if (view != null && (resource != R.id.slider || !getActivity().shouldUseSwipeBack())) { // the slider is not refreshable when swipe-back is used
      m_refresh.addRefreshableView(view, this);
    }
    return view;
  }
  
  public void destroy() {
    cancel();
    if (m_refresh != null) {
      // Iterates over a copy, since removing views changes the layout's list. Only views belonging
      // to this activity are removed.
      ArrayList<View> views = (ArrayList<View>)m_refresh.getRefreshableViews().clone();
      for (View view: views) {
        if (view.getContext() == getActivity()) {
          m_refresh.removeRefreshableView(view);
        }
      }
    }
  }
}
