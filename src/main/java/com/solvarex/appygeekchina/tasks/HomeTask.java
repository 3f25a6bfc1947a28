/*
 * Loads the user's favorite tags with fresh data from the API and shows them as tiles, either in a
 * scrolling grid (view mode 0) or a paged workspace (view mode 1), each driven by a
 * TagsGridAdapter and registered with the activity's pull-to-refresh layout. The m_first flag
 * separates the first load from later refreshes. The first load hides the view, runs the base
 * class's pre and post hooks, adds a saved-news entry and plays a slide-in animation. Later loads
 * update the tiles in place. As a tags observer it keeps the adapter in step with favorites that
 * are added, updated or removed elsewhere. When preloaded tags are passed in, the constructor
 * starts a run with them at once and treats it as a refresh, not a first load.
 */
package com.solvarex.appygeekchina.tasks;

import android.ext.view.animation.SimpleAnimationListener;
import android.ext.view.animation.TranslateAnimationEx;
import android.ext.widget.GridLayout;
import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.HomeActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.adapters.BaseAdapter;
import com.solvarex.appygeekchina.adapters.TagsGridAdapter;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

public class HomeTask extends BaseTask<ArrayList<Tag>> implements SwipeRefreshLayout.OnRefreshListener, BaseActivity.TagsObserver
{

	/**
	 * Fetched lazily by getRefreshableView; m_refreshing is true only while a pull-refresh started
	 * by onRefresh is pending, so that onPostExecute knows to stop the spinner.
	 */
	private android.ext.widget.SwipeRefreshLayout	m_refresh;
	private boolean									m_refreshing;

	/**
	 * Stays true until the first onPostExecute, and reset sets it back to true.
	 */
	private boolean									m_first			= true;

	private BaseAdapter<Tag>						m_adapter;
	private GridView								m_grid;
	private Workspace								m_workspace;
	/**
	 * Page the workspace should open on; it is applied once, as soon as items exist, and then
	 * cleared.
	 */
	private int										m_currentPage;

	/**
	 * Wall-clock time in milliseconds at which the last layout animation ends; isAnimating reads
	 * it.
	 */
	private long									m_time			= 0;

	public HomeTask(HomeActivity activity, int viewMode, ArrayList<Tag> preLoadedTags, int currentPage)
	{
		super(activity);

		if (viewMode == 0)
		{

			TagsGridAdapter adapter = new TagsGridAdapter(activity, this, viewMode);
			adapter.setComparator(new Tag.ORDER_BY_POSITION(activity));
			m_adapter = adapter;

			int spacing = adapter.getSpacing();
			m_grid = (GridView) getRefreshableView(R.id.grid_);
			m_grid.setAdapter(adapter);
			m_grid.setNumColumns(adapter.getNumColumns());
			m_grid.setColumnWidth(adapter.getColumnWidth());
			m_grid.setRowHeight(adapter.getRowHeight());
			m_grid.setHorizontalSpacing(spacing);
			m_grid.setVerticalSpacing(spacing);
			// Padding equal to the spacing makes the outer margin match the gaps between tiles.
			m_grid.setPadding(spacing, spacing, spacing, spacing);
			m_grid.setDragEnabled(true);
			m_grid.setOnItemClickListener(adapter);
			m_grid.setOnItemUpdatedListener(adapter);
			m_grid.setOnItemDeletedListener(adapter);
			m_grid.setVisibility(View.VISIBLE);

		}
		else if (viewMode == 1)
		{

			TagsGridAdapter adapter = new TagsGridAdapter(activity, this, viewMode);
			adapter.setComparator(new Tag.ORDER_BY_POSITION(activity));
			m_adapter = adapter;

			int spacing = adapter.getSpacing();
			m_workspace = (Workspace) getRefreshableView(R.id.workspace_);
			m_workspace.setAdapter(adapter);
			m_workspace.setColumnCount(adapter.getNumColumns());
			m_workspace.setRowCount(adapter.getNumRows());
			m_workspace.setColumnWidth(adapter.getColumnWidth());
			m_workspace.setRowHeight(adapter.getRowHeight());
			m_workspace.setHorizontalSpacing(spacing);
			m_workspace.setVerticalSpacing(spacing);
			m_workspace.setDragEnabled(true);
			m_workspace.setOverScrollMode(View.OVER_SCROLL_NEVER);
			m_workspace.setOnItemClickListener(adapter);
			m_workspace.setOnItemUpdatedListener(adapter);
			m_workspace.setOnItemDeletedListener(adapter);
			m_workspace.setVisibility(View.VISIBLE);

		}

		m_currentPage = currentPage;

		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);
		activity.fitsActionBarOverlay(layout, true, R.id.hover, R.id.more);

		// With preloaded tags the view is not hidden, no saved-news entry is added and no entry
		// animation runs, because m_first is cleared before execute.
		if (preLoadedTags != null)
		{
			m_first = false;
			execute(preLoadedTags);
		}
	}

	/**
	 * Cancels any running load and empties the adapter, then reloads as a first load.
	 */
	public void reset()
	{
		cancel();
		m_adapter.clear();
		m_first = true;
		execute();
	}

	/**
	 * A trailing null item is left out of the count; for example, 5 items whose last is null give
	 * 4.
	 */
	public int getCount()
	{
		int count = m_adapter.getCount();
		if (count > 0)
		{
			if (m_adapter.getItem(count - 1) == null)
				count--;
		}
		return count;
	}

	public ArrayList<Tag> getItems()
	{
		return m_adapter.getAllItems();
	}

	private boolean hasSavedNews()
	{
		return getActivity().getSavedNews().size() > 0;
	}

	@Override
	protected void onPreExecute()
	{
		if (m_first)
		{
			if (m_grid != null)
				m_grid.setVisibility(View.INVISIBLE);
			if (m_workspace != null)
				m_workspace.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
	}

	@Override
	protected void doInBackground() throws Exception
	{
		// Current favorites are sent to the API so it can return updated copies of them.
		ArrayList<Tag> _tags = getActivity().getFavorites(true);

		try
		{
			ArrayList<Tag> tags = API.getHome(getContext(), _tags, 3, getActivity().hasCounters());

			publishProgress(tags);
		}
		catch (Exception e)
		{
			// On failure the unrefreshed favorites are still published, so the tiles show, and the
			// exception is rethrown so the base class sees the error.
			publishProgress(new ArrayList<Tag>(_tags));

			throw e;
		}
	}

	@Override
	protected void onProgressUpdate(ArrayList<Tag> tags)
	{
		// Notifications stay off during the adds and removals below, so the view is redrawn at
		// most once, and only when tags is not null.
		m_adapter.setNotifyOnChange(false);

		if (tags != null)
			m_adapter.addAll(tags);

		// The saved-news entry is added only on the first load, and only while saved news exist.
		if (m_first)
		{
			// fake favorite standing for the saved news
			Tag tag = getActivity().getFakeFavorite(-1002);
			if (hasSavedNews())
				m_adapter.add(tag);
		}

		// Items that are no longer favorites are collected first and then removed in one call;
		// null items are skipped.
		ArrayList<Tag> tmp = new ArrayList<Tag>();

		for (Tag tag : getItems())
			if (tag != null && !getActivity().isFavorite(tag))
				tmp.add(tag);
		m_adapter.removeAll(tmp);

		// Scan-tag updating is switched off while each returned tag is stored through
		// updateFavorite, then switched back on and run once.
		getActivity().setUpdateScanTag(false);

		if (tags != null)
			for (Tag tag : tags)
				if (tag != null)
					getActivity().updateFavorite(tag);

		getActivity().setUpdateScanTag(true);
		getActivity().updateScanTag();

		if (tags != null)
			m_adapter.notifyDataSetChanged();

		m_adapter.setNotifyOnChange(true);

		// The page is restored only when there are items to page through, and m_currentPage is
		// cleared so later refreshes don't jump back.
		if (m_currentPage != 0 && getCount() > 0)
		{
			if (m_workspace != null)
				m_workspace.setCurrentPage(m_currentPage);
			m_currentPage = 0;
		}

		// Reveals the view that onPreExecute hid and slides the tiles in from index 0.
		if (m_first)
		{
			if (m_grid != null)
				m_grid.setVisibility(View.VISIBLE);
			if (m_workspace != null)
				m_workspace.setVisibility(View.VISIBLE);
			startLayoutAnimation(0, true, null);
		}
	}

	@Override
	protected void onPostExecute()
	{
		// super.onPostExecute runs only on the first load, matching onPreExecute, which calls
		// super only then.
		if (m_first)
		{
			super.onPostExecute();
			m_first = false;
		}

		if (m_refreshing)
		{
			m_refresh.setRefreshing(false);
			m_refreshing = false;
		}

	}

	/**
	 * Sliding in moves each tile from +1 to 0 while alpha goes from 0 to 1; sliding out moves it
	 * from 0 to -1 while alpha goes from 1 to 0. The fill-after flag keeps the last frame. With 4
	 * columns, modulo is 5, so the controller receives 5000 - index and 5.
	 */
	public void startLayoutAnimation(int index, boolean in, final Runnable next)
	{
		final float endAlpha = in ? 1 : 0;

		float decalL = in ? +1 : 0;
		float decalR = in ? 0 : -1;

		float alpha1 = in ? 0 : 1;
		float alpha2 = 1 - alpha1;

		Animation anim = new TranslateAnimationEx(3, decalL, 3,
				decalR, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, alpha1, alpha2);
		anim.setDuration(300);
		anim.setFillAfter(true);

		int modulo = (((TagsGridAdapter) m_adapter).getNumColumns() + 1);

		GridLayout.GridLayoutAnimationController controller = new GridLayout.GridLayoutAnimationController(anim, 0.25f,
				modulo * 1000 - index, modulo);
		Animation.AnimationListener listener = new SimpleAnimationListener()
		{
			public void onAnimationEnd(android.view.animation.Animation anim)
			{
				// After a slide-out the views are set INVISIBLE so they stay hidden once the fill
				// ends; next then runs.
				if (m_grid != null)
					m_grid.setVisibility(endAlpha == 1 ? View.VISIBLE : View.INVISIBLE);
				if (m_workspace != null)
					m_workspace.setVisibility(endAlpha == 1 ? View.VISIBLE : View.INVISIBLE);
				if (next != null)
					next.run();
			};
		};
		if (m_grid != null)
		{
			m_grid.setLayoutAnimation(controller);
			m_grid.setLayoutAnimationListener(listener);
			m_grid.scheduleLayoutAnimation();
		}
		if (m_workspace != null)
		{
			m_workspace.setLayoutAnimation(controller);
			m_workspace.setLayoutAnimationListener(listener);
			m_workspace.scheduleLayoutAnimation();
		}

		m_time = System.currentTimeMillis() + controller.getDuration();
	}

	/**
	 * m_time starts at 0, so this is false until an animation has been scheduled.
	 */
	public boolean isAnimating()
	{
		return System.currentTimeMillis() < m_time;
	}

	/**
	 * Ignored during the first load; afterwards it shows the view again and re-sorts the tiles.
	 */
	public void touch()
	{
		if (!m_first)
		{
			if (m_grid != null)
				m_grid.setVisibility(View.VISIBLE);
			if (m_workspace != null)
				m_workspace.setVisibility(View.VISIBLE);
			m_adapter.sort();
		}
	}

	public void recycle()
	{
		if (m_grid != null)
			m_grid.recycle();
		if (m_workspace != null)
			m_workspace.recycle();
	}

	@Override
	public void onTagAdded(Tag tag)
	{
		m_adapter.add(tag);
	}

	@Override
	public void onTagUpdated(Tag tag)
	{
		// When the activity is not started, the adapter's previous notify setting is saved,
		// notifications are held off during the add, and the setting is then restored. Only tags
		// already in the adapter are added again.
		boolean notify = false;

		boolean started = getActivity().isStarted();
		if (!started)
			notify = m_adapter.setNotifyOnChange(false);
		if (m_adapter.getPosition(tag) != -1)
			m_adapter.add(tag);
		if (!started)
			m_adapter.setNotifyOnChange(notify);
	}

	@Override
	public void onTagRemoved(Tag tag)
	{
		m_adapter.remove(tag);
	}

	@Override
	public void onTagsReset()
	{
	}

	@Override
	public void onRefresh()
	{
		// During the first load the pull gesture is cancelled at once instead of starting a second
		// load.
		if (!m_first)
		{
			m_refreshing = true;
			refresh(true);
		}
		else
			m_refresh.setRefreshing(false);
	}

	/**
	 * Registers the view with the refresh layout, with this task as its listener; if the view
	 * isn't found, nothing is registered and null is returned.
	 */
	private View getRefreshableView(int id)
	{
		if (m_refresh == null)
			m_refresh = getActivity().getRefreshLayout();
		View child = getActivity().findViewById(id);
		if (child != null)
			m_refresh.addRefreshableView(child, this);
		return child;
	}

	public void destroy()
	{
		cancel();
		if (m_refresh != null)
		{
			// Iterates a copy so removals don't disturb the loop, and unregisters only views that
			// belong to this activity.
			for (View child : (ArrayList<View>) m_refresh.getRefreshableViews().clone())
				if (child.getContext() == getActivity())
					m_refresh.removeRefreshableView(child);
		}
	}
}
