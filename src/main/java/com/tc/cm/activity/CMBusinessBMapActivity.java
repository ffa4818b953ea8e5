/*
 * Runs in one of two modes, fixed in onCreate by whether a KEY_POI_CATEGORY extra exists. Single
 * mode shows one marker from KEY_NAME and the coordinates, titled by KEY_TC_TITLE. Station mode
 * shows a category bar with the current button selected, turns STATION_POI_JSON into markers with
 * a price line, and adds a list button. Leaving by a category button or the list button hands a
 * category back through returnCategory. In station mode every finish fades.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tc.TCActivityAbstractClass;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMPoiMapView;
import com.tc.cm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POIs on a map. With KEY_NAME, KEY_LATITUDE and KEY_LONGITUDE (a POI detail) it shows that one
 * POI. With KEY_POI_CATEGORY and STATION_POI_JSON (a station's POI list) it shows those POIs; a
 * category button or the list button return RESULT_OK with KEY_POI_CATEGORY, back returns
 * RESULT_CANCELED.
 * STATION_POI_JSON is a JSON array of POIs named as in the page's getPoi:
 * [{"poiId":int,"name":str,"category":str,"latitude":num,"longitude":num,"lowestPrice":int}],
 * lowestPrice being optional.
 */
public class CMBusinessBMapActivity extends CMFragmentActivity implements View.OnClickListener {

	/**
	 * This array runs parallel to CATEGORIES: the button at index i returns CATEGORIES[i].
	 */
	private static final int[] CATEGORY_BUTTON_IDS = new int[] { R.id.business_bmap_category_hotel, R.id.business_bmap_category_food,
			R.id.business_bmap_category_cafe, R.id.business_bmap_category_mall };
	private static final String[] CATEGORIES = new String[] { "hotel", "food", "cafe", "mall" };

	/**
	 * Decided by hasExtra, not by the value, so a KEY_POI_CATEGORY extra that is null still
	 * selects station mode.
	 */
	private boolean isStationPois;
	private String category;

	private CMPoiMapView baidu_business_bmapview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate because onInitActionBar reads both fields.
		isStationPois = getIntent().hasExtra(CMWebAppActivity.KEY_POI_CATEGORY);
		category = getIntent().getStringExtra(CMWebAppActivity.KEY_POI_CATEGORY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_bmap);

		baidu_business_bmapview = (CMPoiMapView) findViewById(R.id.baidu_business_bmapview);

		if (isStationPois) {
			findViewById(R.id.business_bmap_category_bar).setVisibility(View.VISIBLE);
			for (int i = 0; i < CATEGORY_BUTTON_IDS.length; i++) {
				View button = findViewById(CATEGORY_BUTTON_IDS[i]);
				// Only the button matching the current category is selected; a null category
				// selects none.
				button.setSelected(CATEGORIES[i].equals(category));
				button.setOnClickListener(this);
			}

			String poiJson = getIntent().getStringExtra("STATION_POI_JSON");
			// The list page may not have sent its POIs yet; the map is then empty.
			if (poiJson != null) {
				// A JSONException ends the loop at the bad entry; markers added before it stay on
				// the map.
				try {
					JSONArray pois = new JSONArray(poiJson);
					for (int i = 0; i < pois.length(); i++) {
						JSONObject poi = pois.getJSONObject(i);
						// A missing lowestPrice reads as 0 and gives no price line; 128 gives
						// "¥128起".
						int lowestPrice = poi.optInt("lowestPrice");
						addPoi(poi.getString("name"), lowestPrice > 0 ? "¥" + lowestPrice + "起" : null, poi.getDouble("latitude"),
								poi.getDouble("longitude"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Missing coordinates default to 0.
			addPoi(getIntent().getStringExtra("KEY_NAME"), null, getIntent().getDoubleExtra("KEY_LATITUDE", 0),
					getIntent().getDoubleExtra("KEY_LONGITUDE", 0));
		}
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		if (isStationPois) {
			tcActivityAbstractClass.setTitle("地图");
			// Back to the list, in the same category.
			tcActivityAbstractClass.setRightAction(R.drawable.tc_action_bar_list, TCActivityAbstractClass.DEFAULT_BG, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Returns the category the map was opened with, so the list shows the same
					// one.
					returnCategory(category);
				}
			});
		} else {
			tcActivityAbstractClass.setTitle(getIntent().getStringExtra("KEY_TC_TITLE"));
		}
	}

	private void addPoi(String name, String price, double latitude, double longitude) {
		baidu_business_bmapview.addMarker(CMBaiduNaviMapActivity.getMarker(this, name, price), latitude, longitude);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < CATEGORY_BUTTON_IDS.length; i++) {
			if (v.getId() == CATEGORY_BUTTON_IDS[i]) {
				// The cafe button, at index 2, returns "cafe" with RESULT_OK.
				returnCategory(CATEGORIES[i]);
			}
		}
	}

	private void returnCategory(String category) {
		setResult(RESULT_OK, new Intent().putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category));
		finish();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed, whose finish carries it back.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		// The list opens the map with a fade; it closes the same way.
		if (isStationPois) {
			// Called after super.finish so that it applies to this close.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}
}
