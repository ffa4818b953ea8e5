package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the Baidu push SDK's manager: it keeps whether push is working and logs the
 * calls. A message reaches the app as the broadcast PushConstants.ACTION_MESSAGE, which a run
 * sends as the push service would.
 */
public class PushManager {

	private static boolean working;

	/**
	 * Only sets a flag; the real one registers with Baidu push.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		working = true;
		Log.i("PushStandIn", "startWork");
	}

	public static void stopWork(Context context) {
		working = false;
		Log.i("PushStandIn", "stopWork");
	}

	public static boolean isPushEnabled(Context context) {
		return working;
	}
}
