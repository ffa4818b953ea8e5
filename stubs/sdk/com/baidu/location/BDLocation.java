package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's fix: the device position as Android's LocationManager
 * holds it, or Double.MIN_VALUE for both coordinates when there is none. City and address are
 * Android's Geocoder's, when asked for (LocationClientOption.setIsNeedAddress); else null.
 */
public class BDLocation {

	private double latitude = Double.MIN_VALUE;
	private double longitude = Double.MIN_VALUE;
	String city;
	String addrStr;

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
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
