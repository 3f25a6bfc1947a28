// Stand-in for the Weibo SDK's WeiboShareSDK: its share API answers as on a device without the Weibo app.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey, boolean needDownloadTip) {
		return new IWeiboShareAPI() {
			@Override public boolean isWeiboAppInstalled() {
				return false;
			}

			@Override public boolean isWeiboAppSupportAPI() {
				return false;
			}

			@Override public boolean registerApp() {
				return false;
			}

			@Override public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
				return false;
			}

			@Override public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				return false;
			}
		};
	}
}
