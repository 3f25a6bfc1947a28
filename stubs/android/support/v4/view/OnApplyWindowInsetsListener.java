// Stand-in for the support library's OnApplyWindowInsetsListener (the framework's View.OnApplyWindowInsetsListener
// with WindowInsetsCompat); ViewCompat.setOnApplyWindowInsetsListener adapts it.
package android.support.v4.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {

	WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
