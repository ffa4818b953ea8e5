/*
 * Writes analytics events only to the log, at info level under the TCTrackAgent tag; each overload
 * joins the event name with a key and value, a parameter map printed through its toString, or a
 * category, action and label.
 */
package com.tc;

import android.util.Log;

import java.util.Map;

/** Analytics events (Flurry and Google Analytics by name); they go to the log. */
public class TCTrackAgent {

	private static final String TAG = "TCTrackAgent";

	public static void onFlurryEvent(String event) {
		Log.i(TAG, "flurry " + event);
	}

	public static void onFlurryEvent(String event, String key, String value) {
		Log.i(TAG, "flurry " + event + " " + key + "=" + value);
	}

	public static void onFlurryEvent(String event, Map<String, String> params) {
		Log.i(TAG, "flurry " + event + " " + params);
	}

	public static void onGoogleAgentEvent(String category, String action) {
		Log.i(TAG, "google event " + category + " / " + action);
	}

	public static void onGoogleAgentEvent(String category, String action, String label) {
		Log.i(TAG, "google event " + category + " / " + action + " / " + label);
	}

	public static void onGoogleAgentScreen(String screen) {
		Log.i(TAG, "google screen " + screen);
	}
}
