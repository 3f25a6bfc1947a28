package com.solvarex.appygeekchina.advert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A native ad loaded by a NativeAdLoader, shown as a news (News.ad).
 */
public abstract class NativeAd {

	private Context m_context;
	private View[] m_actions = null;

	protected NativeAd(Context context) {
		m_context = context;
	}

	public Context getContext() {
		return m_context;
	}

	public Resources getResources() {
		return m_context.getResources();
	}

	// Content

	public abstract String getTitle();

	public abstract String getDescription();

	public abstract String getSummary();

	public abstract String getIconUrl();

	public abstract String getImageUrl();

	public abstract float getRating();

	public abstract String getAction();

	// Ad choices

	public abstract String getInformationMessage();

	public abstract Drawable getInformationIcon();

	public abstract String getInformationUrl();

	// Interaction

	/**
	 * Registers the view (clicks and impressions go to the network), remembering the actions for unregistration.
	 */
	final void _registerView(View view, View[] actions) {
		m_actions = actions != null ? actions : new View[0];
		registerView(view, m_actions);
	}

	final void _unregisterView(View view) {
		if (m_actions != null) {
			View[] actions = m_actions;
			m_actions = null;
			unregisterView(view, actions);
		}
	}

	protected abstract void registerView(View view, View[] actions);

	protected abstract void unregisterView(View view, View[] actions);

	// Life cycle

	public abstract boolean isExpired(long time);

	public abstract void destroy();
}
