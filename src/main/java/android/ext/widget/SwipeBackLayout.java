package android.ext.widget;

import android.content.Context;
import android.ext.view.ViewUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

/**
 * Builds a SwipeToLoadLayout with a back header, an inner FrameLayout as the swipe target, and a
 * back footer. Once the frame is stored, every later child, including those inflated from XML, is
 * added into that frame. Pulling the header or the footer ends the refresh or load state at once
 * and calls the OnBackListener. On its first call, onPostFinishInflate moves this layout's id to
 * the frame and gives the layout a fixed id instead.
 */
public class SwipeBackLayout extends SwipeToLoadLayout implements OnLoadMoreListener, OnRefreshListener
{
	private SwipeBackHeaderView m_header;
	private SwipeBackHeaderView m_footer;
	
	/**
	 * Null while the constructor runs, until it is assigned after the three fixed children are
	 * added.
	 */
	private FrameLayout m_layout;

	private OnBackListener m_listener;
	
	public SwipeBackLayout(Context context)
	{
		this(context, null);
	}
	
	public SwipeBackLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setSwipeStyle(1);
		setDragRatio(1.0f);
		
		m_header = new SwipeBackHeaderView(context);
		// These ids tell the header, target and footer roles apart for the base layout.
		m_header.setId(android.ext.R.id.swipe_refresh_header);
		m_header.setType(0);
		addView(m_header);
		
		FrameLayout layout = new FrameLayout(context);
		layout.setId(android.ext.R.id.swipe_target);
		layout.setLayoutParams(new SwipeToLoadLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(layout);

		m_footer = new SwipeBackHeaderView(context);
		m_footer.setId(android.ext.R.id.swipe_load_more_footer);
		m_footer.setType(1);
		addView(m_footer);

		// Assigned last, so the header, frame and footer are added to this layout itself and
		// everything afterwards goes into the frame.
		m_layout = layout;
		
		setOnRefreshListener(this);
		setOnLoadMoreListener(this);
	}
	
	public void setHeaderEnabled(boolean enabled)
	{
		setRefreshEnabled(enabled);
	}
	
	public void setFooterEnabled(boolean enabled)
	{
		setLoadMoreEnabled(enabled);
	}
	
	public void setHeaderOffset(int offset)
	{
		// The offset goes into the header's top padding; the footer uses its bottom padding.
		ViewUtils.addPadding(m_header, 0, offset, 0, 0);
	}

	public void setFooterOffset(int offset)
	{
		ViewUtils.addPadding(m_footer, 0, 0, 0, offset);
	}
	
	public void setHeaderIcon(int resourceId)
	{
		m_header.setIcon(resourceId);
	}

	public void setFooterIcon(int resourceId)
	{
		m_footer.setIcon(resourceId);
	}

	public void setHeaderText(String text)
	{
		m_header.setText(text);
	}

	public void setFooterText(String text)
	{
		m_footer.setText(text);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		// Redirects children into the content frame once it exists.
		if (m_layout == null)
			super.addView(child, index, params);
		else m_layout.addView(child, index, params);
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		// Gives XML children FrameLayout params that match the frame they end up in.
		return m_layout == null ?
			super.generateLayoutParams(attrs) :
			m_layout.generateLayoutParams(attrs);
	}

	void onPostFinishInflate()
	{
		// hand this layout's id over to the inner content layout once
		if (m_layout.getId() == android.ext.R.id.swipe_target)
		{
			m_layout.setId(getId());
			setId(android.ext.R.id.swipe_back);
		}
	}
	
	@Override
	protected boolean canChildScrollUp()
	{
		// Asks the inner frame, not the real content. With no frame yet, true reports scrollable
		// content, which blocks a pull.
		return m_layout != null ? android.ext.support.ViewCompat.canScrollVertically(m_layout, -1) : true;
	}

	@Override
	protected boolean canChildScrollDown()
	{
		return m_layout != null ? android.ext.support.ViewCompat.canScrollVertically(m_layout, 1) : true;
	}
	
	@Override
	public void onRefresh()
	{
		// The refreshing state is cleared before the listener runs, so the header retracts even if
		// onBack does nothing.
		setRefreshing(false);
		notifyBack();
	}
	
	@Override
	public void onLoadMore()
	{
		setLoadingMore(false);
		notifyBack();
	}

	public void setOnBackListener(OnBackListener listener)
	{
		m_listener = listener;
	}
	
	void notifyBack()
	{
		if (m_listener != null)
			m_listener.onBack();
	}
	
	public interface OnBackListener
	{
		public void onBack();
	}
}
