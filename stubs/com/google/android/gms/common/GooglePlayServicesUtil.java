// Stand-in for Google Play services' GooglePlayServicesUtil: this host has no Play services, so they are always missing.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}

	// A plain dialog saying so; closing it cancels, which reaches the caller's cancel listener.
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dlg = new AlertDialog.Builder(activity)
			.setMessage("Google Play services are missing on this device (error " + errorCode + ").")
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create();
		dlg.setOnCancelListener(cancelListener);
		return dlg;
	}
}
