package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/** Stands in for the Sina Weibo SDK's sign-in listener. */
public interface WeiboAuthListener {

	/** values: "uid", "access_token", "expires_in" (seconds). */
	void onComplete(Bundle values);

	void onCancel();
}
