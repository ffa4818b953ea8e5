package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the Baidu location SDK's client. It reports the last position Android's
 * LocationManager knows (GPS, else network) on the main thread: once per requestLocation(), and
 * every scan span (at least 1000 ms) while started. Coordinates are passed as they are; the city and
 * address, when the option asks for them, are those Android's Geocoder gives for the position.
 */
public class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {

		@Override
		public void run() {
			deliver();
			handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			if (option.scanSpan >= 1000) {
				handler.postDelayed(scan, option.scanSpan);
			}
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Always returns 0 and delivers even when the client is not started; the real call returns a
	 * nonzero code, such as 1 when not started.
	 */
	public int requestLocation() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				deliver();
			}
		});
		return 0;
	}

	private void deliver() {
		BDLocation location = new BDLocation();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null) {
				last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (last != null) {
				location = new BDLocation(last.getLatitude(), last.getLongitude());
				if (option.isNeedAddress && Geocoder.isPresent()) {
					List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						location.city = addresses.get(0).getLocality();
						location.addrStr = addresses.get(0).getAddressLine(0);
					}
				}
			}
		} catch (SecurityException e) {
			// no location permission: no fix
		} catch (IOException e) {
			// no address
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
