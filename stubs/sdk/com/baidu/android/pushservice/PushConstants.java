package com.baidu.android.pushservice;

/** Stands in for the Baidu push SDK's constants. */
public class PushConstants {

	public static final int LOGIN_TYPE_API_KEY = 0;
}
