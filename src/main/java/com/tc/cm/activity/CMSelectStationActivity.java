/*
 * Shows the route request's two ends in two fields and lets the user change either one through
 * CMSingleStationSelectActivity, swap them, or go on to CMRouteActivity. Every change goes through
 * cmApplication, which holds the ends that other screens also read. refreshInput then rereads both
 * fields from it, and sendStationSelected broadcasts event 7 on CMApplication.BROAD_CAST_FILTER so
 * that listeners can follow. onActivityResult tells the two pickers apart by their request codes,
 * and the fields also refresh in onResume, so changes made on other screens show on return.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActivityAbstractClass;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.R;

/**
 * The route request's start and end, as CMApplication holds them (stations, or the POI or place
 * names set with setRoute/setEndStation). Each end is changed by picking a station; the two can be
 * swapped. Once a pick leaves both set, or on "go", the route screen opens in place of this one.
 */
public class CMSelectStationActivity extends CMFragmentActivity implements View.OnClickListener {

	/**
	 * Request codes for the picker; they only need to differ so that onActivityResult can tell
	 * which end a result belongs to.
	 */
	private static final int CALL_FOR_START = 7;
	private static final int CALL_FOR_END = 17;

	private TextView activity_select_station_input_start;
	private TextView activity_select_station_input_end;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_station);

		activity_select_station_input_start = (TextView) findViewById(R.id.activity_select_station_input_start);
		activity_select_station_input_start.setOnClickListener(this);
		activity_select_station_input_end = (TextView) findViewById(R.id.activity_select_station_input_end);
		activity_select_station_input_end.setOnClickListener(this);
		findViewById(R.id.activity_select_station_exchange).setOnClickListener(this);
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("选择起终点");
		tcActivityAbstractClass.setRightAction(R.drawable.cm_action_bar_go, TCActivityAbstractClass.DEFAULT_BG, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the ends every time the screen comes back, because other screens may have
		// changed them in cmApplication in the meantime.
		refreshInput();
	}

	private void refreshInput() {
		activity_select_station_input_start.setText(getRequestName(cmApplication.startName, cmApplication.startStation));
		activity_select_station_input_end.setText(getRequestName(cmApplication.endName, cmApplication.endStation));
	}

	/** The place's name with its station, or the station's name; "" when the end is not set (the hint shows). */
	static String getRequestName(String name, Station station) {
		if (station == null) {
			return "";
		}
		// Example: name "A" with station "B" gives "A（B）", using full-width parentheses; a null
		// name gives just "B".
		return name == null ? station.stationName : name + "（" + station.stationName + "）";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_select_station_input_start:
			pickStation(cmApplication.startStation, CALL_FOR_START);
			break;
		case R.id.activity_select_station_input_end:
			pickStation(cmApplication.endStation, CALL_FOR_END);
			break;
		case R.id.activity_select_station_exchange:
			// Swaps the ends by passing the end's station, name, category, POI id and coordinates
			// as the new start and the start's as the new end, keeping the route mode. All twelve
			// values are read before setRoute runs, so neither end is lost.
			cmApplication.setRoute(cmApplication.endStation, cmApplication.endName, cmApplication.endCategory, cmApplication.endPoiId,
					cmApplication.endLatitude, cmApplication.endLongitude, cmApplication.startStation, cmApplication.startName,
					cmApplication.startCategory, cmApplication.startPoiId, cmApplication.startLatitude, cmApplication.startLongitude,
					cmApplication.djisktraModeMoreEffectOrLessExchange);
			refreshInput();
			sendStationSelected();
			break;
		case R.id.tc_action_bar_right_btn:
			// A route needs both stations; names set without stations do not count here.
			if (cmApplication.startStation == null || cmApplication.endStation == null) {
				Toast.makeText(getApplicationContext(), "请选择起点和终点", Toast.LENGTH_SHORT).show();
			} else {
				showRoute();
			}
			break;
		}
	}

	/** Opens the station picker, marking the end's current station. */
	private void pickStation(Station current, int requestCode) {
		Intent intent = new Intent(this, CMSingleStationSelectActivity.class);
		if (current != null) {
			intent.putExtra("KEY_STATION_ID", current.stationId);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * A picked station replaces the end as on the map's pop-up (the other end is cleared when it is
	 * the same station); station id 0 clears the end.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores cancels (back returns no data) and results for any other request code.
		if (resultCode != RESULT_OK || data == null || (requestCode != CALL_FOR_START && requestCode != CALL_FOR_END)) {
			return;
		}
		// A missing extra also reads as 0, so it clears the end just like the "none" row.
		int stationId = data.getIntExtra("KEY_STATION_ID", 0);
		Station station = stationId == 0 ? null : CMData.getInstance().getMetro().stations.get(stationId);
		if (requestCode == CALL_FOR_START) {
			if (station != null) {
				cmApplication.selectStart(this, station);
			} else {
				cmApplication.setStartEmpty();
			}
		} else {
			if (station != null) {
				cmApplication.selectEnd(this, station);
			} else {
				cmApplication.setEndEmpty();
			}
		}
		refreshInput();
		sendStationSelected();
		// A pick that completes the pair goes straight to the route; clearing an end or setting
		// only one stays on this screen.
		if (cmApplication.startStation != null && cmApplication.endStation != null) {
			showRoute();
		}
	}

	private void sendStationSelected() {
		sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));
	}

	/** The route screen takes this one's place: leaving it goes back to where the route was asked for. */
	private void showRoute() {
		startActivity(new Intent(this, CMRouteActivity.class));
		finish();
	}
}
