/*
 * Signs in to Tencent Weibo through its SDK, storing the openid, token and expiry in a private
 * preferences file, and posts with the stored token. A post's success is judged from the
 * response's ret field rather than from the callback alone.
 */
package com.tc;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/** Tencent Weibo: sign-in (kept until log-out or expiry) and posts. */
public class TCTencentWeibo {

	private static final String PREFERENCE = "TC_TENCENT_WEIBO";

	private Context context;

	public TCTencentWeibo(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Signs in; the listener gets (true, null) once signed in, else (false, null). */
	public void authorize(Context activity, final TCStatusListener listener) {
		AuthHelper.auth(activity, new OnAuthListener() {

			@Override
			public void onAuthPassed(String name, WeiboToken token) {
				context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit()
						.putString("openid", token.openID)
						.putString("access_token", token.accessToken)
						.putLong("expires_at", System.currentTimeMillis() + token.expiresIn * 1000).commit();
				listener.onTCStatus(true, null);
			}

			@Override
			public void onAuthFail(int result, String err) {
				listener.onTCStatus(false, null);
			}
		});
	}

	public boolean isAuthorised() {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// Needs a stored token and an expiry still ahead; a missing expiry reads as 0 and fails.
		return sp.getString("access_token", null) != null && System.currentTimeMillis() < sp.getLong("expires_at", 0);
	}

	public void logOut(Context context) {
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Posts text, with the picture at picPath when there is one and with the position when
	 * withLocation; the listener gets (true, null) when sent, else (false, null), on the main thread.
	 */
	public void sendWeibo(String text, boolean withLocation, double latitude, double longitude, String picPath,
			final TCStatusListener listener) {
		WeiboAPI api = new WeiboAPI(context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
				.getString("access_token", null));
		// Without location both coordinates go out as 0.
		double lat = withLocation ? latitude : 0;
		double lon = withLocation ? longitude : 0;
		HttpCallback callback = new HttpCallback() {

			@Override
			public void onResult(Object result) {
				boolean sent;
				try {
					// Only ret equal to 0 counts as sent; a null result becomes the text "null",
					// fails to parse and counts as a failure.
					sent = new JSONObject(String.valueOf(result)).getInt("ret") == 0;
				} catch (JSONException e) {
					sent = false;
				}
				listener.onTCStatus(sent, null);
			}
		};
		// The picture is used only when its file exists; otherwise the post is text only. Both
		// calls take longitude before latitude.
		if (picPath != null && new File(picPath).exists()) {
			api.addPic(text, picPath, lon, lat, callback);
		} else {
			api.addWeibo(text, lon, lat, callback);
		}
	}
}
