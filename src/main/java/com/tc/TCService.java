/*
 * Base service that keeps the application in tcApplication and returns, on each bind, a binder
 * holding the service itself; clients in the same process get the service through getTCService.
 */
package com.tc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Service base: keeps the application and hands itself out to binders. */
public class TCService extends Service {

	public TCApplication tcApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		tcApplication = (TCApplication) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new TCServiceBinder(this);
	}

	public static class TCServiceBinder extends Binder {

		private TCService tcService;

		public TCServiceBinder(TCService tcService) {
			this.tcService = tcService;
		}

		public TCService getTCService() {
			return tcService;
		}
	}
}
