package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stands in for the WeChat SDK's API. The real WeChat answers through the app's wxapi entry
 * activities; the stand-in hands its answers to the handler set here, on the main thread.
 */
public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	void setEventHandler(IWXAPIEventHandler handler);
}
