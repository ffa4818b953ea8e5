/*
 * Reports a sign-in's outcome: a name and token, or a code and message.
 */
package com.tencent.weibo.sdk.android.component.sso;

/** Stands in for the Tencent Weibo SDK's sign-in listener. */
public interface OnAuthListener {

	void onAuthPassed(String name, WeiboToken token);

	void onAuthFail(int result, String err);
}
