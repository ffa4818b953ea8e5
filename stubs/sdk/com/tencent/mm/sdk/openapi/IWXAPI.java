package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stands in for the WeChat SDK's API. The real WeChat answers through the app's wxapi entry
 * activities; the stand-in hands its answers to the handler set here, on the main thread, except a
 * payment's, which comes through handleIntent in the app's pay-result activity.
 */
public interface IWXAPI {

	/**
	 * The real interface also has registerApp and openWXApp.
	 */
	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	void setEventHandler(IWXAPIEventHandler handler);

	/** Hands the answer that WeChat started an entry activity with to the handler; false when the intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
