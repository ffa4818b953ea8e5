package com.sina.weibo.sdk.net;

/** Stands in for the Sina Weibo SDK's request listener. */
public interface RequestListener {

	void onComplete(String response);

	void onWeiboException(Exception e);
}
