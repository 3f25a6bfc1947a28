/*
 * Generic list adapter base that caches display and preference flags from its activity and keeps
 * the list sorted, and optionally filtered, after every change. It also turns position-based
 * callbacks from grids, workspaces and click listeners into item-based hooks for subclasses. Each
 * mutator saves the flag returned by setNotifyOnChange(false), changes the data, calls sort(),
 * then notifies once if notifications were on and restores the flag. A batch therefore produces a
 * single notification rather than one per item. notifyDataSetChanged also refreshes the cached
 * preference flags and the empty view's visibility. The protected hooks receive the view type
 * computed by getItemViewType(T), so subclasses branch on type and item rather than on position.
 */
package com.solvarex.appygeekchina.adapters;

import android.content.res.Resources;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.ext.graphics.filters.DarkColorFilter;
import android.ext.graphics.filters.LightColorFilter;
import android.ext.view.ViewUtils;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public abstract class BaseAdapter<T> extends ArrayAdapter<T>
        implements GridView.OnItemDeletedListener, GridView.OnItemUpdatedListener,
                Workspace.OnItemDeletedListener, Workspace.OnItemUpdatedListener,
                View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  /**
   * Source of resources, strings and every cached flag below; set before initCache runs in the
   * constructor.
   */
  private BaseActivity           m_activity;
  /**
   * Display density used by dip() to turn dip values into pixels.
   */
  private float                  m_density;

  /**
   * Screen-shape flags, read only once at construction by initCache(true) and never refreshed
   * afterwards.
   */
  private boolean                m_landscape;
  private boolean                m_large;
  private boolean                m_tablet;
  private boolean                m_premium;

  /**
   * Preference flags, re-read from the activity on every notifyDataSetChanged through
   * initCache(false).
   */
  private boolean                m_black;
  private boolean                m_images;
  private boolean                m_webview;

  public BaseAdapter(BaseActivity activity, int resource, ArrayList<T> data)
  {
    this(activity, new int[] { resource }, data);
  }

  public BaseAdapter(BaseActivity activity, int resources[], ArrayList<T> data)
  {
    super(activity, resources, data);
    m_activity = activity;
    // Must come after m_activity is assigned, since initCache reads every flag from it.
    initCache(true);
    m_density = getResources().getDisplayMetrics().density;
  }

  public BaseActivity getActivity()
  {
    return m_activity;
  }

  public Resources getResources()
  {
    return m_activity.getResources();
  }

  public String getString(int res)
  {
    return m_activity.getString(res);
  }

  /**
   * With init true all seven flags are read; with false only premium, black, images and webview
   * are refreshed, so a rotation is not picked up here.
   */
  private void initCache(boolean init)
  {
    if (init)
    {
      m_landscape = m_activity.isLandscape();
      m_large = m_activity.isLarge();
      m_tablet = m_activity.isTablet();
    }

    m_black = m_activity.isBlack();
    m_premium = m_activity.isPremium();
    m_images = m_activity.shouldLoadImages();
    m_webview = m_activity.shouldUseWebView();
  }

  public boolean isLandscape()
  {
    return m_landscape;
  }

  public boolean isLarge()
  {
    return m_large;
  }

  public boolean isTablet()
  {
    return m_tablet;
  }

  public boolean isBlack()
  {
    return m_black;
  }

  public boolean isPremium()
  {
    return m_premium;
  }

  public boolean shouldLoadImages()
  {
    return m_images;
  }

  public boolean shouldUseWebView()
  {
    return m_webview;
  }

  /**
   * Final so subclasses type rows by item, not position; the click and update bridges below use
   * the same item overload.
   */
  @Override
  public final int getItemViewType(int position)
  {
    return getItemViewType(getItem(position));
  }

  @Override
  public int getItemViewType(T item)
  {
    return 0;
  }

  @Override
  public final long getItemId(int position)
  {
    return getItemId(getItem(position));
  }

  /**
   * The default id is the item's current position, so an id changes whenever sorting, insertion or
   * removal moves the item.
   */
  @Override
  public long getItemId(T item)
  {
    return getPosition(item);
  }

  @Override
  public void notifyDataSetChanged()
  {
    // Preferences are refreshed before super notifies, so views rebuilt by the notification see
    // current values; the empty view is updated afterwards, once the count is final.
    initCache(false);
    super.notifyDataSetChanged();
    updateEmptyView();
  }

  /**
   * The whole collection gets one sort and at most one notification instead of one per item.
   */
  public void addAll(Collection<? extends T> collection)
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    for (T item : collection)
      super.add(item);
    sort();

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);
  }


  @Override
  public boolean add(T item)
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    boolean result = super.add(item);
    sort();

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);

    return result;
  }

  public void insertAll(Collection<? extends T> collection, int index)
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    for (T item : collection)
    {
      // The index advances only after a successful insert, so the collection keeps its order:
      // inserting [a, b] at 2 puts a at 2 and b at 3, before sort() may reorder them.
      if (super.insert(item, index))
        index++;
    }
    sort();

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);
  }

  @Override
  public boolean insert(T item, int index)
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    boolean result = super.insert(item, index);
    sort();

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);

    return result;
  }

  public void removeAll(Collection<? extends T> collection)
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    for (T item : collection)
      super.remove(item);
    sort();

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);
  }

  @Override
  public boolean remove(T item)
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    boolean result = super.remove(item);
    sort();

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);

    return result;
  }

  @Override
  public void clear()
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    // Clearing resets the selection so it does not point past an empty list.
    m_selectedPosition = 0;
    super.clear();
    sort();

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);
  }


  /**
   * Raw comparator used by sort(); null leaves the current order untouched.
   */
  private Comparator m_comparator;
  /**
   * When true, sort() also reapplies the filter after ordering.
   */
  private boolean    m_filter;

  /**
   * The list is reprocessed only when the flag actually changes.
   */
  public void setFilter(boolean filter)
  {
    if (filter != m_filter)
    {
      m_filter = filter;
      sort();
    }
  }

  /**
   * Compared by reference, so passing the same comparator instance again does not resort.
   */
  public void setComparator(Comparator comp)
  {
    if (comp != m_comparator)
    {
      m_comparator = comp;
      sort();
    }
  }

  public Comparator getComparator()
  {
    return m_comparator;
  }

  /**
   * Orders by the comparator, then filters. When called from a mutator the flag is already off, so
   * only the mutator notifies; a direct call notifies itself if notifications were on.
   */
  public void sort()
  {
    boolean notifyOnChange = setNotifyOnChange(false);
    if (m_comparator != null)
      sort(m_comparator);
    if (m_filter)
      filter("dummy");

    if (notifyOnChange)
      notifyDataSetChanged();
    setNotifyOnChange(notifyOnChange);
  }


  private View m_emptyView;

  public void setEmptyView(View view)
  {
    m_emptyView = view;
  }

  public View getEmptyView()
  {
    return m_emptyView;
  }

  public void updateEmptyView()
  {
    // The empty view is shown only when the count is zero; with no empty view set, nothing
    // happens.
    if (m_emptyView != null)
      m_emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
  }


  private int m_selectedPosition = 0;

  /**
   * The position is stored without bounds checking, and a notification is sent so rows can redraw
   * their selection state.
   */
  public void setSelection(int position)
  {
    m_selectedPosition = position;
    notifyDataSetChanged();
  }

  public int getSelectedItemPosition()
  {
    return m_selectedPosition;
  }


  /**
   * Shared typefaces and colour filters for package subclasses, created once per class load.
   */
  static final Typeface Typeface_CONDENSED      = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
  static final Typeface Typeface_CONDENSED_BOLD = Typeface.create("sans-serif-condensed", Typeface.BOLD);

  static final ColorFilter LIGHT_FILTER = new LightColorFilter();
  static final ColorFilter DARK_FILTER  = new DarkColorFilter();

  /**
   * Installs a bottom-to-top cubic gradient on the scrim child once; the instanceof check keeps
   * rebinding a view from allocating a new drawable.
   */
  void updateScrim(View view)
  {
    View scrim = findViewById(view, R.id.scrim);
    if (scrim != null && !(scrim.getBackground() instanceof CubicGradientDrawable))
      scrim.setBackgroundDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP));
  }

  public View findViewById(View parent, int id)
  {
    return ViewUtils.findViewById(parent, id);
  }

  /**
   * Truncates toward zero: 10 at density 1.5 gives 15, and 3 gives 4.5, which becomes 4.
   */
  public int dip(int value)
  {
    return (int) (value * m_density);
  }


  protected void onItemClick(int type, View view, T item)
  {
  }

  /**
   * Bridges the AdapterView callback to the typed hook, resolving type and item from the position.
   */
  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id)
  {
    onItemClick(getItemViewType(position), view, getItem(position));
  }


  protected boolean onItemLongClick(int type, View view, T item)
  {
    return false;
  }

  @Override
  public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
  {
    return onItemLongClick(getItemViewType(position), view, getItem(position));
  }


  protected void onItemUpdated(int type, View view, T item)
  {
  }

  @Override
  public final void onItemUpdated(ViewGroup parent, View view, int position, long id)
  {
    onItemUpdated(getItemViewType(position), view, getItem(position));
  }


  protected boolean onItemDeleted(int type, View view, T item)
  {
    return false;
  }

  @Override
  public final boolean onItemDeleted(ViewGroup parent, View view, int position, long id)
  {
    return onItemDeleted(getItemViewType(position), view, getItem(position));
  }


  protected void onClick(int type, View view, T item)
  {
  }

  @Override
  public final void onClick(View view)
  {
    // The item comes from the tag stored by setOnClickListener, so this only works for views
    // registered there.
    T item = (T) view.getTag();
    onClick(getItemViewType(item), view, item);
  }

  /**
   * With an item, the view routes clicks to this adapter and carries the item as its tag; it is
   * made non-focusable so it does not take focus from the enclosing list row. With null, the
   * listener and clickability are removed.
   */
  public void setOnClickListener(View view, T item)
  {
    if (item != null)
    {
      view.setOnClickListener(this);
      view.setFocusable(false);
      view.setTag(item);
    }
    else
    {
      view.setOnClickListener(null);
      view.setClickable(false);
    }
  }
}
