/*
 * Temporarily switches a screen's list or workspace over to a TrendingAdapter that shows the top
 * tags. It keeps the FlowAdapter, static view and listeners it displaced so that reset can put
 * them back. The constructor performs the swap. Each run loads the top tags in the background,
 * trims them for one tag id and republishes them to the adapter. m_first limits the base class's
 * first-load hooks to the first run after construction or reset.
 */
package com.solvarex.appygeekchina.tasks;

import android.ext.widget.ListView;
import android.ext.widget.Workspace;
import android.view.View;

import com.solvarex.appygeekchina.BaseActivity;
import com.solvarex.appygeekchina.FlowActivity;
import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.adapters.FlowAdapter;
import com.solvarex.appygeekchina.adapters.TrendingAdapter;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.cms.Tag;

import java.util.ArrayList;

public class TrendingTask extends BaseTask<ArrayList<Tag>>
{

	private TrendingAdapter	m_adapter;

	private ListView		m_list;
	private Workspace		m_workspace;

	/**
	 * What the constructor displaced; reset restores it.
	 */
	private FlowAdapter		m_backup;
	private View			m_static;

	private Tag				m_tag;

	private boolean			m_first	= true;

	public TrendingTask(BaseActivity activity, Tag tag, int viewMode)
	{
		super(activity);

		m_tag = tag;

		if (viewMode == 0)
		{

			TrendingAdapter adapter = new TrendingAdapter(activity, tag, viewMode);
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapter = adapter;

			m_list = (ListView) activity.findViewById(R.id.list);

			// The current adapter must be read before setAdapter replaces it.
			m_backup = (FlowAdapter) m_list.getAdapter();

			m_list.setAdapter(adapter);
			m_list.setOnItemClickListener(adapter);
			m_list.setOnItemLongClickListener(adapter);
			// The backup's empty view is cleared so only the trending no_news view appears; reset
			// hands that view back.
			m_backup.setEmptyView(null);

		}
		else
		{

			TrendingAdapter adapter = new TrendingAdapter(activity, tag, viewMode);
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapter = adapter;

			m_workspace = (Workspace) activity.findViewById(R.id.workspace);

			m_backup = (FlowAdapter) m_workspace.getAdapter();

			m_static = m_workspace.getStaticView();

			// The page listener is detached before moving to page 0, so the jump isn't reported;
			// reset reattaches the activity, cast to FlowActivity, as the listener.
			m_workspace.setOnPageChangeListener(null);
			m_workspace.setCurrentPage(0);

			m_workspace.setAdapter(adapter);
			m_workspace.setStaticView(null);
			m_workspace.setOnItemClickListener(adapter);
			m_workspace.setOnItemLongClickListener(adapter);
			m_workspace.setOnVisibilityChangeListener(null);

			m_backup.setEmptyView(null);

		}
	}

	/**
	 * The constructor sets exactly one of m_list and m_workspace, so the null check picks the
	 * matching restore path.
	 */
	public void reset()
	{
		cancel();
		if (m_list != null)
		{
			m_list.setAdapter(m_backup);
			m_list.setOnItemClickListener(m_backup);
			m_list.setOnItemLongClickListener(m_backup);
			m_backup.setEmptyView(m_adapter.getEmptyView());
		}
		else
		{
			m_workspace.setAdapter(m_backup);
			m_workspace.setStaticView(m_static);
			m_workspace.setOnItemClickListener(m_backup);
			m_workspace.setOnItemLongClickListener(m_backup);
			m_workspace.setOnVisibilityChangeListener(m_backup);
			// The page is reset before the listener is reattached, mirroring the constructor's
			// order.
			m_workspace.setCurrentPage(0);
			m_workspace.setOnPageChangeListener((FlowActivity) getActivity());
			m_backup.setEmptyView(m_adapter.getEmptyView());
		}
		m_first = true;
	}

	@Override
	protected void onPreExecute()
	{
		if (m_first)
		{
			View noView = m_adapter.getEmptyView();
			if (noView != null)
				noView.setVisibility(View.GONE);
			super.onPreExecute();
		}
	}

	@Override
	protected void doInBackground() throws Exception
	{
		try
		{

			// For the tag with id -1021, 15 returned tags are trimmed from the end down to 10; for
			// any other tag, Integer.MAX_VALUE keeps them all.
			int limit = m_tag.id == -1021 ? 10 : Integer.MAX_VALUE;

			ArrayList<Tag> tags = API.getTopTags(getContext(), 8);
			while (tags.size() > limit)
				tags.remove(tags.size() - 1);

			publishProgress(tags);
		}
		catch (Exception e)
		{
			// An empty list clears stale tags from the adapter before the error propagates.
			publishProgress(new ArrayList<Tag>());

			throw e;
		}
	}

	@Override
	protected void onProgressUpdate(ArrayList<Tag> tags)
	{
		// Each update replaces the whole contents rather than appending.
		m_adapter.clear();
		m_adapter.addAll(tags);
	}

	@Override
	protected void onPostExecute()
	{
		if (m_first)
		{
			super.onPostExecute();
			m_first = false;
		}
	}

	public void touch()
	{
		if (!m_first)
			m_adapter.sort();
	}

	public void recycle()
	{
		if (m_list != null)
			m_list.recycle();
		if (m_workspace != null)
			m_workspace.recycle();
	}

	/**
	 * Only cancels the load; the displaced adapter and listeners are restored by reset, not here.
	 */
	public void destroy()
	{
		cancel();
	}
}
