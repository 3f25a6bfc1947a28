// Stand-in for the support library's v7 PopupMenu: the framework's android.widget.PopupMenu (same members; its
// OnMenuItemClickListener is inherited).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

	public PopupMenu(Context context, View anchor) {
		super(context, anchor);
	}

	public PopupMenu(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {
		super(context, anchor, gravity, popupStyleAttr, popupStyleRes);
	}
}
