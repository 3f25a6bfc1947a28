package com.solvarex.appygeekchina.shadows;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's text toast: Android gives an app that targets an SDK below 30 (R) a text toast with its view, which the app
 * may restyle; Robolectric's toast never has one. Registered for every run in robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, int resId, int duration) {
		// The string is resolved first and passed to the text form below, so resource toasts get
		// the same view check.
		return makeText(context, context.getString(resId), duration);
	}

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// The call names ShadowToast explicitly, because an unqualified makeText would resolve to
		// this method and recurse forever.
		Toast toast = ShadowToast.makeText(context, text, duration);
		// This reads the context's own targetSdkVersion, so at 30 and above the toast keeps no
		// view.
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R)
			toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}
}
