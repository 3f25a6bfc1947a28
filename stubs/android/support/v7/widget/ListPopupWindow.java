// Stand-in for the support library's v7 ListPopupWindow: the framework's android.widget.ListPopupWindow (same members).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListPopupWindow extends android.widget.ListPopupWindow {

	public ListPopupWindow(Context context) {
		super(context);
	}

	public ListPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
