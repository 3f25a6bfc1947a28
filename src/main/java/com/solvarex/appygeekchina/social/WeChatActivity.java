/*
 * Shares a web page link to WeChat through the WeChat SDK. The base class sends to a chat session
 * and the Moments subclass sends to the timeline. onCreate checks that the app is installed and
 * supports the API, registers the app id, and then either sends one request and finishes, or, in
 * WXEntryActivity, hands the incoming intent to the SDK so WeChat's reply reaches onResp. Each
 * failure throws an Exception carrying a localized message; the catch passes it to onError, which
 * shows a toast and finishes.
 */
package com.solvarex.appygeekchina.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.solvarex.appygeekchina.R;
import com.solvarex.appygeekchina.cms.API;
import com.solvarex.appygeekchina.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Log;
import com.tencent.mm.sdk.platformtools.Util;

public class WeChatActivity extends Activity implements IWXAPIEventHandler {
	
	private IWXAPI m_api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.setLevel(0, false);
		try {
			// The same "wechat" id from API is used here and again for registerApp below.
			m_api = WXAPIFactory.createWXAPI(this, API.getString("wechat"), true);
			
			if (!m_api.isWXAppInstalled()) {
				throw new Exception(getString(R.string.weibo_app_error));
			}
			
			if (!m_api.isWXAppSupportAPI()) {
				throw new Exception(getString(R.string.weibo_api_error));
			}
			
			if (!m_api.registerApp(API.getString("wechat"))) {
				throw new Exception(getString(R.string.weibo_register_error));
			}

			// the entry activity receives WeChat's callbacks instead of sharing
			if (this instanceof WXEntryActivity) {
				// WXEntryActivity is a subclass, so this path handles a reply from WeChat and
				// sends nothing.
				onNewIntent(getIntent());
			} else if (!sendRequest(getIntent().getExtras())) {
				throw new Exception(getString(R.string.weibo_send_error));
			} else {
				// The activity closes as soon as sendReq accepts the request, without waiting for
				// a response.
				finish();
			}
			
		} catch (Exception e) {
			onError(e);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The SDK parses the intent and calls back onReq or onResp on this activity.
		m_api.handleIntent(intent, this);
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
		WXWebpageObject mediaObject = new WXWebpageObject();
		// EXTRA_TEXT is used as the page URL, not as message text.
		mediaObject.webpageUrl = extras.getString(Intent.EXTRA_TEXT);
		android.util.Log.d("WeChat", "mediaObject.webpageUrl=" + mediaObject.webpageUrl);
		
		WXMediaMessage msg = new WXMediaMessage(mediaObject);
		msg.title = checkArg(extras.getString(Intent.EXTRA_SUBJECT), 512);
		msg.description = checkArg(extras.getString("social.intent.extra.DESCRIPTION"), 1024);
		// getBitmap never returns null because it falls back to the app icon.
		msg.thumbData = Util.bmpToByteArray(getBitmap(extras.getString("social.intent.extra.MEDIA")), false);

		android.util.Log.d("WeChat", "message.title=" + msg.title);
		android.util.Log.d("WeChat", "message.description=" + msg.description);
		android.util.Log.d("WeChat", "message.thumbData=" + extras.getString("social.intent.extra.MEDIA") + " [" + (msg.thumbData != null ? msg.thumbData.length : 0) + "]");

		SendMessageToWX.Req request = new SendMessageToWX.Req();
		// The current time in milliseconds is used as the transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = msg;
		request.scene = (this instanceof Moments) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		
		return m_api.sendReq(request);
	}
	
	@Override
	public void onReq(BaseReq request) {
		// This activity only handles replies; any request coming in from WeChat throws.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void onResp(BaseResp response) {
		// ERR_OK and ERR_USER_CANCEL both just finish; any other code shows errStr as an error and
		// finishes.
		switch (response.errCode) {
			case BaseResp.ErrCode.ERR_OK: {
				onSuccess();
				break;
			}
			
			case BaseResp.ErrCode.ERR_USER_CANCEL: {
				onCancel();
				break;
			}
			
			default: {
				onError(new Exception(response.errStr));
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
		android.util.Log.d("WeChat", "Success");
		
		finish();
	}
	
	private void onCancel() {
		android.util.Log.d("WeChat", "Cancel");
		
		finish();
	}
	
	private void onError(Exception e) {
		android.util.Log.e("WeChat", "" + e.getMessage());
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

	public static class Moments extends WeChatActivity {
	}

}
