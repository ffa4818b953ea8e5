/*
 * Shows the current metro's lines as an expandable list. Each group is a line, with its icon, its
 * name and either its station count (for a loop) or its first and last station. Each child is a
 * station on that line, shown with icons for the other lines serving it. The adapter and the click
 * listener both turn a (group, child) pair into a station through getStation, so the list and the
 * tap always agree. The static setStationLineIcons also draws the station rows of
 * CMMultiSearchActivity.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Line;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.R;

import java.util.ArrayList;

/** The city's lines, each opening to its stations in travel order; a station opens CMStationActivity. */
public class CMLinesActivity extends CMFragmentActivity {

	/**
	 * Read once in onCreate before the adapter is set, because every adapter call indexes lines
	 * and every station lookup goes through metro.
	 */
	private Metro metro;
	private ArrayList<Line> lines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setAdapter, since the adapter's first getGroupCount reads lines.
		metro = CMData.getInstance().getMetro();
		lines = metro.getLineArray();
		setContentView(R.layout.activity_line);

		ExpandableListView tc_simple_listview = (ExpandableListView) findViewById(R.id.tc_simple_listview);
		tc_simple_listview.setAdapter(new LinesAdapter());
		tc_simple_listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				startActivity(new Intent(CMLinesActivity.this, CMStationActivity.class).putExtra("KEY_STATION_ID",
						getStation(groupPosition, childPosition).stationId));
				// Returning true tells the list the click is handled.
				return true;
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		tcActivityAbstractClass.setTitle("线路");
	}

	/** A start or end was chosen (on the station screen): back to the map. */
	@Override
	protected void onStationSelected() {
		finish();
	}

	/**
	 * The group position picks the line in lines and the child position picks that line's node;
	 * the node's stationId is then looked up in metro.stations. Example: group 1, child 3 is the
	 * fourth node of the second line.
	 */
	private Station getStation(int groupPosition, int childPosition) {
		return metro.stations.get(lines.get(groupPosition).lineNodes.get(childPosition).stationId);
	}

	/**
	 * Fills the container with one icon per line serving the station, in place of what it held;
	 * the line excludeLineId (0: none) is left out.
	 */
	public static void setStationLineIcons(LinearLayout container, Station station, int excludeLineId) {
		// The container may come from a recycled row, so clearing first keeps the icons of the
		// station it showed before from piling up.
		container.removeAllViews();
		Metro metro = CMData.getInstance().getMetro();
		// Converts 4dp to pixels, rounding to nearest: at density 2.0 this is 4*2+0.5=8.5, giving
		// 8 px; at 1.5 it is 6.5, giving 6.
		int margin = (int) (4 * container.getResources().getDisplayMetrics().density + 0.5f);
		for (Node node : station.getAllNodes()) {
			// Every node whose line differs from excludeLineId gets one icon, in the order
			// getAllNodes returns them.
			if (node.lineId != excludeLineId) {
				ImageView icon = new ImageView(container.getContext());
				metro.setLineIconImageView(icon, node.lineId);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.rightMargin = margin;
				container.addView(icon, params);
			}
		}
	}

	/**
	 * Group and child ids are plain positions and hasStableIds is false, so ids say nothing about
	 * identity once the data changes.
	 */
	private class LinesAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return lines.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return lines.get(groupPosition).lineNodes.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return lines.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getStation(groupPosition, childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated only when no recycled view is passed; every field below is set on each
				// call, so a reused view never keeps another line's text.
				convertView = getLayoutInflater().inflate(R.layout.layout_lines_line_item, parent, false);
			}
			Line line = lines.get(groupPosition);
			metro.setLineIconImageView((ImageView) convertView.findViewById(R.id.lines_line_item_icon), line.lineId);
			((TextView) convertView.findViewById(R.id.lines_line_item_name)).setText(line.lineName);
			String info;
			// A loop has no ends to name, so only its size is shown; otherwise the first and last
			// node's station names frame it, e.g. "A — B · 20站" for a 20-node line.
			if (line.isLoop) {
				info = "环线 · " + line.lineNodes.size() + "站";
			} else {
				info = metro.stations.get(line.lineNodes.get(0).stationId).stationName + " — "
						+ metro.stations.get(line.lineNodes.get(line.lineNodes.size() - 1).stationId).stationName + " · "
						+ line.lineNodes.size() + "站";
			}
			((TextView) convertView.findViewById(R.id.lines_line_item_info)).setText(info);
			((TextView) convertView.findViewById(R.id.lines_line_item_arrow)).setText(isExpanded ? "收起" : "展开");
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_line_station_item, parent, false);
			}
			// Looked up again on every call, because the row view may have shown a different
			// station before.
			Station station = getStation(groupPosition, childPosition);
			((TextView) convertView.findViewById(R.id.line_station_item_name)).setText(station.stationName);
			// The other lines serving the station: where one can change.
			setStationLineIcons((LinearLayout) convertView.findViewById(R.id.line_station_item_icons), station,
					lines.get(groupPosition).lineId);
			return convertView;
		}
	}
}
