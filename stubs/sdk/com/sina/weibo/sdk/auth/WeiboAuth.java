package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Properties;

import standin.LocalIdentity;

/**
 * Stands in for the Sina Weibo SDK's sign-in: it signs in the local test identity
 * (standin.LocalIdentity) for 30 days and answers on the main thread; without one it is cancelled.
 */
public class WeiboAuth {

	public WeiboAuth(Context context) {
	}

	/** The token the stand-in gives the identity with this uid. */
	public static String tokenOf(String uid) {
		return "sina-token-" + uid;
	}

	/**
	 * Shows no sign-in page; the real call opens Weibo's sign-in dialog for the user.
	 */
	public void anthorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Properties identity = LocalIdentity.read();
				if (identity == null) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", identity.getProperty("uid"));
				values.putString("access_token", tokenOf(identity.getProperty("uid")));
				values.putString("expires_in", String.valueOf(30L * 24 * 3600));
				listener.onComplete(values);
			}
		});
	}
}
