// Stand-in for the WeChat SDK's WXAPIFactory: its API answers as on a device without the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override public boolean isWXAppInstalled() {
				return false;
			}

			@Override public boolean isWXAppSupportAPI() {
				return false;
			}

			@Override public boolean registerApp(String appId) {
				return false;
			}

			@Override public boolean sendReq(BaseReq request) {
				return false;
			}

			@Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}
		};
	}
}
