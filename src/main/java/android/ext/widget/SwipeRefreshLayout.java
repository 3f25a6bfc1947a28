package android.ext.widget;

import android.content.Context;
import android.ext.content.res.ResourcesUtils;
import android.ext.support.ViewCompat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets one support SwipeRefreshLayout serve several registered views, each with its own refresh
 * listener. On each touch down, onInterceptTouchEvent picks the first registered view under the
 * touch as the target. canChildScrollUp then asks that target whether it can scroll, and a refresh
 * goes only to the target's listener. When a child disallows interception, the target is cleared
 * for the rest of the gesture.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout
{
	/**
	 * List order is the hit-test order, so where views overlap the earlier one wins.
	 */
	private final ArrayList<View> m_views = new ArrayList<View>();
	private final HashMap<View, OnRefreshListener> m_listeners = new HashMap<View, OnRefreshListener>();
	
	private final int[] scrollLocation = new int[2];
	private final Rect bounds = new Rect();
	
	/**
	 * The view under the current gesture, or null; it is cleared on every ACTION_DOWN.
	 */
	private View m_target = null;
	private boolean m_disallowIntercept = false;

	public SwipeRefreshLayout(Context context)
	{
		this(context, null);
	}
	
	public SwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		int colorAccent = ResourcesUtils.getColor(context, android.ext.R.attr.colorAccent);
		int colorBackground = ResourcesUtils.getColor(context, android.R.attr.colorBackground);
		
		setColorSchemeColors(colorAccent);
        setProgressBackgroundColorSchemeColor(colorBackground);
        setProgressViewOffset(0, 0);
	}
	
	public void setProgressViewOffset(int startOffset, int endOffset)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// At density 2, the defaults (0, 0) give a start of -80 px and an end of 32 px.
		int start = startOffset - (int)(40 * metrics.density);
		int end = startOffset + endOffset + (int)(16 * metrics.density);
		setProgressViewOffset(false, start, end);
	}
	
	public void addRefreshableView(View view, OnRefreshListener listener)
	{
		m_views.add(view);

		if (listener != null)
		{
			// The shared dispatcher is installed whenever any view registers with a listener. A
			// view registered without one can still be a target, but its refresh does nothing.
			setOnRefreshListener(LISTENER);
			m_listeners.put(view, listener);
		}
	}
	
	public void removeRefreshableView(View view)
	{
		m_views.remove(view);
		m_listeners.remove(view);
	}
	
	public ArrayList<View> getRefreshableViews()
	{
		return m_views;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// A new gesture clears the previous target and the disallow flag.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			m_disallowIntercept = false;
			m_target = null;
		}

		// Raw coordinates are screen coordinates, matching getLocationOnScreen.
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();
		
		if (!m_disallowIntercept)
		{
			// The search runs only while no target is found, so later moves keep the first hit.
			if (m_target == null)
				for (View view : m_views)
				{
					view.getLocationOnScreen(scrollLocation);
					
					bounds.set(scrollLocation[0], scrollLocation[1],
							scrollLocation[0] + view.getWidth(),
							scrollLocation[1] + view.getHeight());
					
					if (bounds.contains(x, y))
					{
						m_target = view;
						break;
					}
				}
		}
		else
		{
			// With no target, canChildScrollUp returns true, which keeps the base class from
			// starting a pull.
			m_target = null;
		}		
		
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
		// The flag is read at the next onInterceptTouchEvent, and the request still travels up to
		// the parent.
		m_disallowIntercept = disallowIntercept;
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
	}
	
	private OnRefreshListener LISTENER = new OnRefreshListener() {
		@Override
		public void onRefresh()
		{
			// A refresh with no target under the touch reaches no listener.
			if (m_target != null)
			{
				OnRefreshListener callback = m_listeners.get(m_target);
				if (callback != null)
					callback.onRefresh();
			}
		}
	};

	@Override
	public boolean canChildScrollUp()
	{
		// Without a target, reporting true blocks the pull gesture.
		return m_target != null ? ViewCompat.canScrollVertically(m_target, -1) : true;
	}
}
