package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.sina.weibo.sdk.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Sina Weibo SDK's status API: a post with a valid token is accepted, recorded
 * in POSTED and answered as sent, on the main thread.
 */
public class StatusesAPI {

	public static final List<String> POSTED = new ArrayList<String>();

	private final String accessToken;

	public StatusesAPI(String accessToken) {
		this.accessToken = accessToken;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		Log.i("SinaStandIn", "update " + content);
		SinaStandIn.answer(accessToken, POSTED, content, "{\"text\":\"posted\"}", listener);
	}

	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		Log.i("SinaStandIn", "upload " + content + " with a picture");
		SinaStandIn.answer(accessToken, POSTED, content, "{\"text\":\"posted\"}", listener);
	}
}
