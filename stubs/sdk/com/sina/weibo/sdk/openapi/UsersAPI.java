package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

/** Stands in for the Sina Weibo SDK's user API: shows the signed-in test identity. */
public class UsersAPI {

	private final String accessToken;

	public UsersAPI(String accessToken) {
		this.accessToken = accessToken;
	}

	public void show(long uid, RequestListener listener) {
		String response;
		try {
			// Holds only id and screen_name; the real API returns the full user record.
			response = new JSONObject().put("id", uid).put("screen_name", SinaStandIn.nickname()).toString();
		} catch (Exception e) {
			response = "{}";
		}
		SinaStandIn.answer(accessToken, null, null, response, listener);
	}
}
