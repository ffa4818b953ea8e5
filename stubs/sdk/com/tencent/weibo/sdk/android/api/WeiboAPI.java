package com.tencent.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.LocalIdentity;

/**
 * Stands in for the Tencent Weibo SDK's post API: a post with a valid token is accepted, recorded
 * in POSTED and answered as sent ("ret":0), on the main thread; else "ret":3.
 */
public class WeiboAPI {

	public static final List<String> POSTED = new ArrayList<String>();

	private final String accessToken;

	public WeiboAPI(String accessToken) {
		this.accessToken = accessToken;
	}

	public void addWeibo(String content, double longitude, double latitude, HttpCallback callback) {
		post(content, callback);
	}

	/**
	 * picPath and the coordinates are ignored; the real call uploads the picture with the post.
	 */
	public void addPic(String content, String picPath, double longitude, double latitude, HttpCallback callback) {
		post(content, callback);
	}

	private void post(final String content, final HttpCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Properties identity = LocalIdentity.read();
				if (identity != null && AuthHelper.tokenOf(identity.getProperty("openid")).equals(accessToken)) {
					POSTED.add(content);
					Log.i("TencentWeiboStandIn", "post " + content);
					callback.onResult("{\"ret\":0,\"msg\":\"ok\"}");
				} else {
					callback.onResult("{\"ret\":3,\"msg\":\"invalid access token\"}");
				}
			}
		});
	}
}
