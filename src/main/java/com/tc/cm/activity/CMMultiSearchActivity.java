/*
 * Searches the current metro's stations by name on every edit of the title's text field and lists
 * the matches. For POI searches an extra first row holds the typed text. Intent extras read in
 * onCreate fix the mode, which decides the hint, whether the keyword row exists, and what a pick
 * does. onStationPicked and onKeywordPicked either set a result or open CMWebAppActivity in
 * POI-list mode, and both then finish. search rebuilds keyword and stations together and ends with
 * notifyDataSetChanged, so SearchAdapter never reads the two out of step.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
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
 * Finds the city's stations by name as the user types. Three callers:
 * KET_IS_STATION_OR_POI: a picked station returns RESULT_OK with KET_STATION_RESULT (its id).
 * KET_IS_CALL_FOR_RESULT (with KEY_POI_CATEGORY, KEY_KEYWORD): returns RESULT_OK with KEY_STAIION_ID
 * for a picked station, or KEY_STAIION_ID 0 and KEY_KEYWORD for the typed text.
 * KEY_POI_CATEGORY alone: opens the POI list near the picked station or for the typed text.
 */
public class CMMultiSearchActivity extends CMFragmentActivity {

	/**
	 * In onStationPicked, isStationOrPoi is checked before isCallForResult. onKeywordPicked checks
	 * only isCallForResult, since the keyword row and the search key never reach it in station
	 * mode.
	 */
	private boolean isStationOrPoi;
	private boolean isCallForResult;
	/**
	 * Passed on unchanged to CMWebAppActivity; the hint checks compare constant-first, so a
	 * missing category just falls to the general hint.
	 */
	private String category;

	private EditText title_multisearch_et;
	private View title_multisearch_clear;

	/** The trimmed typed text, and the stations whose names contain it. */
	private String keyword = "";
	private ArrayList<Station> stations = new ArrayList<Station>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isStationOrPoi = getIntent().getBooleanExtra("KET_IS_STATION_OR_POI", false);
		isCallForResult = getIntent().getBooleanExtra("KET_IS_CALL_FOR_RESULT", false);
		category = getIntent().getStringExtra(CMWebAppActivity.KEY_POI_CATEGORY);
		setContentView(R.layout.activity_multi_search);

		// Inflated without a parent because it is handed to the action bar through setMidAction
		// rather than added to this layout.
		View titleView = getLayoutInflater().inflate(R.layout.layout_title_multisearch, null);
		titleView.findViewById(R.id.title_multisearch_tv).setVisibility(View.GONE);
		title_multisearch_et = (EditText) titleView.findViewById(R.id.title_multisearch_et);
		title_multisearch_clear = titleView.findViewById(R.id.title_multisearch_clear);
		if (isStationOrPoi) {
			title_multisearch_et.setHint("输入车站名称");
		} else if ("hotel".equals(category)) {
			title_multisearch_et.setHint("输入地铁站搜索附近酒店");
		} else if ("food".equals(category)) {
			title_multisearch_et.setHint("输入地铁站搜索附近餐厅");
		} else {
			title_multisearch_et.setHint("输入地铁站或关键字");
		}
		title_multisearch_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs a full search on every edit, including the setText calls made in onCreate
				// and by the clear button.
				search(s.toString());
			}
		});
		// The keyboard's search key searches the typed text, as its row in the list does.
		title_multisearch_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Only POI modes with a non-empty trimmed keyword act. In station mode the
					// search key is still consumed, but nothing happens.
					if (!isStationOrPoi && keyword.length() > 0) {
						onKeywordPicked();
					}
					return true;
				}
				return false;
			}
		});
		title_multisearch_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The empty text goes through the TextWatcher, which empties the list and hides
				// this button.
				title_multisearch_et.setText("");
			}
		});
		tcActivityAbstractClass.setMidAction(titleView);

		ListView multi_search_listview = (ListView) findViewById(R.id.multi_search_listview);
		adapter = new SearchAdapter();
		multi_search_listview.setAdapter(adapter);
		multi_search_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Goes through getItem so the keyword-row offset is applied: with the row present,
				// position 0 is the keyword String and the rest are Stations.
				Object item = adapter.getItem(position);
				if (item instanceof Station) {
					onStationPicked((Station) item);
				} else {
					onKeywordPicked();
				}
			}
		});

		// The list's current keyword, to refine.
		if (isCallForResult) {
			// Setting the text fires search, so the list opens already filtered; the selection
			// puts the cursor at the end so typing appends.
			title_multisearch_et.setText(getIntent().getStringExtra(CMWebAppActivity.KEY_KEYWORD));
			title_multisearch_et.setSelection(title_multisearch_et.length());
		}
		title_multisearch_et.requestFocus();
		// Asks for the keyboard to show with the focused field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
	}

	/** Lists the stations whose names contain the text; an empty text lists nothing. */
	private void search(String text) {
		// Matching and the keyword row use the trimmed text, but the clear button follows the raw
		// text, so "  " shows the button over an empty list.
		keyword = text.trim();
		stations.clear();
		if (keyword.length() > 0) {
			// Scans every station with a case-sensitive contains. Matches keep the iteration order
			// of metro.stations.values().
			for (Station station : CMData.getInstance().getMetro().stations.values()) {
				if (station.stationName.contains(keyword)) {
					stations.add(station);
				}
			}
		}
		// The raw, untrimmed text decides this, not keyword.
		title_multisearch_clear.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	private void onStationPicked(Station station) {
		if (isStationOrPoi) {
			setResult(RESULT_OK, new Intent().putExtra("KET_STATION_RESULT", station.stationId));
		} else if (isCallForResult) {
			// An empty KEY_KEYWORD goes with the station id, so the caller can tell a station pick
			// from a keyword pick.
			setResult(RESULT_OK, new Intent().putExtra(CMWebAppActivity.KEY_STAIION_ID, station.stationId)
					.putExtra(CMWebAppActivity.KEY_KEYWORD, ""));
		} else {
			startActivity(new Intent(this, CMWebAppActivity.class).putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
					.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category)
					.putExtra(CMWebAppActivity.KEY_STAIION_ID, station.stationId));
		}
		finish();
	}

	/** Searches the POIs by the typed text (not in the station search). */
	private void onKeywordPicked() {
		if (isCallForResult) {
			// A station id of 0 marks that the caller should search by keyword instead of near a
			// station.
			setResult(RESULT_OK, new Intent().putExtra(CMWebAppActivity.KEY_STAIION_ID, 0)
					.putExtra(CMWebAppActivity.KEY_KEYWORD, keyword));
		} else {
			startActivity(new Intent(this, CMWebAppActivity.class).putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
					.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, category)
					.putExtra(CMWebAppActivity.KEY_KEYWORD, keyword));
		}
		finish();
	}

	/** The typed text first (POI searches only), then the matching stations. */
	private class SearchAdapter extends BaseAdapter {

		private boolean hasKeywordRow() {
			return !isStationOrPoi && keyword.length() > 0;
		}

		@Override
		public int getCount() {
			// Example: keyword "东" matching 3 stations gives 4 rows in a POI mode (row 0 is the
			// keyword, rows 1 to 3 are stations 0 to 2) and 3 rows in station mode.
			return stations.size() + (hasKeywordRow() ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			if (hasKeywordRow()) {
				return position == 0 ? keyword : stations.get(position - 1);
			}
			return stations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_multisearch_item, parent, false);
			}
			TextView multisearch_keyword = (TextView) convertView.findViewById(R.id.multisearch_keyword);
			View multisearch_station_area = convertView.findViewById(R.id.multisearch_station_area);
			Object item = getItem(position);
			// Rows of both kinds share one layout and may be recycled across kinds, so each branch
			// sets both visibilities.
			if (item instanceof Station) {
				Station station = (Station) item;
				multisearch_keyword.setVisibility(View.GONE);
				multisearch_station_area.setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.multisearch_station_area_name)).setText(station.stationName);
				// Passing 0 as the excluded line shows every line serving the station.
				CMLinesActivity.setStationLineIcons((LinearLayout) convertView.findViewById(R.id.multisearch_station_area_icons),
						station, 0);
			} else {
				multisearch_keyword.setVisibility(View.VISIBLE);
				multisearch_station_area.setVisibility(View.GONE);
				multisearch_keyword.setText("搜索“" + keyword + "”");
			}
			return convertView;
		}
	}
}
