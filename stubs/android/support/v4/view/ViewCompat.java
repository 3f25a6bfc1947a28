// Stand-in for the support library's ViewCompat: the members called, over the framework View methods of the same names.
package android.support.v4.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {

	private ViewCompat() {
	}

	public static void postInvalidateOnAnimation(View view) {
		view.postInvalidateOnAnimation();
	}

	/**
	 * Calls View.postOnAnimation directly; the support library posts with a frame delay below API
	 * 16.
	 */
	public static void postOnAnimation(View view, Runnable action) {
		view.postOnAnimation(action);
	}

	public static void setOnApplyWindowInsetsListener(View view, final OnApplyWindowInsetsListener listener) {
		if (listener == null) {
			view.setOnApplyWindowInsetsListener(null);
			return;
		}
		view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				WindowInsetsCompat result = listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets));
				return result != null ? result.unwrap() : null;
			}
		});
	}
}
