// Stand-in for the support library's DrawableCompat: on the host's API level drawables tint themselves, so wrap()
// returns the drawable and setTintList() is Drawable.setTintList().
package android.support.v4.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public final class DrawableCompat {

	private DrawableCompat() {
	}

	public static Drawable wrap(Drawable drawable) {
		return drawable;
	}

	public static void setTintList(Drawable drawable, ColorStateList tint) {
		drawable.setTintList(tint);
	}
}
