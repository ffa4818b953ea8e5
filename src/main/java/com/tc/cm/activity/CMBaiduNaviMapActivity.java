/*
 * Reads two coordinates from the intent and places a marker for each on a CMPoiMapView, with the
 * line between them turned on. The destination marker is labelled with the rounded straight-line
 * distance. getMarker and getDistance are package-level helpers, and CMBusinessBMapActivity reuses
 * getMarker for its POI markers.
 */
package com.tc.cm.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMPoiMapView;
import com.tc.cm.R;

/**
 * The walk from the user's position (KEY_START_LATITUDE/LONGITUDE) to a POI
 * (KEY_END_LATITUDE/LONGITUDE): both points on the map, joined by a line, and the straight-line
 * distance between them.
 */
public class CMBaiduNaviMapActivity extends CMFragmentActivity {

	/**
	 * This is the number of metres in one degree of latitude, and also in one degree of longitude
	 * at the equator.
	 */
	private static final double METRES_PER_DEGREE = 111320;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_navi);

		// Missing extras default to 0, which places the point at latitude 0, longitude 0.
		double startLatitude = getIntent().getDoubleExtra("KEY_START_LATITUDE", 0);
		double startLongitude = getIntent().getDoubleExtra("KEY_START_LONGITUDE", 0);
		double endLatitude = getIntent().getDoubleExtra("KEY_END_LATITUDE", 0);
		double endLongitude = getIntent().getDoubleExtra("KEY_END_LONGITUDE", 0);

		CMPoiMapView cm_baidu_navi_bmapview = (CMPoiMapView) findViewById(R.id.cm_baidu_navi_bmapview);
		cm_baidu_navi_bmapview.addMarker(getMarker(this, "我的位置", null), startLatitude, startLongitude);
		// Math.round returns a long, which matches %1$d; 734.6 m shows as 735.
		cm_baidu_navi_bmapview.addMarker(getMarker(this, "目的地", String.format("直线距离约 %1$d 米",
				Math.round(getDistance(startLatitude, startLongitude, endLatitude, endLongitude)))), endLatitude, endLongitude);
		cm_baidu_navi_bmapview.setLineShown(true);
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("步行路线");
	}

	/** A map marker: the name, and the info (a price or a distance) below it when there is one. */
	static View getMarker(Context context, String name, String info) {
		// Inflated without a parent, as a standalone view for the map marker.
		View marker = LayoutInflater.from(context).inflate(R.layout.layout_business_baidu_map_pop, null);
		((TextView) marker.findViewById(R.id.layout_business_baidu_map_pop_name)).setText(name);
		// Without info, the price line keeps the visibility set in its layout.
		if (info != null) {
			TextView layout_business_baidu_map_pop_price = (TextView) marker.findViewById(R.id.layout_business_baidu_map_pop_price);
			layout_business_baidu_map_pop_price.setText(info);
			layout_business_baidu_map_pop_price.setVisibility(View.VISIBLE);
		}
		return marker;
	}

	/** Metres between two points, on a plane through them (walking distances are short). */
	static double getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		// A degree of longitude shrinks with the cosine of the latitude. At a mean latitude of 30°
		// it counts 0.866 × 111320 ≈ 96406 m.
		double lngFactor = Math.cos(Math.toRadians((latitude1 + latitude2) / 2)) * METRES_PER_DEGREE;
		// Both points are scaled into metres on that plane and passed to TCUtil.getDistance as x,
		// y pairs. At 30°, a difference of 0.01° in longitude is about 964 m on that scale.
		return TCUtil.getDistance(longitude1 * lngFactor, latitude1 * METRES_PER_DEGREE, longitude2 * lngFactor, latitude2 * METRES_PER_DEGREE);
	}
}
