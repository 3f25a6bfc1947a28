// Stand-in for the Weibo SDK's WeiboDownloader: a dialog saying that the Weibo app is not installed.
package com.sina.weibo.sdk.api.share;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class WeiboDownloader {

	private WeiboDownloader() {
	}

	// listener: told when the user closes the dialog (may be null)
	public static Dialog createDownloadConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
			.setMessage("The Weibo app is not installed.")
			.setNegativeButton(android.R.string.cancel, listener)
			.create();
	}
}
