/*
 * Shares a web page with text to Weibo through the Weibo share SDK. If the Weibo app is missing,
 * onCreate shows the SDK's download dialog and closes when it is dismissed. Otherwise it checks
 * API support, registers the app and sends one multi-message request; each failure throws an
 * Exception with a localized message, which the catch passes to onError to show a toast and
 * finish. Unlike WeChatActivity it does not finish after sending: Weibo's reply comes back through
 * onNewIntent to onResponse.
 */
package com.solvarex.appygeekchina.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboDownloader;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboActivity extends Activity implements IWeiboHandler.Response {
	
	private IWeiboShareAPI m_api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.enableLog();
		try {
			// The "weibo" value from API is passed as the app key when the share API is created.
			m_api = WeiboShareSDK.createWeiboAPI(this, API.getString("weibo"), false);
			
			if (!m_api.isWeiboAppInstalled()) {
				// Nothing is sent on this path; the activity waits for the download dialog to be
				// dismissed.
				downloadApp();
			} else if (!m_api.isWeiboAppSupportAPI()) {
				throw new Exception(getString(R.string.weibo_api_error));
			} else if (!m_api.registerApp()) {
				throw new Exception(getString(R.string.weibo_register_error));
			} else if (!sendRequest(getIntent().getExtras())) {
				throw new Exception(getString(R.string.weibo_send_error));
			}
			
		} catch (Exception e) {
			onError(e);
		}
	}
	
	// coming back to this activity without a response means the share was abandoned
	@Override
	protected void onRestart() {
	    super.onRestart();
	    
	    onCancel();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The SDK reads the reply from the intent and calls onResponse.
		m_api.handleWeiboResponse(intent, this);
	}
	
	private void downloadApp() {
		// Closing the dialog in any way finishes the activity, because the listener is on dismiss.
		Dialog dlg = WeiboDownloader.createDownloadConfirmDialog(this, null);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
			
		});
		dlg.show();
	}
	
	/**
	 * Cuts a string down to at most size characters and passes null through unchanged; for
	 * example, "abcdef" with size 3 gives "abc".
	 */
	private static String checkArg(String arg, int size) {
		if (arg != null && arg.length() > size) {
			arg = arg.substring(0, size);
		}
		return arg;
	}

	private boolean sendRequest(Bundle extras) {
		WebpageObject mediaObject = new WebpageObject();
		// A fresh GUID is used for each request, so every share gets its own identify value.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = checkArg(extras.getString("social.intent.extra.TITLE"), 512);
		mediaObject.description = checkArg(extras.getString("social.intent.extra.DESCRIPTION"), 1024);
		mediaObject.setThumbImage(getBitmap(extras.getString("social.intent.extra.MEDIA")));
		// The link comes from the LINK extra, while EXTRA_TEXT is used as the message text below,
		// with titles and descriptions capped at 512 and 1024 characters.
		mediaObject.actionUrl = extras.getString("social.intent.extra.LINK");
		
		Log.d("Weibo", "mediaObject.identify=" + mediaObject.identify);
		Log.d("Weibo", "mediaObject.title=" + mediaObject.title);
		Log.d("Weibo", "mediaObject.description=" + mediaObject.description);
		// The thumbData length is logged after setThumbImage; it logs 0 if thumbData is null.
		Log.d("Weibo", "mediaObject.thumbData=" + extras.getString("social.intent.extra.MEDIA") + " [" + (mediaObject.thumbData != null ? mediaObject.thumbData.length : 0) + "]");
		Log.d("Weibo", "mediaObject.actionUrl=" + mediaObject.actionUrl);
		
		TextObject textObject = new TextObject();
		textObject.text = checkArg(extras.getString(Intent.EXTRA_TEXT), 1024);
		Log.d("Weibo", "textObject.text=" + textObject.text);

		WeiboMultiMessage msg = new WeiboMultiMessage();
		msg.mediaObject = mediaObject;
		msg.textObject = textObject;

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds is used as the transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = msg;
		// The request carries this app's package name.
		request.packageName = getPackageName();
		
		return m_api.sendRequest(WeiboActivity.this, request);
	}

	@Override
	public void onResponse(BaseResponse response) {
		// Codes 0, 1 and 2 lead to success, cancel and error, and each finishes the activity; any
		// other code does nothing and leaves the activity open.
		switch (response.errCode) {
			case 0: {
				onSuccess();
				break;
			}
			
			case 1: {
				onCancel();
				break;
			}
			
			case 2: {
				onError(new Exception(response.errMsg));
				break;
			}
		}
	}
	
	/**
	 * Loads a 150 by 150 image from url through API. It uses the large app icon when url is null
	 * or loading returns null.
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bmp = null;
		if (url != null) {
			bmp = API.getImage(this, url, 150, 150, 10);
		}
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_large);
		}
		return bmp;
	}
	
	private void onSuccess() {
		Log.d("Weibo", "Success");
		
		finish();
	}
	
	private void onCancel() {
		Log.d("Weibo", "Cancel");
		
		finish();
	}
	
	private void onError(Exception e) {
		Log.e("Weibo", "" + e.getMessage());
		// With true the activity closes after the toast, so every error path ends the share.
		showErrorMessage(e.getMessage(), true);
	}
	
	private void showErrorMessage(String errorMessage, boolean finish) {
		makeToast(errorMessage);
		if (finish) {
			finish();
		}
	}

	private void makeToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
