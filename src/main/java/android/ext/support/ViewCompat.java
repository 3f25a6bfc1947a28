/*
 * Helpers for elevation, vertical scroll checks and hover listening that work across platform
 * versions and through nested layouts.
 */
package android.ext.support;

import android.app.Activity;
import android.ext.util.Config;
import android.ext.view.WindowUtils;
import android.ext.widget.ViewSlider;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public final class ViewCompat
{

	public static void setElevation(View view, float elevation)
	{
		if (Config.API_LEVEL >= Build.VERSION_CODES.LOLLIPOP)
			view.setElevation(elevation);
		else
		{
			// Before Lollipop, elevation is imitated by a content overlay placed at the view's
			// bottom edge in the activity window.
			int top = view.getTop(), height = view.getHeight();
			// A view that has not been laid out reports height 0, so it is measured without
			// constraints to get its natural height.
			if (height == 0)
			{
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				view.measure(widthMeasureSpec , heightMeasureSpec);
				height = view.getMeasuredHeight();
			}
			// The view's context must be an Activity, or the cast throws.
			WindowUtils.addContentOverlay((Activity) view.getContext(), top + height);
		}
	}

	/**
	 * Walks down from the view to the visible child of a ViewSlider or the first child of any
	 * other group. It returns true once some view can scroll in the direction (negative for up,
	 * positive for down), and false when the chain ends.
	 */
	public static boolean canScrollVertically(View view, int direction)
	{
		boolean canScroll = false;
		while (view != null)
		{
			// Views in edit mode, as in a layout preview, count as scrollable.
			if (view.isInEditMode() || view.canScrollVertically(direction))
			{
				canScroll = true;
				break;
			}
			
			// get the current visible child
			if (view instanceof ViewSlider)
				view = ((ViewSlider) view).getCurrentView();
			// get the first child if any
			else if (view instanceof ViewGroup)
				view = ((ViewGroup) view).getChildAt(0);
			// null otherwise
			else
				view = null;
		}
		
		return canScroll;	
	}
	
	
	public interface OnHoverListener
	{
		boolean onHover(View view, MotionEvent event);
	}

	/**
	 * Hover events from a finger are dropped and reported as unhandled; all other hover events go
	 * to the given listener.
	 */
	public static void setOnHoverListener(View view, final OnHoverListener _listener)
	{
			try
			{
				view.setOnHoverListener(new View.OnHoverListener()
				{
					@Override
					public boolean onHover(View view, MotionEvent event)
					{
						// ignore hover events from a finger
						return (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) ? _listener.onHover(view, event) : false;
					}
				});
			} catch (Error e) { /* not available */ }
	}

}
