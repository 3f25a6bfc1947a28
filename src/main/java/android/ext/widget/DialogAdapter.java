package android.ext.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

/**
 * Adapter whose item views are inflated with the alert dialog theme, for lists and views shown in dialogs.
 */
public class DialogAdapter<T> extends ArrayAdapter<T> {

	public DialogAdapter(Context context, int resource, ArrayList<T> items) {
		super(getDialogContext(context), resource, items);
	}

	public DialogAdapter(Context context, int[] resources, ArrayList<T> items) {
		super(getDialogContext(context), resources, items);
	}

	/** Inflates the layout with the alert dialog theme, to be put into an AlertDialog. */
	public static View inflate(Context context, int resource) {
		return LayoutInflater.from(getDialogContext(context)).inflate(resource, null);
	}

	private static Context getDialogContext(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, value, true) && value.resourceId != 0)
			return new ContextThemeWrapper(context, value.resourceId);
		return context;
	}

}
