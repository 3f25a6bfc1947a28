package android.ext.graphics;

import android.graphics.Color;

/**
 * Color helpers.
 */
public final class ColorUtils {

	/** The luminance of the color, 0 (black) to 255 (white). */
	public static int gray(int color) {
		return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
	}

	/** The color between from (t = 0) and to (t = 1), interpolated on each ARGB channel. */
	public static int lerp(int from, int to, float t) {
		return Color.argb(
				channel(Color.alpha(from), Color.alpha(to), t),
				channel(Color.red(from), Color.red(to), t),
				channel(Color.green(from), Color.green(to), t),
				channel(Color.blue(from), Color.blue(to), t));
	}

	private static int channel(int from, int to, float t) {
		return Math.round(from + (to - from) * t);
	}

}
