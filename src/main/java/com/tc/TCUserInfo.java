/*
 * Holds the signed-in user's ids, nickname and app as an immutable value and stores it in a
 * private preferences file; getSavedUserInfo rebuilds it from that file.
 */
package com.tc;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in user, kept in the app's preferences. */
public class TCUserInfo {

	private static final String PREFERENCE = "TC_USER_INFO";

	private String uid;
	private String openid;
	private String unionid;
	private String nickname;
	private String app;

	public TCUserInfo(String uid, String openid, String unionid, String nickname, String app) {
		this.uid = uid;
		this.openid = openid;
		this.unionid = unionid;
		this.nickname = nickname;
		this.app = app;
	}

	public String getUID() {
		return uid;
	}

	public String getOpenid() {
		return openid;
	}

	public String getUnionid() {
		return unionid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getApp() {
		return app;
	}

	public void save(Context context) {
		// Overwrites every field; a null value removes its key, so saving with a null uid makes
		// getSavedUserInfo return null afterwards.
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit()
				.putString("uid", uid)
				.putString("openid", openid)
				.putString("unionid", unionid)
				.putString("nickname", nickname)
				.putString("app", app)
				.commit();
	}

	/** The saved user, or null when nobody is signed in. */
	public static TCUserInfo getSavedUserInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		// The uid key alone decides whether a user is saved; the other fields may come back null.
		if (!sp.contains("uid")) {
			return null;
		}
		return new TCUserInfo(sp.getString("uid", null), sp.getString("openid", null),
				sp.getString("unionid", null), sp.getString("nickname", null), sp.getString("app", null));
	}
}
