// Stand-in for the support library's v7 ActionBar: a wrapper of the activity's framework action bar (the one the
// Toolbar set with setSupportActionBar drives, or the window decor's), with the members called.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SpinnerAdapter;

public class ActionBar {

	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
	public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;

	public interface OnNavigationListener {

		boolean onNavigationItemSelected(int itemPosition, long itemId);
	}

	/**
	 * Every call forwards to this framework bar; the support library's ActionBar is instead
	 * abstract, implemented by its own decor and toolbar bars.
	 */
	final android.app.ActionBar m_bar;

	ActionBar(android.app.ActionBar bar) {
		m_bar = bar;
	}

	public void hide() {
		m_bar.hide();
	}

	public void setBackgroundDrawable(Drawable drawable) {
		m_bar.setBackgroundDrawable(drawable);
	}

	public void setCustomView(View view) {
		m_bar.setCustomView(view);
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		m_bar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		m_bar.setDisplayShowCustomEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		m_bar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		m_bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setDisplayUseLogoEnabled(boolean enabled) {
		m_bar.setDisplayUseLogoEnabled(enabled);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		m_bar.setHomeButtonEnabled(enabled);
	}

	public void setElevation(float elevation) {
		m_bar.setElevation(elevation);
	}

	public void setTitle(CharSequence title) {
		m_bar.setTitle(title);
	}

	public void setSubtitle(CharSequence subtitle) {
		m_bar.setSubtitle(subtitle);
	}

	public void setNavigationMode(int mode) {
		m_bar.setNavigationMode(mode);
	}

	public void setListNavigationCallbacks(SpinnerAdapter adapter, final OnNavigationListener callback) {
		m_bar.setListNavigationCallbacks(adapter, callback == null ? null : new android.app.ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				return callback.onNavigationItemSelected(itemPosition, itemId);
			}
		});
	}

	public void setSelectedNavigationItem(int position) {
		m_bar.setSelectedNavigationItem(position);
	}
}
