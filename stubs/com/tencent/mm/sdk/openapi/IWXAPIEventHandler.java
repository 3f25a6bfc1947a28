// Stand-in for the WeChat SDK's IWXAPIEventHandler.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq request);
	void onResp(BaseResp response);
}
