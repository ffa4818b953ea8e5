/*
 * Plain data holder for a sign-in's access token, open ID and lifetime.
 */
package com.tencent.weibo.sdk.android.component.sso;

/** Stands in for the Tencent Weibo SDK's token. */
public class WeiboToken {

	public String accessToken;
	public String openID;
	/** Seconds. */
	public long expiresIn;
}
