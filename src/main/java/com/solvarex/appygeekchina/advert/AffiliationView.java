/*
 * Base for affiliation ad views: subclasses supply the view and the load logic. request runs load
 * and turns anything it throws into a failure. The listener is called directly on whatever thread
 * the notify methods run on. attach tags the view with its owner so the static detach can find,
 * destroy and remove it later.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class AffiliationView {

	private AffiliationListener m_listener;
	private Context m_context;
	private int m_id;
	private String m_name;

	public AffiliationView(Context context, int id, String name) {
		m_context = context;
		m_id = id;
		m_name = name;
	}

	public Context getContext() {
		return m_context;
	}

	public int getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The view's tag is set to this so detach can recognise it among the parent's children.
	 */
	public void attach(ViewGroup parent) {
		final View view = getView();
		parent.addView(view, generateDefaultLayoutParams());
		view.setTag(this);
		view.setFocusable(false);
	}

	/**
	 * Destroys and removes only the first child tagged with an AffiliationView, then re-measures
	 * the parent with zero measure specs.
	 */
	public static void detach(ViewGroup parent) {
		for(int l=parent.getChildCount(),i=0; i<l; i++) {
			View view = parent.getChildAt(i);
			if(view.getTag() instanceof AffiliationView) {
				AffiliationView adview = (AffiliationView) view.getTag();
				adview.destroy();
				parent.removeView(view);
				break;
			}
		}
		parent.measure(0, 0); // force re-measure
	}

	/**
	 * There is no single-request guard here, and the listener may be notified more than once.
	 */
	public void request(String adSpaceId, String label) {
		try {
			load(adSpaceId, label);
		} catch(Throwable e) {
			Log.e(e);
			notifyFailure();
		}
	}

	protected void notifySuccess() {
		if(m_listener != null)
			m_listener.onSuccess(this);
	}

	protected void notifyFailure() {
		if(m_listener != null)
			m_listener.onFailure(this);
	}

	protected void notifyFinished() {
		if(m_listener != null)
			m_listener.onFinish(this);
	}

	protected void destroy() {
		// Do nothing
	}
	
	public void setListener(AffiliationListener listener) {
		m_listener = listener;
	}

	protected abstract View getView();
	protected abstract void load(String adSpaceId, String label);
}
