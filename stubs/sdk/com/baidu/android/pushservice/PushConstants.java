package com.baidu.android.pushservice;

/**
 * Stands in for the Baidu push SDK's constants. The push service hands a message to the app as a
 * broadcast of ACTION_MESSAGE with the text in EXTRA_PUSH_MESSAGE_STRING.
 */
public class PushConstants {

	public static final int LOGIN_TYPE_API_KEY = 0;
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String EXTRA_PUSH_MESSAGE_STRING = "message_string";
}
