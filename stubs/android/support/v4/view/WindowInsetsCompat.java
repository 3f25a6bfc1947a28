// Stand-in for the support library's WindowInsetsCompat: a wrapper of the framework's WindowInsets.
package android.support.v4.view;

import android.view.WindowInsets;

public class WindowInsetsCompat {

	private final WindowInsets m_insets;

	public WindowInsetsCompat(WindowInsets insets) {
		m_insets = insets;
	}

	public int getSystemWindowInsetTop() {
		return m_insets.getSystemWindowInsetTop();
	}

	public WindowInsetsCompat consumeSystemWindowInsets() {
		return new WindowInsetsCompat(m_insets.consumeSystemWindowInsets());
	}

	WindowInsets unwrap() {
		return m_insets;
	}
}
