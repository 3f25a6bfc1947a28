/*
 * Hosts a child activity inside a placeholder view of another activity by using
 * LocalActivityManager. start(id, intent, layoutId) creates and resumes the child, then swaps its
 * window's decor view into the placeholder's slot; destroy swaps the placeholder back. The other
 * instance methods use the child, so start(id, intent, layoutId) must come first. The object
 * returned by the child's onRetainInstanceState is kept in a static map by id. It is handed to the
 * next child started with that id through the "retain" intent extra. The Bundle given to
 * restoreInstanceState is static too, shared by all instances and used at the next start.
 */
package android.ext.app;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.ext.os.ParcelableReference;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.HashMap;

public class Fragment {
	private String			m_id;
	private Activity		m_activity;
	private View			m_layout;

	private LocalActivityManager 		m_manager;
	private Activity					m_context;

	/**
	 * Static, so retained objects outlive the Fragment instance that stored them; each entry is
	 * removed when it is handed on.
	 */
	private static HashMap<String, Object>		m_states = new HashMap<String, Object>();
	private static Bundle						m_state = null;

	public Fragment(Activity context) {
		m_context = context;
		m_manager = new LocalActivityManager(context, false);
	}

	/**
	 * Insertion uses the old view's index and layout params, so the new view takes exactly its
	 * place; oldView must have a ViewGroup parent.
	 */
	private static void replaceView(View oldView, View newView) {
		ViewGroup parent = (ViewGroup) oldView.getParent();
		int index = parent.indexOfChild(oldView);
		parent.removeView(oldView);
		parent.addView(newView, index, oldView.getLayoutParams());
	}

	public void start(String id, Intent intent, int layoutId) {
		// Creates with the last Bundle passed to restoreInstanceState, or null if there was none.
		m_manager.dispatchCreate(m_state);
		if (m_state != null) {
			m_state.remove(id);
		}

		setRetainedInstanceState(id, intent);
		Window window = m_manager.startActivity(id, intent);
		Activity activity = (Activity) m_manager.getActivity(id);

		m_manager.dispatchResume();

		m_id = id;
		m_activity = activity;
		// The placeholder is kept so destroy can put it back.
		m_layout = m_context.findViewById(layoutId);
		replaceView(m_layout, window.getDecorView());
	}

	public Activity getActivity() {
		return m_activity;
	}

	public void pause() {
		if (!m_activity.isPaused()) {
			m_manager.dispatchPause(m_context.isFinishing());
		}
	}

	public void resume() {
		if (m_activity.isPaused()) {
			m_manager.dispatchResume();
		}
	}

	public void start() {
		if (!m_activity.isStarted()) {
			m_activity.dispatchStart();
		}
	}

	public void stop() {
		// A running child is paused before it is stopped, keeping the pause-then-stop order.
		if (!m_activity.isPaused()) {
			m_manager.dispatchPause(m_context.isFinishing());
		}
		m_manager.dispatchStop();
	}

	public void destroy() {
		// Runs before destroyActivity, while the child can still produce its retained object.
		retainInstanceState();
		m_manager.destroyActivity(m_id, true);

		// Put the original layout back in place of the activity's view
		Window window = m_activity.getWindow();
		replaceView(window.getDecorView(), m_layout);

		m_id = null;
		m_activity = null;
		m_layout = null;
	}

	private void retainInstanceState() {
		m_states.put(m_id, m_activity.onRetainInstanceState());
	}

	private void setRetainedInstanceState(String id, Intent intent) {
		// Removing the entry means a retained object is handed on once; with no entry, the
		// reference holds null.
		intent.putExtra("retain", new ParcelableReference(m_context, m_states.remove(id)));
	}

	public static Object getRetainedInstanceState(Activity activity) {
		ParcelableReference ref = activity.getIntent().getParcelableExtra("retain");
		return (ref != null) ? ref.get() : null;
	}

	public void saveInstanceState(Bundle outState) {
		outState.putAll(m_manager.saveInstanceState());
	}

	public static void restoreInstanceState(Bundle savedInstanceState) {
		m_state = savedInstanceState;
	}
}
