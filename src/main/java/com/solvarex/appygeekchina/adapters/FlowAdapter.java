/*
 * Abstract adapter for a feed of CMS items supplied by a FlowTask, mapping each item's numeric
 * kind (0 news, 1 tag, 2 group, 3 card) to a view type. Populate, recycle and click calls are
 * dispatched to typed overloads or to the Card itself. A null item gets view type 0, which every
 * dispatcher treats as a placeholder; binding it or scrolling it into view asks the flow task for
 * more items. The mode passed by the subclass changes behaviour: mode 0 adds top padding, while
 * media mode 2 and card mode 3 skip content binding in populateView and leave it to
 * onVisibilityChanged. It records the lowest and highest bound positions so callers can measure
 * how much of the feed was seen.
 */
package com.solvarex.appygeekchina.adapters;

import android.ext.view.ViewUtils;
import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.GalleryActivity;
import com.solvarex.appygeekchina.NewsActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.adapters.cards.Card;
import com.solvarex.appygeekchina.cms.Group;
import com.solvarex.appygeekchina.cms.Item;
import com.solvarex.appygeekchina.cms.News;
import com.solvarex.appygeekchina.cms.Tag;
import com.solvarex.appygeekchina.stats.Stats;
import com.solvarex.appygeekchina.tasks.FlowTask;

import java.util.ArrayList;

public abstract class FlowAdapter extends ItemsAdapter
        implements GridView.OnVisibilityChangeListener, Workspace.OnPageChangeListener, Workspace.OnVisibilityChangeListener
{
  private FlowTask m_flow;
  /**
   * Captured once at construction; getTag() instead asks the flow each time.
   */
  private Tag      m_tag;
  /**
   * Layout mode from the subclass; only 0, 2 and 3 change behaviour here.
   */
  private int      m_type;

  /**
   * Layout ids indexed by view type; getViewTypeCount always reports 16, and a view type of 16 or
   * more would throw ArrayIndexOutOfBoundsException.
   */
  private int[]    m_resources = new int[16];
  /**
   * Bound-position range, with -1 meaning nothing bound since the last reset.
   */
  private int      m_min;
  private int      m_max;

  public FlowAdapter(BaseActivity activity, FlowTask flow, int type)
  {
    super(activity, null, null);

    m_flow = flow;
    m_tag = flow.getTag();
    m_type = type;
    resetItemsViewed();
  }

  public void addViewTypeResource(int type, int resource)
  {
    m_resources[type] = resource;
  }

  @Override
  public int getViewTypeResource(int viewType)
  {
    return m_resources[viewType];
  }

  @Override
  public int getViewTypeCount()
  {
    return m_resources.length;
  }

  public FlowTask getFlow()
  {
    return m_flow;
  }

  public Tag getTag()
  {
    return m_flow.getTag();
  }

  public int getIndex()
  {
    return m_flow.getIndex();
  }

  public void resetItemsViewed()
  {
    m_min = m_max = -1;
  }

  public int getNbItemsViewed()
  {
    // For example, m_min 3 and m_max 7 give 5 items viewed; with nothing bound the result is 0.
    return m_min != -1 ? m_max - m_min + 1 : 0;
  }

  public int getMaxItemsViewed()
  {
    // Counts from the top of the list: m_max 7 gives 8.
    return m_max != -1 ? m_max + 1 : 0;
  }


  @Override
  public int getItemViewType(Item item)
  {
    // An unknown kind falls through the switch and yields -1.
    int type = -1;

    if (item == null)
      return 0;

    // A card registers its own layout under its view type before that type is returned, so
    // getViewTypeResource can resolve it.
    if (item.getType() == 3)
      addViewTypeResource(((Card) item).getViewType(), ((Card) item).getViewTypeResource());

    switch (item.getType())
    {
      case 0:
        type = getItemViewType((News) item);
        break;

      case 1:
        type = 6;
        break;

      case 2:
        type = 7;
        break;

      case 3:
        type = ((Card) item).getViewType();
        break;
    }

    return type;
  }

  @Override
  public long getItemId(Item item)
  {
    // Puts the kind in the high 32 bits and the id in the low 32, masked so a negative id does not
    // overwrite the kind. Kind 1 with id -1 gives 0x00000001FFFFFFFF, and equal ids of different
    // kinds stay distinct.
    return item == null ? Long.MIN_VALUE : ((long) item.getType() << 32) | ((long) item.getId() & 0xffffffffL);
  }

  protected abstract int getItemViewType(News news);

  protected abstract void populateLayoutParams(ViewGroup.LayoutParams lp, int position);

  protected void populateLayoutParams(int type, ViewGroup.LayoutParams lp, int position, Item item)
  {
    populateLayoutParams(lp, position);
  }

  protected abstract void populateView(View view, int position, News news);

  protected void populateView(View view, int position, Tag tag)
  {
  }

  protected void populateView(View view, int position, Group group)
  {
  }

  @Override
  protected void populateView(int type, View view, int position, Item item)
  {
    populateLayoutParams(type, view.getLayoutParams(), position, item);

    // In mode 0, rows other than view type 2 get top padding equal to their bottom padding, and
    // the first row also gets the action bar height so it is not hidden beneath the bar.
    if (m_type == 0 && type != 2)
    {
      int pt = view.getPaddingBottom();
      if (position == 0)
        pt += getActivity().getActionBarHeight();
      ViewUtils.setPaddingTop(view, pt);
    }

    boolean media = m_type == 2;
    boolean card  = m_type == 3;

    if (type == 0)
    {
      // Binding the placeholder asks for more items, except in media and card modes, where this
      // happens when it becomes visible.
      if (!media && !card)
        m_flow.update(true);
    }
    else
    {
      // Cards receive this adapter before binding so they can call back into it.
      if (item.getType() == 3)
        ((Card) item).setAdapter(this);

      // Widens the viewed range to include this position.
      if (m_min == -1 || position < m_min)
        m_min = position;
      if (m_max == -1 || position > m_max)
        m_max = position;

      // Media and card modes leave content binding to onVisibilityChanged; the scrim is still
      // installed.
      if (!media && !card)
      {
        switch (item.getType())
        {
          case 0:
            populateView(view, position, (News) item);
            break;

          case 1:
            populateView(view, position, (Tag) item);
            break;

          case 2:
            populateView(view, position, (Group) item);
            break;

          case 3:
            ((Card) item).populateView(view);
            break;
        }
      }

      updateScrim(view);
    }
  }


  protected abstract void recycleView(View view, int position, News news);

  protected void recycleView(View view, int position, Tag tag)
  {
  }

  protected void recycleView(View view, int position, Group group)
  {
  }

  @Override
  protected void recycleView(int type, View view, int position, Item item)
  {
    // The placeholder holds no item, so there is nothing to recycle.
    if (type != 0)
    {
      switch (item.getType())
      {
        case 0:
          recycleView(view, position, (News) item);
          break;

        case 1:
          recycleView(view, position, (Tag) item);
          break;

        case 2:
          recycleView(view, position, (Group) item);
          break;

        case 3:
          ((Card) item).recycleView(view);
          break;
      }
    }
  }


  protected void onItemClick(View view, Tag tag)
  {
  }

  protected void onItemClick(View view, Group group)
  {
  }

  @Override
  protected void onItemClick(int type, View view, Item item)
  {
    if (type != 0)
    {
      switch (item.getType())
      {
        case 0:
          onItemClick(view, (News) item);
          break;

        case 1:
          onItemClick(view, (Tag) item);
          break;

        case 2:
          onItemClick(view, (Group) item);
          break;

        case 3:
          ((Card) item).onItemClick(view);
          break;
      }
    }
  }

  /**
   * Native ads are ignored. Photo galleries open GalleryActivity with the full item list and
   * position, while video galleries start playback. Otherwise, an activity already showing news
   * just moves to the position; else a new screen opens, FlowActivity on tablets and NewsActivity
   * otherwise. That branch requires the host to be a FlowActivity. The flow task is cancelled
   * after any navigation.
   */
  protected void onItemClick(View view, final News news)
  {
    if (!news.isNativeAd())
    {
      final Tag     tag   = getTag();
      final int     index = getIndex();
      ArrayList items     = getItems();
      final int     pos   = getPosition(news);

      if (m_tag.isGallery())
      {
        if (m_tag.isPhotos())
        {
          getActivity().startActivity(GalleryActivity.class, new Object[] {tag, items, pos});
        }
        else
        {
          getActivity().playVideo(news, tag, index);
        }
      }
      else
      {
        if (((FlowActivity) getActivity()).isNews())
        {
          ((FlowActivity) getActivity()).setCurrentIndex(pos);
        }
        else
        {
          getActivity().startActivity(isTablet() ? FlowActivity.class : NewsActivity.class, new Object[] {tag, index, items, news.id});
        }
      }

      m_flow.cancel();
    }
  }


  /**
   * Any non-placeholder long press returns true, consuming the event even when the typed overload
   * does nothing.
   */
  @Override
  protected boolean onItemLongClick(int type, View view, Item item)
  {
    if (type != 0)
    {
      switch (item.getType())
      {
        case 0:
          onItemLongClick(view, (News) item);
          break;

        case 1:
          onItemLongClick(view, (Tag) item);
          break;

        case 2:
          onItemLongClick(view, (Group) item);
          break;

        case 3:
          ((Card) item).onItemLongClick(view);
          break;
      }

      return true;
    }

    return false;
  }

  protected void onItemLongClick(View view, Tag tag)
  {
  }

  protected void onItemLongClick(View view, Group group)
  {
  }

  protected void onItemLongClick(View view, final News news)
  {
    if (!news.isNativeAd())
    {
      // For every tag except id -1002, a long press saves the news if isSaveable allows it; for
      // that tag it asks for confirmation and then deletes.
      if (m_tag.id != -1002)
      {
        if (news.isSaveable(m_tag))
        {
          getActivity().saveNews(news);
          Stats.onSaveNews(news);
          getActivity().makeToast(getString(R.string.news_saved));
        }
      }
      else
      {
        getActivity().showConfirmationMessage(getString(R.string.ask_delete_news), new Runnable()
        {
          @Override
          public void run()
          {
            Stats.onDeleteNews(news);
            getActivity().deleteNews(news);
          }
        });
      }
    }
  }

  @Override
  public void onVisibilityChanged(View view, int visibility)
  {
    // The item is read from the view's tag and its position looked up in the current list, not
    // taken from the view.
    Item item = (Item) view.getTag();
    int type = getItemViewType(item);
    int position = getPosition(item);

    if (type == 0)
    {
      // In gallery mode, loading more waits until the placeholder is actually on screen.
      if (m_type == 2 && visibility == View.VISIBLE)
        m_flow.update(true);
    }
    else
    {
      // Visible views are bound and hidden ones released, so only on-screen rows hold content.
      if (visibility == View.VISIBLE)
      {
        switch (item.getType())
        {
          case 0:
            populateView(view, position, (News) item);
            break;

          case 1:
            populateView(view, position, (Tag) item);
            break;

          case 2:
            populateView(view, position, (Group) item);
            break;

          case 3:
            ((Card) item).populateView(view);
            break;
        }
      }
      else
      {
        switch (item.getType())
        {
          case 0:
            recycleView(view, position, (News) item);
            break;

          case 1:
            recycleView(view, position, (Tag) item);
            break;

          case 2:
            recycleView(view, position, (Group) item);
            break;

          case 3:
            ((Card) item).recycleView(view);
            break;
        }
      }
    }
  }

  @Override
  public void onPageChanged(Workspace workspace, int position)
  {
    int count = workspace.getPageCount();
    // On the last page, more is requested only while the list still holds the null placeholder.
    if (position == count - 1 && getPosition(null) != -1)
      m_flow.update(true);
  }

  protected void onClick(View view, News news)
  {
  }

  protected void onClick(View view, Tag tag)
  {
  }

  protected void onClick(View view, Group group)
  {
  }

  /**
   * Placeholder clicks are ignored; other clicks go to the kind-specific overload or the card.
   */
  @Override
  protected void onClick(int type, View view, Item item)
  {
    if (type != 0)
    {
      switch (item.getType())
      {
        case 0:
          onClick(view, (News) item);
          break;

        case 1:
          onClick(view, (Tag) item);
          break;

        case 2:
          onClick(view, (Group) item);
          break;

        case 3:
          ((Card) item).onClick(view);
          break;
      }
    }
  }
}
