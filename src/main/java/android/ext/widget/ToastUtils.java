/*
 * Shows a message in a short-duration toast, built and displayed in one call.
 */
package android.ext.widget;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils
{
	public static void showText(Context context, CharSequence msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
