package com.tencent.weibo.sdk.android.network;

/** Stands in for the Tencent Weibo SDK's request callback. */
public interface HttpCallback {

	/** result: the server's JSON reply text; "ret" 0 means done. */
	void onResult(Object result);
}
