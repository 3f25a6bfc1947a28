// Stand-in for the support library's MenuItemCompat: MenuItem.setShowAsAction() of the framework.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

	private MenuItemCompat() {
	}

	public static void setShowAsAction(MenuItem item, int actionEnum) {
		item.setShowAsAction(actionEnum);
	}
}
