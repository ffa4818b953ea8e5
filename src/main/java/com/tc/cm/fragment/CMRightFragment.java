/*
 * Shows two per-city lists read from one table of the user database: history rows (isFav 0) and
 * favourite rows (isFav 1). Each row is a station or a POI near one, a route, or a home-page
 * detail, told apart by its type column. The static methods open the database, change or test rows
 * and close it again, so other screens can write entries without this fragment being shown. The
 * fragment reloads the whole list through refresh() on every resume and on every tab or clear tap,
 * and RightAdapter draws it. A tap goes to open(), which picks the next screen by type and
 * category and only warns on entries whose stations the current metro lacks.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFragment;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebAppActivity;

import java.util.ArrayList;

/**
 * The right panel of CMMainActivity and CMMainMapActivity: the current city's history (stations
 * and routes) and favourites (stations, POIs, routes and home-page details), kept in the user
 * database. The static methods are the other screens' way in.
 */
public class CMRightFragment extends TCFragment {

	/**
	 * Table name used by the delete and insert calls below; the queries themselves come from
	 * string resources.
	 */
	private static final String TABLE_RIGHT = "right_table";

	/**
	 * Values of the type column. A station row with a non-empty startCategory is a POI near that
	 * station rather than the station itself.
	 */
	private static final int TYPE_STATION = 0;
	private static final int TYPE_ROUTE = 1;
	private static final int TYPE_MAIN_PAGE = 2;

	/**
	 * Set in onCreateView. isInvalid, open and the adapter all look stations up by id in this
	 * metro reference.
	 */
	private CMApplication cmApplication;
	private CMData.Metro metro;

	private TextView cm_right_history;
	private TextView cm_right_favorite;
	private TextView cm_right_empty;
	private View cm_right_clear;

	/**
	 * Which tab is shown: false (history) until the favourite tab is tapped. It also decides
	 * whether plain station and route rows get a tag.
	 */
	private boolean isShowingFav;
	/**
	 * Replaced, not filled, by each refresh. The adapter and the click listener read this field,
	 * so both see the list that is currently loaded.
	 */
	private ArrayList<RightData> rightDatas = new ArrayList<RightData>();
	private RightAdapter rightAdapter;

	/** One row of the table. */
	private static class RightData {
		int type;
		int startStationId;
		String startName;
		String startCategory;
		int startPoiId;
		double startLatitude;
		double startLongitude;
		/**
		 * The end values are written only by insertRouteIntoHis, so only route rows carry them.
		 */
		int endStationId;
		String endName;
		String endCategory;
		int endPoiId;
		double endLatitude;
		double endLongitude;
		/**
		 * True for the fastest plan, false for fewest changes; the table stores it as 1 or 0.
		 */
		boolean moreEffectOrLessExchange;
		/**
		 * detailId, isFromSlideOrList and title are written only by setMainPageDetailFav, for
		 * TYPE_MAIN_PAGE rows.
		 */
		int detailId;
		boolean isFromSlideOrList;
		String title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cmApplication = (CMApplication) getActivity().getApplication();
		// The metro is fetched once per view, and every station lookup in this fragment goes
		// through this reference.
		metro = CMData.getInstance().getMetro();

		View view = inflater.inflate(R.layout.fragment_right, null);
		// From KitKat on, the content is padded down by the status bar's height so it does not
		// start under the bar.
		if (TCUtil.isKitkatOrHigher()) {
			view.setPadding(0, getStatusBarHeight(), 0, 0);
		}
		enableImmersiveMode(false);

		cm_right_history = (TextView) view.findViewById(R.id.cm_right_history);
		cm_right_favorite = (TextView) view.findViewById(R.id.cm_right_favorite);
		cm_right_empty = (TextView) view.findViewById(R.id.cm_right_empty);
		cm_right_clear = view.findViewById(R.id.cm_right_clear);
		ListView cm_right_listview = (ListView) view.findViewById(R.id.cm_right_listview);

		cm_right_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShowingFav = false;
				refresh();
			}
		});
		cm_right_favorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShowingFav = true;
				refresh();
			}
		});
		// Only history can be cleared; refresh hides this button on the favourite tab and whenever
		// the list is empty.
		cm_right_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setMessage("清除全部历史记录？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// clearHis deletes only this metro's history rows. refresh then reloads
						// the now empty list, which shows the empty text and hides this button.
						clearHis(getActivity());
						refresh();
					}
				}).show();
			}
		});

		rightAdapter = new RightAdapter();
		cm_right_listview.setAdapter(rightAdapter);
		// List positions map straight into rightDatas, the same list the adapter is showing.
		cm_right_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(rightDatas.get(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Favourites may have changed on the screens opened from here.
		refresh();
	}

	/**
	 * Reads the chosen tab's rows from the database on the calling thread and swaps them in. It
	 * then updates the tab states, the empty-state text and icon, and the clear button. Example:
	 * on the history tab with no rows, the empty text and history icon show and the clear button
	 * is gone; with three rows, the list shows them and the button appears.
	 */
	private void refresh() {
		cm_right_history.setSelected(!isShowingFav);
		cm_right_favorite.setSelected(isShowingFav);
		rightDatas = getRightDatas(getActivity(), isShowingFav);
		rightAdapter.notifyDataSetChanged();

		cm_right_empty.setVisibility(rightDatas.isEmpty() ? View.VISIBLE : View.GONE);
		cm_right_empty.setText(isShowingFav ? "暂无收藏" : "暂无历史记录");
		cm_right_empty.setCompoundDrawablesWithIntrinsicBounds(0,
				isShowingFav ? R.drawable.cm_right_no_favorite : R.drawable.cm_right_no_history, 0, 0);
		cm_right_clear.setVisibility(!isShowingFav && !rightDatas.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Chooses the screen from the row. Home-page details are fetched first, POI rows open their
	 * web detail page, and stations or routes the metro lacks only get a toast. Stations open
	 * CMStationActivity, and routes are loaded into the application before CMRouteActivity opens.
	 * isInvalid is tested before the station and route branches, so an id missing from the metro
	 * never reaches CMStationActivity or setRoute.
	 */
	private void open(final RightData rightData) {
		final Activity activity = getActivity();
		if (rightData.type == TYPE_MAIN_PAGE) {
			// The home-page action is looked up off the main thread while the progress dialog
			// shows. A null action and a null intent both end in the failure toast.
			new AsyncTask<Void, Void, String>() {

				CMProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					// The host must be a CMFragmentActivity, which owns the shared progress
					// dialog.
					dialog = ((CMFragmentActivity) activity).getCMProgressDialog();
					dialog.setMessage("加载中...");
					dialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					return CMMainFragment.getMainPageActionById(rightData.isFromSlideOrList, rightData.detailId);
				}

				@Override
				protected void onPostExecute(String action) {
					dialog.dismiss();
					Intent intent = action == null ? null
							: CMMainFragment.getMainPageActionIntent(cmApplication, rightData.detailId, action, rightData.isFromSlideOrList);
					if (intent != null) {
						activity.startActivity(intent);
					} else {
						Toast.makeText(cmApplication, "获取详情失败，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		} else if (rightData.type == TYPE_STATION && !TextUtils.isEmpty(rightData.startCategory)) {
			// A station row with a category is a POI. Its detail page URL comes from the category,
			// and the POI id is passed as a string.
			String detailURL = CMWebAppActivity.getDetailURL(rightData.startCategory);
			if (detailURL != null) {
				startActivity(new Intent(cmApplication, CMWebAppActivity.class)
				.putExtra(CMWebAppActivity.KEY_TITLE, "hotel".equals(rightData.startCategory) ? "酒店详情" : "详情")
				.putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true)
				.putExtra("WEBVIEW_URL", detailURL)
				.putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID, String.valueOf(rightData.startPoiId)));
			}
		} else if (isInvalid(rightData)) {
			Toast.makeText(cmApplication, "当前线路图中已没有该车站", Toast.LENGTH_SHORT).show();
		} else if (rightData.type == TYPE_STATION) {
			startActivity(new Intent(activity, CMStationActivity.class).putExtra("KEY_STATION_ID", rightData.startStationId));
		} else {
			// The table stores a missing category as an empty string, so emptyToNull turns it back
			// into null before setRoute gets it. Both stations are looked up again here, and
			// isInvalid above has already checked that both exist.
			cmApplication.setRoute(metro.stations.get(rightData.startStationId), rightData.startName, emptyToNull(rightData.startCategory),
					rightData.startPoiId, rightData.startLatitude, rightData.startLongitude,
					metro.stations.get(rightData.endStationId), rightData.endName, emptyToNull(rightData.endCategory),
					rightData.endPoiId, rightData.endLatitude, rightData.endLongitude, rightData.moreEffectOrLessExchange);
			startActivity(new Intent(activity, CMRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
		}
	}

	/** A station or route whose station the current metro no longer has. */
	private boolean isInvalid(RightData rightData) {
		if (rightData.type == TYPE_STATION) {
			// A POI row counts as valid even when its station is gone, since it opens by POI id
			// through the branch above.
			return TextUtils.isEmpty(rightData.startCategory) && !metro.stations.containsKey(rightData.startStationId);
		} else if (rightData.type == TYPE_ROUTE) {
			return !metro.stations.containsKey(rightData.startStationId) || !metro.stations.containsKey(rightData.endStationId);
		}
		// Home-page rows never depend on the metro, so they are never marked invalid.
		return false;
	}

	/**
	 * Each row layout holds both a station part and a route part, and getView shows exactly one of
	 * them.
	 */
	private class RightAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rightDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return rightDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every branch below sets visibility and text again instead of
			// relying on the old row's values.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_right_fragment_item, null);
			}
			TextView right_item_fav_tag = (TextView) convertView.findViewById(R.id.right_item_fav_tag);
			View right_item_station_layout = convertView.findViewById(R.id.right_item_station_layout);
			TextView right_item_station_layout_name = (TextView) convertView.findViewById(R.id.right_item_station_layout_name);
			LinearLayout right_item_station_layout_lines = (LinearLayout) convertView.findViewById(R.id.right_item_station_layout_lines);
			View right_item_route_layout = convertView.findViewById(R.id.right_item_route_layout);
			TextView right_item_route_layout_tag = (TextView) convertView.findViewById(R.id.right_item_route_layout_tag);
			TextView right_item_route_layout_start = (TextView) convertView.findViewById(R.id.right_item_route_layout_start);
			TextView right_item_route_layout_end = (TextView) convertView.findViewById(R.id.right_item_route_layout_end);

			RightData rightData = rightDatas.get(position);
			boolean isRoute = rightData.type == TYPE_ROUTE;
			right_item_station_layout.setVisibility(isRoute ? View.GONE : View.VISIBLE);
			right_item_route_layout.setVisibility(isRoute ? View.VISIBLE : View.GONE);

			// The tag takes the first case that matches, in this order: invalid, home-page offer,
			// hotel, food, then a plain station or route tag on the favourite tab only. Example: a
			// history route whose end station has left the metro shows the invalid tag, while the
			// same route with both stations present shows no tag.
			right_item_fav_tag.setVisibility(View.VISIBLE);
			if (isInvalid(rightData)) {
				right_item_fav_tag.setBackgroundResource(R.drawable.cm_right_invalid);
				right_item_fav_tag.setText("失效");
			} else if (rightData.type == TYPE_MAIN_PAGE) {
				right_item_fav_tag.setBackgroundResource(R.drawable.favourite_sale);
				right_item_fav_tag.setText("优惠");
			} else if ("hotel".equals(rightData.startCategory)) {
				right_item_fav_tag.setBackgroundResource(R.drawable.favourite_hotel);
				right_item_fav_tag.setText("酒店");
			} else if ("food".equals(rightData.startCategory)) {
				right_item_fav_tag.setBackgroundResource(R.drawable.favourite_food);
				right_item_fav_tag.setText("美食");
			} else if (isShowingFav) {
				right_item_fav_tag.setBackgroundResource(R.drawable.cm_right_favorite_tag_bg);
				right_item_fav_tag.setText(isRoute ? "路线" : "车站");
			} else {
				right_item_fav_tag.setVisibility(View.GONE);
			}

			if (isRoute) {
				right_item_route_layout_tag.setBackgroundResource(rightData.moreEffectOrLessExchange ? R.drawable.cm_right_more_effect : R.drawable.cm_right_less_exchange);
				right_item_route_layout_tag.setText(rightData.moreEffectOrLessExchange ? "最快" : "少换乘");
				right_item_route_layout_start.setText(getName(rightData.startName, rightData.startStationId));
				right_item_route_layout_end.setText(getName(rightData.endName, rightData.endStationId));
			} else {
				// Home-page rows show their stored title and no line icons. Station and POI rows
				// show the stored name, falling back to the station's name, plus the station's
				// line icons if the metro still has it.
				right_item_station_layout_name.setText(rightData.type == TYPE_MAIN_PAGE ? rightData.title : getName(rightData.startName, rightData.startStationId));
				CMData.Metro.Station station = rightData.type == TYPE_MAIN_PAGE ? null : metro.stations.get(rightData.startStationId);
				if (station != null) {
					CMLinesActivity.setStationLineIcons(right_item_station_layout_lines, station, 0);
				}
				right_item_station_layout_lines.setVisibility(station != null ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}

		/** The stored name (a POI's, a place's), else the station's name in the current metro. */
		private String getName(String name, int stationId) {
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
			CMData.Metro.Station station = metro.stations.get(stationId);
			// Empty when neither exists, for example a history station stored without a name that
			// has since left the metro.
			return station != null ? station.stationName : "";
		}
	}

	/**
	 * Turns the empty strings the table stores back into null, the value setRoute receives for a
	 * missing category.
	 */
	private static String emptyToNull(String s) {
		return TextUtils.isEmpty(s) ? null : s;
	}

	/**
	 * Applied to every category that is written or queried, so lookups compare with an empty
	 * string. SQL equality never matches NULL, so a stored NULL could not be found.
	 */
	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Opens the user database and creates the table if needed, so every static method also works
	 * on first use. Each caller closes the handle it gets.
	 */
	private static SQLiteDatabase openDB(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists));
		return db;
	}

	/**
	 * Every row is stored and queried under this value, which gives each city its own history and
	 * favourites. The value is read from the metro loaded at the time of the call.
	 */
	private static String getMetroId() {
		return String.valueOf(CMData.getInstance().getMetro().metroAppId);
	}

	/** The id of the first row the query finds, 0 when none. */
	private static int queryId(SQLiteDatabase db, String sql, String[] args) {
		// Only the first column of the first row is read, so each query used with this method must
		// select the id as its first column.
		Cursor cursor = db.rawQuery(sql, args);
		int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return id;
	}

	/**
	 * Reads every row of the current metro that has the given isFav flag into new RightData
	 * objects, column by name, in the order the select query returns them. Integer flags become
	 * booleans by comparison with 1.
	 */
	private static ArrayList<RightData> getRightDatas(Context context, boolean isFav) {
		ArrayList<RightData> rightDatas = new ArrayList<RightData>();
		SQLiteDatabase db = openDB(context);
		Cursor cursor = db.rawQuery(context.getString(R.string.cm_db_right_table_select_all), new String[] { getMetroId(), isFav ? "1" : "0" });
		while (cursor.moveToNext()) {
			RightData rightData = new RightData();
			rightData.type = cursor.getInt(cursor.getColumnIndex("type"));
			rightData.startStationId = cursor.getInt(cursor.getColumnIndex("startStationId"));
			rightData.startName = cursor.getString(cursor.getColumnIndex("startName"));
			rightData.startCategory = cursor.getString(cursor.getColumnIndex("startCategory"));
			rightData.startPoiId = cursor.getInt(cursor.getColumnIndex("startPoiId"));
			rightData.startLatitude = cursor.getDouble(cursor.getColumnIndex("startLatitude"));
			rightData.startLongitude = cursor.getDouble(cursor.getColumnIndex("startLongitude"));
			rightData.endStationId = cursor.getInt(cursor.getColumnIndex("endStationId"));
			rightData.endName = cursor.getString(cursor.getColumnIndex("endName"));
			rightData.endCategory = cursor.getString(cursor.getColumnIndex("endCategory"));
			rightData.endPoiId = cursor.getInt(cursor.getColumnIndex("endPoiId"));
			rightData.endLatitude = cursor.getDouble(cursor.getColumnIndex("endLatitude"));
			rightData.endLongitude = cursor.getDouble(cursor.getColumnIndex("endLongitude"));
			rightData.moreEffectOrLessExchange = cursor.getInt(cursor.getColumnIndex("moreEffectOrLessExchange")) == 1;
			rightData.detailId = cursor.getInt(cursor.getColumnIndex("detailId"));
			rightData.isFromSlideOrList = cursor.getInt(cursor.getColumnIndex("isFromSlideOrList")) == 1;
			rightData.title = cursor.getString(cursor.getColumnIndex("title"));
			rightDatas.add(rightData);
		}
		// The cursor and the database are closed before returning, so the caller gets a plain list
		// and nothing stays open.
		cursor.close();
		db.close();
		return rightDatas;
	}

	/**
	 * Favourites (isFav 1) and other cities' history are left in place.
	 */
	private static void clearHis(Context context) {
		SQLiteDatabase db = openDB(context);
		db.delete(TABLE_RIGHT, "metroId = ? AND isFav = 0", new String[] { getMetroId() });
		db.close();
	}

	/** Puts the station at the top of the history; an earlier entry of it is dropped. */
	public static void insertStationIntoHis(Context context, int stationId) {
		SQLiteDatabase db = openDB(context);
		// Looks for this metro's history row for the plain station: empty category and POI id 0,
		// not a POI near it. Deleting that row before the insert keeps one history row per
		// station.
		int id = queryId(db, context.getString(R.string.cm_db_right_table_select_id_by_station),
				new String[] { getMetroId(), "0", String.valueOf(stationId), "", "0" });
		if (id != 0) {
			db.delete(TABLE_RIGHT, "id = ?", new String[] { String.valueOf(id) });
		}
		ContentValues values = new ContentValues();
		values.put("metroId", CMData.getInstance().getMetro().metroAppId);
		values.put("type", TYPE_STATION);
		values.put("isFav", 0);
		values.put("startStationId", stationId);
		// The name shows the entry even after the station has left the metro data.
		CMData.Metro.Station station = CMData.getInstance().getMetro().stations.get(stationId);
		values.put("startName", station != null ? station.stationName : null);
		// An empty category and POI id 0 mark the row as a plain station, the same values the
		// lookup above matches.
		values.put("startCategory", "");
		values.put("startPoiId", 0);
		db.insert(TABLE_RIGHT, null, values);
		db.close();
	}

	/**
	 * Puts the route (as CMApplication.setRoute takes it) at the top of the history; an earlier
	 * entry with the same stations, categories and POIs is dropped. Called by the route screen.
	 */
	public static void insertRouteIntoHis(Context context, int startStationId, int endStationId, String startName, String endName,
			String startCategory, String endCategory, int startPoiId, int endPoiId, double startLatitude, double startLongitude,
			double endLatitude, double endLongitude, boolean djisktraModeMoreEffectOrLessExchange) {
		SQLiteDatabase db = openDB(context);
		// The match compares stations, categories and POI ids, but not names, coordinates or mode.
		// So repeating a route with the other mode still replaces its older row, and the new row
		// carries the latest mode.
		int id = queryId(db, context.getString(R.string.cm_db_right_table_select_id_by_route),
				new String[] { getMetroId(), "0", String.valueOf(startStationId), String.valueOf(endStationId),
						nullToEmpty(startCategory), nullToEmpty(endCategory), String.valueOf(startPoiId), String.valueOf(endPoiId) });
		if (id != 0) {
			db.delete(TABLE_RIGHT, "id = ?", new String[] { String.valueOf(id) });
		}
		ContentValues values = new ContentValues();
		values.put("metroId", CMData.getInstance().getMetro().metroAppId);
		values.put("type", TYPE_ROUTE);
		values.put("isFav", 0);
		values.put("startStationId", startStationId);
		values.put("startName", startName);
		values.put("startCategory", nullToEmpty(startCategory));
		values.put("startPoiId", startPoiId);
		values.put("startLatitude", startLatitude);
		values.put("startLongitude", startLongitude);
		values.put("endStationId", endStationId);
		values.put("endName", endName);
		values.put("endCategory", nullToEmpty(endCategory));
		values.put("endPoiId", endPoiId);
		values.put("endLatitude", endLatitude);
		values.put("endLongitude", endLongitude);
		// Stored as 1 or 0; getRightDatas reads 1 back as true.
		values.put("moreEffectOrLessExchange", djisktraModeMoreEffectOrLessExchange ? 1 : 0);
		db.insert(TABLE_RIGHT, null, values);
		db.close();
	}

	/** Adds a station (category null, poiId 0) or a POI near it to the favourites, once. */
	public static void setStationFav(Context context, String name, int stationId, String category, double latitude, double longitude, int poiId) {
		// The duplicate check goes through getStationFavoriteId, which opens and closes its own
		// handle before this method opens another.
		if (getStationFavoriteId(context, name, stationId, category, poiId) != 0) {
			return;
		}
		SQLiteDatabase db = openDB(context);
		ContentValues values = new ContentValues();
		values.put("metroId", CMData.getInstance().getMetro().metroAppId);
		values.put("type", TYPE_STATION);
		values.put("isFav", 1);
		values.put("startStationId", stationId);
		values.put("startName", name);
		// A null category is stored as an empty string, so getStationFavoriteId and setNotFav,
		// which also apply nullToEmpty, can match it.
		values.put("startCategory", nullToEmpty(category));
		values.put("startPoiId", poiId);
		values.put("startLatitude", latitude);
		values.put("startLongitude", longitude);
		db.insert(TABLE_RIGHT, null, values);
		db.close();
	}

	/** Removes a route favourite (isRoute) or a station or POI favourite (only the start values count). */
	public static void setNotFav(Context context, boolean isRoute, int startStationId, int endStationId, String startName, String endName,
			String startCategory, String endCategory, int startPoiId, int endPoiId) {
		// Deletes with SQL from string resources, binding the values in the order listed.
		// Categories go through nullToEmpty so they match the way they were stored.
		SQLiteDatabase db = openDB(context);
		if (isRoute) {
			db.execSQL(context.getString(R.string.cm_db_right_table_delete_fav_by_route),
					new Object[] { getMetroId(), startStationId, endStationId, nullToEmpty(startCategory), nullToEmpty(endCategory), startPoiId, endPoiId });
		} else {
			db.execSQL(context.getString(R.string.cm_db_right_table_delete_fav_by_station),
					new Object[] { getMetroId(), startStationId, nullToEmpty(startCategory), startPoiId });
		}
		db.close();
	}

	/** The favourite's row id, 0 when the station or POI is no favourite. */
	public static int getStationFavoriteId(Context context, String name, int stationId, String category, int poiId) {
		SQLiteDatabase db = openDB(context);
		// Uses the same query as the history lookup, but with isFav set to 1 and the caller's
		// category and POI id.
		int id = queryId(db, context.getString(R.string.cm_db_right_table_select_id_by_station),
				new String[] { getMetroId(), "1", String.valueOf(stationId), nullToEmpty(category), String.valueOf(poiId) });
		db.close();
		return id;
	}

	/** Adds a home-page detail (slide or list item) to the favourites, or renames it. */
	public static void setMainPageDetailFav(Context context, int detailId, boolean isFromSlideOrList, String title) {
		// Deleting by detail id first means that calling this twice leaves one row, holding the
		// latest title and source flag.
		SQLiteDatabase db = openDB(context);
		db.execSQL(context.getString(R.string.cm_db_right_table_delete_main_page_data_by_detail_id), new Object[] { getMetroId(), detailId });
		ContentValues values = new ContentValues();
		values.put("metroId", CMData.getInstance().getMetro().metroAppId);
		values.put("type", TYPE_MAIN_PAGE);
		values.put("isFav", 1);
		values.put("detailId", detailId);
		values.put("isFromSlideOrList", isFromSlideOrList ? 1 : 0);
		values.put("title", title);
		db.insert(TABLE_RIGHT, null, values);
		db.close();
	}

	/**
	 * Removes the row setMainPageDetailFav wrote for this detail id in the current metro.
	 */
	public static void setMainPageDetailNotFav(Context context, int detailId, boolean isFromSlideOrList) {
		SQLiteDatabase db = openDB(context);
		db.execSQL(context.getString(R.string.cm_db_right_table_delete_main_page_data_by_detail_id), new Object[] { getMetroId(), detailId });
		db.close();
	}

	/**
	 * True when queryId finds a row for this detail id in the current metro; the row's id is only
	 * compared with 0.
	 */
	public static boolean isMainPageDetailFavorite(Context context, int detailId) {
		SQLiteDatabase db = openDB(context);
		int id = queryId(db, context.getString(R.string.cm_db_right_table_select_main_page_data_by_detail_id),
				new String[] { getMetroId(), String.valueOf(detailId) });
		db.close();
		return id != 0;
	}
}
