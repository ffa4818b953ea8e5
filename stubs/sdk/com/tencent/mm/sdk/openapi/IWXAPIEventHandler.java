package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Stands in for the WeChat SDK's answer handler. */
public interface IWXAPIEventHandler {

	/**
	 * The real handler also has onReq.
	 */
	void onResp(BaseResp resp);
}
