package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.List;
import java.util.Properties;

import standin.LocalIdentity;

/**
 * Stands in for Sina Weibo's server behind the SDK's API classes: with the token it gave the
 * local test identity a call is done (a post recorded in its list), else it fails; it answers on
 * the main thread.
 */
class SinaStandIn {

	static void answer(final String accessToken, final List<String> record, final String content,
			final String response, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Properties identity = LocalIdentity.read();
				if (identity != null && WeiboAuth.tokenOf(identity.getProperty("uid")).equals(accessToken)) {
					if (record != null) {
						record.add(content);
					}
					listener.onComplete(response);
				} else {
					listener.onWeiboException(new Exception("invalid access token"));
				}
			}
		});
	}

	static String nickname() {
		Properties identity = LocalIdentity.read();
		return identity == null ? null : identity.getProperty("nickname");
	}
}
