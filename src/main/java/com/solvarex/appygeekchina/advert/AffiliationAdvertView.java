/*
 * Base for advert views that wrap a subclass-supplied View: a caller sets the listener, attaches
 * the view and calls request, which runs the subclass load. The subclass later reports the outcome
 * through notifySuccess or notifyFailure, which pass this instance to the listener.
 */
package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.ext.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
* Base class for all affiliation advert views.
*/
public abstract class AffiliationAdvertView {

	private Context m_context;
	private int m_id;
	private String m_name;

	private AffiliationAdvertListener m_listener;

	public AffiliationAdvertView(Context context, int id, String name) {
		m_context = context;
		m_id = id;
		m_name = name;
	}

	public Context getContext() {
		return m_context;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * getView must return a non-null view by now; the software layer turns off hardware
	 * acceleration for this view only.
	 */
	public void attach(ViewGroup parent) {
		View view = getView();

		view.setFocusable(false);
		parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * A load that throws, whether an exception or an error, is logged and reported as a failure
	 * instead of propagating to the caller.
	 */
	public void request(String adSpaceId, String label) {
		try {
			load(adSpaceId, label);
		} catch (Throwable ex) {
			Log.e(ex);
			notifyFailure();
		}
	}

	/**
	 * With no listener set, the outcome is dropped, so setListener has to come before request.
	 */
	protected void notifySuccess() {
		if (m_listener != null) m_listener.onSuccess(this);
	}

	protected void notifyFailure() {
		if (m_listener != null) m_listener.onFailure(this);
	}

	public void setListener(AffiliationAdvertListener listener) {
		m_listener = listener;
	}

	protected abstract View getView();
	protected abstract void load(String adSpaceId, String label);

}
