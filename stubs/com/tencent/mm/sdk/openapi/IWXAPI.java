// Stand-in for the WeChat SDK's IWXAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean isWXAppInstalled();
	boolean isWXAppSupportAPI();
	boolean registerApp(String appId);
	boolean sendReq(BaseReq request);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
