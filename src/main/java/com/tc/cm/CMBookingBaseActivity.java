/*
 * Each booking screen registers a receiver for the app's broadcast action when it is created, and
 * unregisters it in onDestroy. The receiver finishes the screen on event 17.
 */
package com.tc.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Base of the booking screens. When My Orders is asked for (broadcast 17, e.g. from the booking
 * success screen) the booking screens close, so the main screen with its orders comes back.
 */
public class CMBookingBaseActivity extends CMActivity {

	private BroadcastReceiver bookingBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookingBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Other events are ignored; a missing extra reads as 0.
				if (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0) == 17) {
					finish();
				}
			}
		};
		registerReceiver(bookingBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
	}

	@Override
	protected void onDestroy() {
		// The null check covers an onCreate that ended before the receiver was registered;
		// clearing the field keeps a second call from unregistering twice.
		if (bookingBroadcastReceiver != null) {
			unregisterReceiver(bookingBroadcastReceiver);
			bookingBroadcastReceiver = null;
		}
		super.onDestroy();
	}
}
