/*
 * Shows a message banner by adding a TextView to the activity's content frame, and removes it when
 * the banner is clicked. makeText builds the view once, with the theme's accent color as
 * background and density-scaled padding. setGravity and setOnClickListener only store values:
 * show() reads the gravity and offset when it attaches the view, so call setGravity before show().
 * show() does nothing while the view is attached. The click handler runs the caller's listener and
 * then detaches the view, so the same banner can be shown again.
 */
package android.ext.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Banner with a message over the top (or bottom) of an activity's content; it stays until it is clicked.
 */
public class Crouton {

	private final Activity m_activity;
	private final TextView m_view;
	private View.OnClickListener m_listener;
	private int m_gravity = Gravity.TOP;
	private int m_offset = 0;

	private Crouton(Activity activity, String text) {
		m_activity = activity;
		Context context = activity;
		// 12 dp in pixels, e.g. 36 px at density 3.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		int color = a.getColor(0, Color.DKGRAY);
		a.recycle();

		m_view = new TextView(context);
		m_view.setText(text);
		m_view.setTextColor(Color.WHITE);
		m_view.setBackgroundColor(color);
		m_view.setGravity(Gravity.CENTER);
		m_view.setPadding(padding, padding, padding, padding);
		m_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (m_listener != null)
					m_listener.onClick(view);
				hide();
			}
		});
	}

	public static Crouton makeText(Activity activity, String text) {
		return new Crouton(activity, text);
	}

	/** Where the banner shows: Gravity.TOP or BOTTOM, the given distance from that edge of the content. */
	public void setGravity(int gravity, int offset) {
		m_gravity = gravity;
		m_offset = offset;
	}

	/** Called when the banner is clicked, before it hides. */
	public void setOnClickListener(View.OnClickListener listener) {
		m_listener = listener;
	}

	public View getView() {
		return m_view;
	}

	public void show() {
		// Already attached: a second addView would fail because the view has a parent.
		if (m_view.getParent() != null)
			return;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, m_gravity);
		// Only a BOTTOM vertical gravity puts the offset in the bottom margin; TOP, CENTER or no
		// vertical gravity use the top margin.
		if ((m_gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
			lp.bottomMargin = m_offset;
		else
			lp.topMargin = m_offset;
		ViewGroup content = (ViewGroup) m_activity.getWindow().findViewById(android.R.id.content);
		content.addView(m_view, lp);
	}

	private void hide() {
		ViewGroup parent = (ViewGroup) m_view.getParent();
		if (parent != null)
			parent.removeView(m_view);
	}

}
