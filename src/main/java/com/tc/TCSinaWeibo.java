/*
 * Signs in to Sina Weibo through its SDK and keeps the uid, token and expiry time in a private
 * preferences file, which every later call reads afresh. isAuthorised checks that file, and the
 * user and posting calls build their SDK API objects from the stored token, so they expect an
 * earlier successful authorize.
 */
package com.tc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;

import org.json.JSONException;
import org.json.JSONObject;

/** Sina Weibo: sign-in (kept until log-out or expiry), posts and the signed-in user's name. */
public class TCSinaWeibo {

	private static final String PREFERENCE = "TC_SINA_WEIBO";

	private Context context;

	public TCSinaWeibo(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Signs in; the listener gets (true, null) once signed in, else (false, null). */
	public void authorize(Context activity, final TCStatusListener listener) {
		new WeiboAuth(activity).anthorize(new WeiboAuthListener() {

			@Override
			public void onComplete(Bundle values) {
				// expires_in is in seconds: "3600" gives an expiry of now plus 3,600,000 ms.
				long expiresAt = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
				// commit writes synchronously, so isAuthorised already sees the sign-in when the
				// listener is called.
				context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit()
						.putString("uid", values.getString("uid"))
						.putString("access_token", values.getString("access_token"))
						.putLong("expires_at", expiresAt).commit();
				listener.onTCStatus(true, null);
			}

			@Override
			public void onCancel() {
				listener.onTCStatus(false, null);
			}
		});
	}

	public boolean isAuthorised() {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// A missing expiry reads as 0, which is always in the past, so both a token and a future
		// expiry are needed.
		return sp.getString("access_token", null) != null && System.currentTimeMillis() < sp.getLong("expires_at", 0);
	}

	public void logOut(Context context) {
		// Clearing the whole file drops the uid, token and expiry together.
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** The signed-in user's screen name: (true, name) or (false, null), on the main thread. */
	public void getLogonUser(Context context, final TCStatusListener listener) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// A missing uid reads as "0"; the request still goes out with the stored token.
		new UsersAPI(sp.getString("access_token", null)).show(Long.parseLong(sp.getString("uid", "0")), new RequestListener() {

			@Override
			public void onComplete(String response) {
				try {
					// A response without screen_name, or one that isn't JSON, throws JSONException
					// and is reported as a failure.
					listener.onTCStatus(true, new JSONObject(response).getString("screen_name"));
				} catch (JSONException e) {
					listener.onTCStatus(false, null);
				}
			}

			@Override
			public void onWeiboException(Exception e) {
				listener.onTCStatus(false, null);
			}
		});
	}

	/**
	 * Posts text, with the picture at picPath when there is one and with the position when
	 * withLocation; the listener gets (true, null) when sent, else (false, null), on the main thread.
	 */
	public void sendWeibo(String text, boolean withLocation, double latitude, double longitude, String picPath,
			final TCStatusListener listener) {
		StatusesAPI api = new StatusesAPI(context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
				.getString("access_token", null));
		// Without location both coordinates are null, so the request carries no position.
		String lat = withLocation ? String.valueOf(latitude) : null;
		String lon = withLocation ? String.valueOf(longitude) : null;
		RequestListener requestListener = new RequestListener() {

			@Override
			public void onComplete(String response) {
				listener.onTCStatus(true, null);
			}

			@Override
			public void onWeiboException(Exception e) {
				listener.onTCStatus(false, null);
			}
		};
		// A path that can't be decoded yields a null bitmap, so the post falls back to text only.
		Bitmap bitmap = picPath == null ? null : BitmapFactory.decodeFile(picPath);
		if (bitmap != null) {
			api.upload(text, bitmap, lat, lon, requestListener);
		} else {
			api.update(text, lat, lon, requestListener);
		}
	}
}
