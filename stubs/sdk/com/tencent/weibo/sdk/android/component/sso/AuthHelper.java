package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Properties;

import standin.LocalIdentity;

/**
 * Stands in for the Tencent Weibo SDK's sign-in: it signs in the local test identity
 * (standin.LocalIdentity) for 30 days and answers on the main thread; without one it fails.
 */
public class AuthHelper {

	/** The token the stand-in gives the identity with this openid. */
	public static String tokenOf(String openid) {
		return "tencent-token-" + openid;
	}

	/**
	 * Opens no Tencent Weibo app; the real call hands sign-in to that app.
	 */
	public static void auth(Context context, final OnAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Properties identity = LocalIdentity.read();
				if (identity == null) {
					listener.onAuthFail(-1, "no account");
					return;
				}
				WeiboToken token = new WeiboToken();
				token.openID = identity.getProperty("openid");
				token.accessToken = tokenOf(token.openID);
				token.expiresIn = 30L * 24 * 3600;
				listener.onAuthPassed(identity.getProperty("nickname"), token);
			}
		});
	}
}
