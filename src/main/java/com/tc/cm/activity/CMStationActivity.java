/*
 * Builds a detail page, entirely in onCreate, for the station named by the KEY_STATION_ID extra in
 * CMData's metro. The page shows a line icon and name for each node, the toilet line, then the
 * timetable rows. The two buttons pass this station to cmApplication as start or end, broadcast
 * event 7 and close; onStationSelected likewise closes the page.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.LineStationDest;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.R;

/**
 * One station (extra KEY_STATION_ID): its name, lines, toilet, and per line and direction the
 * destination with the first and last train. "Set as start/end" does what the map pop-up does,
 * sends broadcast 7 and closes.
 */
public class CMStationActivity extends CMFragmentActivity implements View.OnClickListener {

	private Station station;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station);
		Metro metro = CMData.getInstance().getMetro();
		station = metro.stations.get(getIntent().getIntExtra("KEY_STATION_ID", 0));

		((TextView) findViewById(R.id.station_name)).setText(station.stationName);

		LinearLayout station_line_icons = (LinearLayout) findViewById(R.id.station_line_icons);
		// With m = dp2px(6), each line name gets m/2 on its left and 2m on its right, so an m of
		// 18 gives 9 and 36.
		int margin = tcActivityAbstractClass.dp2px(6);
		// Each node is one line through this station; its lineId selects both the icon and the
		// line name.
		for (Node node : station.getAllNodes()) {
			ImageView icon = new ImageView(this);
			metro.setLineIconImageView(icon, node.lineId);
			station_line_icons.addView(icon);
			TextView name = new TextView(this);
			name.setText(metro.lines.get(node.lineId).lineName);
			name.setTextColor(getResources().getColor(R.color.TextColorBlack));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = margin / 2;
			params.rightMargin = margin * 2;
			station_line_icons.addView(name, params);
		}

		TextView content_toilet_layout = (TextView) findViewById(R.id.content_toilet_layout);
		if (station.hasToilet()) {
			content_toilet_layout.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cm_toilet, 0, 0, 0);
			content_toilet_layout.setText("站内有卫生间");
		} else {
			content_toilet_layout.setText("站内无卫生间");
		}

		// One row per line (in the station's order) and train destination leaving from here.
		LinearLayout content_time_layout = (LinearLayout) findViewById(R.id.content_time_layout);
		// The loops are nested so that rows group by line. For each node, every destination entry
		// carrying that node id adds a row; an entry whose node id matches no node adds nothing.
		for (Node node : station.getAllNodes()) {
			for (LineStationDest lineStationDest : station.stationLineStationDests) {
				if (lineStationDest.nodeId == node.nodeId) {
					View item = getLayoutInflater().inflate(R.layout.layout_station_time_item, content_time_layout, false);
					metro.setLineIconImageView((ImageView) item.findViewById(R.id.icon), node.lineId);
					((TextView) item.findViewById(R.id.text)).setText(getString(R.string.cm_station_direction_format,
							metro.lines.get(node.lineId).lineName, metro.destinations.get(lineStationDest.destId),
							lineStationDest.firstMetroTime, lineStationDest.lastMetroTime));
					content_time_layout.addView(item);
				}
			}
		}

		findViewById(R.id.station_start).setOnClickListener(this);
		findViewById(R.id.station_end).setOnClickListener(this);
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("车站详情");
	}

	/** A start or end was chosen: back to the map. */
	@Override
	protected void onStationSelected() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// As on the map's pop-up: a start equal to the end clears the end, and the other way round.
		case R.id.station_start:
			cmApplication.selectStart(this, station);
			break;
		case R.id.station_end:
			cmApplication.selectEnd(this, station);
			break;
		}
		// Runs after either button, telling listeners on the filter that an end has changed, then
		// closes.
		sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));
		finish();
	}
}
