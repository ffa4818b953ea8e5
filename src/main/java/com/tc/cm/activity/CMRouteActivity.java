/*
 * Shows the route the map fragment computes between the ends held in CMApplication. search records
 * the requested ends and clears the map's route, and the result comes back through
 * onRouteComputed. That callback lays out the list, records the route in the history once per
 * search and updates the reminder board. New picks, from the map's pop-up or through
 * onStationSelected, go to onRouteRequestChanged, which searches again or finishes. CMService is
 * bound in onCreate and unbound in onDestroy. While the screen is resumed, the board is refreshed
 * on connection, after each route, after each reminder button and every 30 s.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.fragment.CMTileMapFragment.CMTileMapFragmentListener;
import com.tc.cm.fragment.CMTileMapFragment.Route;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The route between the start and end held in CMApplication: the map computes it (route mode),
 * the list shows its summary and legs. The title switches between the fastest route and the one
 * with the fewest exchanges. The bottom button starts the arrival reminder in CMService. Leaving
 * empties the route request.
 */
public class CMRouteActivity extends CMFragmentActivity implements View.OnClickListener {

	/** How often the reminder board is brought up to date while the screen shows. */
	private static final long NOTICE_REFRESH_INTERVAL = 30000L;

	private CMTileMapFragment route_tilemap_fragment;
	private LinearLayout route_content;
	private View activity_route_notice_board;
	private View activity_route_notice;
	private View activity_route_notice_finish;
	private TextView route_title_more_effect;
	private TextView route_title_less_exchange;

	/**
	 * Read once in onCreate; station and line names for the list are looked up in it.
	 */
	private CMData.Metro metro;
	/**
	 * Null until the service connection fires. Every use checks for null except the finish button,
	 * which is visible only while a reminder runs, and that state already needs cmService.
	 */
	private CMService cmService;
	/**
	 * Null until the first route arrives. A new search does not clear it, so the reminder board
	 * compares against the last route shown until the next one replaces it.
	 */
	private Route route;

	/** The request of the search under way or shown; a change of either end means a new search. */
	private Station searchedStart;
	/**
	 * Compared by reference in onRouteRequestChanged against the ends now held in cmApplication.
	 */
	private Station searchedEnd;
	/** Set from the start of a search until its route is shown, so each search is recorded once. */
	private boolean isSearching;

	private Handler noticeRefreshHandler = new Handler();
	/**
	 * Reposts itself every 30 s. onResume posts it for an immediate first run and onPause removes
	 * it, so it runs only while the screen is visible.
	 */
	private Runnable noticeRefresh = new Runnable() {

		@Override
		public void run() {
			refreshNotice();
			noticeRefreshHandler.postDelayed(this, NOTICE_REFRESH_INTERVAL);
		}
	};

	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
			// The board cannot reflect a running reminder before the service is known, so it is
			// refreshed as soon as the connection arrives.
			cmService = (CMService) tcServiceBinder.getTCService();
			refreshNotice();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = CMData.getInstance().getMetro();
		setContentView(R.layout.activity_route);

		route_content = (LinearLayout) findViewById(R.id.route_content);
		activity_route_notice_board = findViewById(R.id.activity_route_notice_board);
		activity_route_notice = findViewById(R.id.activity_route_notice);
		activity_route_notice.setOnClickListener(this);
		activity_route_notice_finish = findViewById(R.id.activity_route_notice_finish);
		activity_route_notice_finish.setOnClickListener(this);

		// Bound through the application context, as the map's fragments do.
		getApplicationContext().bindService(new Intent(this, CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);

		route_tilemap_fragment = (CMTileMapFragment) fragmentManager.findFragmentById(R.id.route_tilemap_fragment);
		route_tilemap_fragment.setIsDoDjisktra(true);
		route_tilemap_fragment.setMapMode(true, null, null);
		route_tilemap_fragment.setCMTileMapListener(new CMTileMapFragmentListener() {

			@Override
			public void onRouteComputed(Route newRoute) {
				if (newRoute == null) {
					// The map has already emptied the route request.
					Toast.makeText(getApplicationContext(), "没有找到可到达的路线", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				// Replaces the previous route before the list and the reminder board are rebuilt
				// from it.
				route = newRoute;
				showRoute();
				if (isSearching) {
					isSearching = false;
					// Routes opened from the history are not written to it again.
					if (!getIntent().getBooleanExtra("KEY_IS_COMING_FROM_HIS", false)) {
						CMRightFragment.insertRouteIntoHis(CMRouteActivity.this, cmApplication.startStation.stationId,
								cmApplication.endStation.stationId, cmApplication.startName, cmApplication.endName,
								cmApplication.startCategory, cmApplication.endCategory, cmApplication.startPoiId,
								cmApplication.endPoiId, cmApplication.startLatitude, cmApplication.startLongitude,
								cmApplication.endLatitude, cmApplication.endLongitude,
								cmApplication.djisktraModeMoreEffectOrLessExchange);
					}
				}
				// Refreshed after every new route, because whether the service's reminder matches
				// this screen's route can change with it.
				refreshNotice();
			}

			@Override
			public void onStationSelect() {
				// Picks made on this map's pop-up arrive here; picks on station screens arrive
				// through onStationSelected, and both take the same path.
				onRouteRequestChanged();
			}

			@Override
			public void onMapZoom(int zoomedOutLevel, int currentLevel) {
			}

			@Override
			public void onMapHotelItemEvent(int stationId, boolean active) {
			}
		});

		// The first search, for the ends held when the screen opens.
		search();
	}

	@Override
	protected void onInitActionBar() {
		tcActivityAbstractClass.setLeftJustBack();
		View title = getLayoutInflater().inflate(R.layout.layout_route_activity_title, null);
		route_title_more_effect = (TextView) title.findViewById(R.id.route_title_more_effect);
		route_title_more_effect.setOnClickListener(this);
		route_title_less_exchange = (TextView) title.findViewById(R.id.route_title_less_exchange);
		route_title_less_exchange.setOnClickListener(this);
		tcActivityAbstractClass.setMidAction(title);
		// Needs the two title views, so it can only run after they are inflated here.
		refreshMode();
	}

	private void refreshMode() {
		route_title_more_effect.setSelected(cmApplication.djisktraModeMoreEffectOrLessExchange);
		route_title_less_exchange.setSelected(!cmApplication.djisktraModeMoreEffectOrLessExchange);
	}

	/** Drops the route on the map and computes the one for the current request. */
	private void search() {
		searchedStart = cmApplication.startStation;
		searchedEnd = cmApplication.endStation;
		isSearching = true;
		route_tilemap_fragment.clearRoute();
		route_tilemap_fragment.setRoute(null);
	}

	/**
	 * A start or end was picked on this map's pop-up or on a station screen (broadcast 7): a new
	 * search when both ends are set and one of them changed; with an end missing there is no route
	 * to show.
	 */
	private void onRouteRequestChanged() {
		// Either end missing leaves no route to show, so the screen closes.
		if (cmApplication.startStation == null || cmApplication.endStation == null) {
			finish();
		} else if (cmApplication.startStation != searchedStart || cmApplication.endStation != searchedEnd) {
			search();
		}
	}

	@Override
	protected void onStationSelected() {
		onRouteRequestChanged();
	}

	private void showRoute() {
		// The list is rebuilt from scratch for every route.
		route_content.removeAllViews();

		View head = getLayoutInflater().inflate(R.layout.layout_route_activity_list_head, route_content, false);
		((TextView) head.findViewById(R.id.route_start_name)).setText("起点：" + CMSelectStationActivity.getRequestName(cmApplication.startName, cmApplication.startStation));
		((TextView) head.findViewById(R.id.route_end_name)).setText("终点：" + CMSelectStationActivity.getRequestName(cmApplication.endName, cmApplication.endStation));
		((TextView) head.findViewById(R.id.route_info0)).setText(getString(R.string.cm_route_info_format0, route.stationCount, route.during));
		((TextView) head.findViewById(R.id.route_earlest_time)).setText(getString(R.string.cm_route_info_format1_0, route.firstTime));
		((TextView) head.findViewById(R.id.route_latest_time)).setText(getString(R.string.cm_route_info_format1_1, route.lastTime));
		route_content.addView(head);

		// A place (POI or position) next to the start station: the walk from it.
		if (cmApplication.startName != null) {
			View extra = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item_extra_start, route_content, false);
			((TextView) extra.findViewById(R.id.route_item_name)).setText(cmApplication.startName);
			((TextView) extra.findViewById(R.id.route_item_line_walk_distance)).setText(getWalkText(cmApplication.startLatitude,
					cmApplication.startLongitude, cmApplication.startStation));
			route_content.addView(extra);
		}

		// The first leg uses the start layout. Each later leg uses the exchange layout with
		// routeExchages.get(i - 1), so routeExchages must hold at least one entry fewer than
		// routeLines.
		for (int i = 0; i < route.routeLines.size(); i++) {
			Route.RouteLine routeLine = route.routeLines.get(i);
			View item;
			if (i == 0) {
				item = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item_start, route_content, false);
			} else {
				item = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item_exchange, route_content, false);
				((TextView) item.findViewById(R.id.route_item_time)).setText("换乘约" + route.routeExchages.get(i - 1).getDuring() + "分钟");
			}
			((TextView) item.findViewById(R.id.route_item_name)).setText(getStationName(routeLine.routeLineNodes.get(0)));
			metro.setLineIconImageView((ImageView) item.findViewById(R.id.route_item_line_icon), routeLine.lineId);
			((TextView) item.findViewById(R.id.route_item_line)).setText(metro.lines.get(routeLine.lineId).lineName);
			((TextView) item.findViewById(R.id.route_item_line_direction)).setText(routeLine.direction + " 方向");
			((TextView) item.findViewById(R.id.route_item_content)).setText("乘坐" + (routeLine.routeLineNodes.size() - 1) + "站，约" + routeLine.during + "分钟");
			route_content.addView(item);

			// The stations passed through; the last one is the next exchange or the end.
			for (int j = 1; j < routeLine.routeLineNodes.size() - 1; j++) {
				View normal = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item_normal, route_content, false);
				((TextView) normal.findViewById(R.id.route_item_name)).setText(getStationName(routeLine.routeLineNodes.get(j)));
				route_content.addView(normal);
			}
		}

		// The end row is the last node of the last leg, which needs routeLines to hold at least
		// one leg.
		Route.RouteLine lastLine = route.routeLines.get(route.routeLines.size() - 1);
		View end = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item_end, route_content, false);
		((TextView) end.findViewById(R.id.route_item_name)).setText(getStationName(lastLine.routeLineNodes.get(lastLine.routeLineNodes.size() - 1)));
		route_content.addView(end);

		if (cmApplication.endName != null) {
			View extra = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item_extra_end, route_content, false);
			((TextView) extra.findViewById(R.id.route_item_name)).setText(cmApplication.endName);
			((TextView) extra.findViewById(R.id.route_item_line_walk_distance)).setText(getWalkText(cmApplication.endLatitude,
					cmApplication.endLongitude, cmApplication.endStation));
			route_content.addView(extra);
		}
	}

	private String getStationName(Node node) {
		return metro.stations.get(node.stationId).stationName;
	}

	/** The straight-line walk between a place and its station, on the earth's surface. */
	private String getWalkText(double latitude, double longitude, Station station) {
		// A flat approximation: the longitude difference is scaled by the cosine of the place's
		// latitude, and the result is multiplied by the earth radius 6371000 m. Example: 0.001° of
		// latitude is about 1.745e-5 rad, which gives about 111 m, truncated to an int.
		double dLat = Math.toRadians(station.latitude - latitude);
		double dLng = Math.toRadians(station.longitude - longitude) * Math.cos(Math.toRadians(latitude));
		int metres = (int) (Math.sqrt(dLat * dLat + dLng * dLng) * 6371000);
		return getString(R.string.cm_route_extra_type_walk, metres) + "，" + station.stationName;
	}

	/** The reminder board and buttons: the board while this route's reminder runs. */
	private void refreshNotice() {
		// The board counts as running only when the service's reminder route equals this screen's
		// route by Route.equals; a reminder for another route shows the start button instead.
		boolean running = cmService != null && route != null && cmService.autoNoticeRoute != null && route.equals(cmService.autoNoticeRoute);
		activity_route_notice_board.setVisibility(running ? View.VISIBLE : View.GONE);
		activity_route_notice_finish.setVisibility(running ? View.VISIBLE : View.GONE);
		activity_route_notice.setVisibility(running ? View.GONE : View.VISIBLE);
		if (running) {
			// Whether the arrival is due is read from the service's background colour being
			// cm_notice_red.
			boolean due = cmService.noticeBgColor == getResources().getColor(R.color.cm_notice_red);
			activity_route_notice_board.setBackgroundColor(cmService.noticeBgColor);
			((TextView) findViewById(R.id.layout_cell_notice_txt0)).setText(due ? R.string.cm_auto_notice_txt0_1 : R.string.cm_auto_notice_txt0_0);
			((TextView) findViewById(R.id.layout_cell_notice_txt1)).setText(cmService.endStation.stationName);
			// The arrival time is on the elapsedRealtime clock, so the time left is added to the
			// wall clock to print HH:mm. The time left is clamped at 0 and the minutes round up:
			// 61 s gives (61000+59999)/60000 = 2.
			long left = Math.max(0, cmService.autoNoticeArriveTime - SystemClock.elapsedRealtime());
			((TextView) findViewById(R.id.layout_cell_notice_txt2)).setText(getString(R.string.cm_auto_notice_txt2_0,
					new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + left)), (int) ((left + 59999) / 60000)));
		}
	}

	private void startNotice() {
		// Started as well as bound, so the reminder outlives this screen.
		startService(new Intent(this, CMService.class));
		// cmService is non-null here, since onClick returns before reaching this when it is null.
		cmService.startAutoNotice(route, cmApplication);
		refreshNotice();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.route_title_more_effect:
		case R.id.route_title_less_exchange:
			boolean moreEffect = v.getId() == R.id.route_title_more_effect;
			// Tapping the mode already selected does nothing; a change stores the mode, updates
			// the title and searches again.
			if (moreEffect != cmApplication.djisktraModeMoreEffectOrLessExchange) {
				cmApplication.djisktraModeMoreEffectOrLessExchange = moreEffect;
				refreshMode();
				search();
			}
			break;
		case R.id.activity_route_notice:
			// Nothing can start before the service is connected and a route has been shown.
			if (cmService == null || route == null) {
				break;
			}
			// Any running reminder, even one for this same route, asks for confirmation before it
			// is replaced.
			if (cmService.autoNoticeRoute != null) {
				tcActivityAbstractClass.getAlertDialogBuilder(false, null, true, getString(R.string.cm_notice_replace_warnning))
						.setPositiveButton("替换", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startNotice();
							}
						}).setNegativeButton("取消", null).show();
			} else {
				startNotice();
			}
			break;
		case R.id.activity_route_notice_finish:
			// Reachable only while the button is visible, which refreshNotice allows only while a
			// reminder runs and cmService is set.
			cmService.stopAutoNotice();
			refreshNotice();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first refresh runs promptly, then the runnable reposts itself.
		noticeRefreshHandler.post(noticeRefresh);
	}

	@Override
	protected void onPause() {
		// Stops the periodic refresh while the screen is not visible.
		noticeRefreshHandler.removeCallbacks(noticeRefresh);
		// Leaving empties the route request, before the map resumes, so the map does not open this
		// screen again.
		if (isFinishing()) {
			cmApplication.setRouteEmpty();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbound through the application context, the same context that bound it in onCreate.
		getApplicationContext().unbindService(tcServiceConnection);
		super.onDestroy();
	}
}
