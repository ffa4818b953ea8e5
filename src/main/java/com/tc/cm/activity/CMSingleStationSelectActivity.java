/*
 * Lists the city's stations from CMData, filtered as the user types, under a fixed "不设置" row, and
 * returns the tapped row to the caller. filter rebuilds the shared stations list and notifies the
 * adapter. The adapter's positions are shifted by one for the extra row, and the click handler
 * uses the same shift to find the station. currentStationId only marks the matching row as "当前";
 * it never limits the choice.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.R;

import java.util.ArrayList;

/**
 * Picks one station of the city, the list filtered by the typed text. The current choice comes in
 * KEY_STATION_ID (absent: none) and is marked. A station returns RESULT_OK with KEY_STATION_ID,
 * KEY_STATION_NAME, KEY_STATION_LATITUDE and KEY_STATION_LONGITUDE; "none" returns KEY_STATION_ID 0;
 * back returns no data.
 */
public class CMSingleStationSelectActivity extends CMFragmentActivity {

	private int currentStationId;
	/** The first row is "none", then these. */
	private ArrayList<Station> stations = new ArrayList<Station>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_select_station);
		// 0 when the caller sent no station, which matches the "none" row, so that row is the one
		// marked current.
		currentStationId = getIntent().getIntExtra("KEY_STATION_ID", 0);

		ListView single_select_list = (ListView) findViewById(R.id.single_select_list);
		adapter = new StationAdapter();
		single_select_list.setAdapter(adapter);
		single_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				if (position == 0) {
					data.putExtra("KEY_STATION_ID", 0);
				} else {
					// Position 1 is stations[0], because row 0 is "none".
					Station station = stations.get(position - 1);
					data.putExtra("KEY_STATION_ID", station.stationId);
					data.putExtra("KEY_STATION_NAME", station.stationName);
					data.putExtra("KEY_STATION_LATITUDE", station.latitude);
					data.putExtra("KEY_STATION_LONGITUDE", station.longitude);
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});

		EditText single_select_station = (EditText) findViewById(R.id.single_select_station);
		single_select_station.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so spaces typed around a name do not hide every station.
				filter(s.toString().trim());
			}
		});
		// Fills the list once before any typing, since stations starts empty.
		filter("");
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("选择车站");
	}

	/** Lists the stations whose names contain the text; an empty text lists them all. */
	private void filter(String text) {
		stations.clear();
		// Keeps the order in which the metro's station collection yields its values, without
		// sorting. The match is a plain case-sensitive substring test, so "" matches every name.
		for (Station station : CMData.getInstance().getMetro().stations.values()) {
			if (station.stationName.contains(text)) {
				stations.add(station);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private class StationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One more than the filtered stations, for the "none" row: 3 matches give 4 rows, and
			// no match still leaves the "none" row.
			return stations.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : stations.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every field below is set on each call, including clearing the
			// icons and the "当前" text of a recycled row.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_select_station_item, parent, false);
			}
			TextView select_station_item_name = (TextView) convertView.findViewById(R.id.select_station_item_name);
			LinearLayout select_station_item_icons = (LinearLayout) convertView.findViewById(R.id.select_station_item_icons);
			int stationId;
			if (position == 0) {
				stationId = 0;
				select_station_item_name.setText("不设置");
				select_station_item_icons.removeAllViews();
			} else {
				Station station = stations.get(position - 1);
				stationId = station.stationId;
				select_station_item_name.setText(station.stationName);
				CMLinesActivity.setStationLineIcons(select_station_item_icons, station, 0);
			}
			((TextView) convertView.findViewById(R.id.select_station_item_info)).setText(stationId == currentStationId ? "当前" : "");
			return convertView;
		}
	}
}
