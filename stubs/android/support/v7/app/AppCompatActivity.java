// Stand-in for the support library's AppCompatActivity: a FragmentActivity whose action bar is a Toolbar driven by the
// framework (Activity.setActionBar). When the theme asks for an action bar through the app's own windowActionBar
// attribute (and the window has no framework action bar), the content is put below (or, with the app's
// windowActionBarOverlay, under) a decor Toolbar with the ids action_bar and action_bar_container, as AppCompat does.
package android.support.v7.app;

import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AppCompatActivity extends FragmentActivity {

	private boolean m_subDecorChecked = false;
	private ViewGroup m_contentParent = null;
	private ActionBar m_actionBar = null;

	public ActionBar getSupportActionBar() {
		ensureSubDecor();
		android.app.ActionBar bar = getActionBar();
		if (bar == null) {
			return null;
		}
		if (m_actionBar == null || m_actionBar.m_bar != bar) {
			m_actionBar = new ActionBar(bar);
		}
		return m_actionBar;
	}

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
		m_actionBar = null;
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	public boolean onSupportNavigateUp() {
		// This defers to the framework's onNavigateUp, whereas AppCompat looks up the parent
		// through getSupportParentActivityIntent and NavUtils.
		return super.onNavigateUp();
	}

	@Override
	public void setContentView(int layoutResID) {
		ensureSubDecor();
		if (m_contentParent == null) {
			super.setContentView(layoutResID);
			return;
		}
		m_contentParent.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, m_contentParent);
		onContentChanged();
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ensureSubDecor();
		if (m_contentParent == null) {
			super.setContentView(view, params);
			return;
		}
		m_contentParent.removeAllViews();
		m_contentParent.addView(view, params);
		onContentChanged();
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		ensureSubDecor();
		if (m_contentParent == null) {
			super.addContentView(view, params);
			return;
		}
		m_contentParent.addView(view, params);
		onContentChanged();
	}

	// installs the decor Toolbar once, if the theme asks for it
	private void ensureSubDecor() {
		if (m_subDecorChecked) {
			return;
		}
		m_subDecorChecked = true;
		Window window = getWindow();
		// A theme that does not set windowActionBar just gets no Toolbar here, whereas AppCompat
		// throws an IllegalStateException asking for a Theme.AppCompat theme.
		if (window.hasFeature(Window.FEATURE_ACTION_BAR) || !themeFlag("windowActionBar") || themeFlag("windowNoTitle")) {
			return;
		}
		ViewGroup root = (ViewGroup) window.findViewById(android.R.id.content);
		if (root == null) {
			return;
		}
		boolean overlay = themeFlag("windowActionBarOverlay");

		Toolbar toolbar = new Toolbar(this);
		toolbar.setId(appId("action_bar"));
		FrameLayout container = new FrameLayout(this);
		container.setId(appId("action_bar_container"));
		container.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarSize()));

		FrameLayout content = new FrameLayout(this);
		while (root.getChildCount() > 0) {
			View child = root.getChildAt(0);
			root.removeViewAt(0);
			content.addView(child);
		}
		ViewGroup subDecor;
		if (overlay) {
			subDecor = new FrameLayout(this);
			subDecor.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			subDecor.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
			subDecor = layout;
		}
		root.addView(subDecor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// the content frame takes over the content id, as in AppCompat's sub-decor
		root.setId(View.NO_ID);
		content.setId(android.R.id.content);
		m_contentParent = content;

		setActionBar(toolbar);
		m_actionBar = null;
	}

	private int appId(String name) {
		int id = getResources().getIdentifier(name, "id", getPackageName());
		return id != 0 ? id : View.NO_ID;
	}

	private boolean themeFlag(String name) {
		int attr = getResources().getIdentifier(name, "attr", getPackageName());
		if (attr == 0) {
			return false;
		}
		TypedValue value = new TypedValue();
		return getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0;
	}

	private int actionBarSize() {
		int attr = getResources().getIdentifier("actionBarSize", "attr", getPackageName());
		TypedArray a = obtainStyledAttributes(new int[] { attr != 0 ? attr : android.R.attr.actionBarSize });
		int size = a.getDimensionPixelSize(0, 0);
		a.recycle();
		if (size == 0 && attr != 0) {
			a = obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
			size = a.getDimensionPixelSize(0, 0);
			a.recycle();
		}
		return size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT;
	}
}
