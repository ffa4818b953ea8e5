package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's fix: the device position as Android's LocationManager
 * holds it, or Double.MIN_VALUE for both coordinates when there is none. There is no address
 * lookup, so city and address are null.
 */
public class BDLocation {

	private double latitude = Double.MIN_VALUE;
	private double longitude = Double.MIN_VALUE;

	BDLocation() {
	}

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return null;
	}

	public String getAddrStr() {
		return null;
	}
}
