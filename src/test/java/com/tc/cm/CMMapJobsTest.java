/*
 * Drives the metro map screen of the sample city the way a user would, on a city installed fresh
 * for each test. Every test opens the map from the main screen, then taps, drags, clicks and
 * presses back through real activities started by CMHost. The helpers work in a set order: tap
 * turns map points into touches, pick uses the pop-up to set start or end stations, shownRoute
 * waits for a computed route, and back replays the lifecycle of returning to a screen. The tests
 * check outcomes through CMApplication's start and end station fields, view texts, drawables and
 * shadows of system services.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMMultiSearchActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.tilemap.TCTileMapView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The metro map's jobs on the sample city 云川, from the main screen's "查地铁". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CMMapJobsTest {

	/**
	 * Read after install, so it is the metro of the city install made current.
	 */
	private CMData.Metro metro;
	/**
	 * Holds the chosen start and end stations and the route mode that the tests check.
	 */
	private CMApplication app;

	@Before
	public void setUp() throws Exception {
		app = (CMApplication) RuntimeEnvironment.getApplication();
		CMHost.install(2);
		metro = CMData.getInstance().getMetro();
	}

	/**
	 * Created by the first openMap and reused after that, so later openMap calls and back(main,
	 * map) act on the same main screen; JUnit makes a new test instance for each test, so it
	 * starts null each time.
	 */
	private Activity main;

	private Activity openMap() throws Exception {
		if (main == null) {
			main = CMHost.startMain();
		}
		// performClick returns true only if a click listener handled it, so this also checks the
		// button is wired.
		assertTrue(main.findViewById(R.id.main_list_head_goto_metro_area).performClick());
		Activity map = CMHost.follow(main, 500);
		assertTrue(map instanceof CMMainMapActivity);
		return map;
	}

	private static void touch(View view, int action, float x, float y, long downTime) {
		// DOWN and UP share downTime and so form one gesture; metaState is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A tap at a map point, told once the double-tap time has passed. */
	private static void tap(TCTileMapView map, float mapX, float mapY) {
		// map2Screen maps map units to view pixels at the current zoom and centre; the casts
		// truncate fractions.
		Point p = map.map2Screen((int) mapX, (int) mapY);
		long down = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, p.x, p.y, down);
		touch(map, MotionEvent.ACTION_UP, p.x, p.y, down);
		// Without this wait on the looper clock, a following tap would pair with this one as a
		// double tap and zoom instead.
		CMHost.idleFor(400);
	}

	private static String popupName(Activity activity) {
		View name = activity.findViewById(R.id.main_map_popview_station_name);
		// Returns null when the pop-up is absent or hidden, so a closed pop-up can be asserted
		// with assertNull.
		return name != null && name.isShown() ? ((TextView) name).getText().toString() : null;
	}

	private static int resOf(Activity activity, int id) {
		ImageView view = (ImageView) activity.findViewById(id);
		// Returns 0 when the view has no drawable at all.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Back to a screen: the ones above it pause and close (pressing back on any still open), it resumes. */
	private static void back(Activity under, Activity... tops) {
		// CMHost.start keeps no controllers, so pause and resume go through the instrumentation.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		CMHost.idle();
		for (Activity top : tops) {
			// An activity that already finished itself, such as a search that returned a result,
			// is not backed a second time.
			if (!top.isFinishing()) {
				top.onBackPressed();
			}
			instrumentation.callActivityOnPause(top);
		}
		// Starting a screen over it never paused the one underneath, so it is paused first and
		// then resumed; its onResume then runs as on a real return.
		instrumentation.callActivityOnPause(under);
		instrumentation.callActivityOnResume(under);
		CMHost.idle();
	}

	/** Sets a station as start (or end) from its pop-up on the map. */
	private static void pick(Activity activity, CMData.Metro.Station station, boolean start) {
		TCTileMapView map = CMBusinessJobsTest.mapOf(activity.getWindow().getDecorView());
		// Centring first puts the dot on screen, so the tap lands inside the view.
		map.setCenter((int) station.dotX, (int) station.dotY, false);
		tap(map, station.dotX, station.dotY);
		assertTrue(activity.findViewById(start ? R.id.main_map_popview_start : R.id.main_map_popview_end).performClick());
		CMHost.idle();
	}

	private static CMTileMapFragment.Route shownRoute(final Activity route) throws Exception {
		final CMTileMapFragment map = (CMTileMapFragment) ((CMFragmentActivity) route).getSupportFragmentManager().findFragmentById(R.id.route_tilemap_fragment);
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for both a route object and the progress dialog to be gone.
				return map.route != null && !((CMFragmentActivity) route).getCMProgressDialog().isShowing();
			}
		});
		return map.route;
	}

	/** The list laid out tall enough to hold all its rows. */
	private static ListView laidOut(ListView list) {
		// A ListView holds child views only for rows that fit, so a 4000-pixel height makes every
		// row a child, starting from position 0.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		return list;
	}

	/** The right panel's history rows of routes. */
	private static List<View> historyRoutes(Activity activity) {
		ListView list = laidOut((ListView) activity.findViewById(R.id.cm_right_listview));
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Route history rows show an arrow between their stations, while the panel's other
			// rows do not.
			if (CMHost.texts(list.getChildAt(i)).contains("→")) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	@Test
	public void routeFromThePopupsToTheRouteScreenAndBackThenFromTheHistory() throws Exception {
		Activity map = openMap();
		pick(map, metro.stations.get(102), true);
		assertEquals("梨园", CMHost.text(map, R.id.title_search_start));
		// Clearing resets both the application's start station and the field text.
		map.findViewById(R.id.title_search_start_clear).performClick();
		assertNull(app.startStation);
		assertEquals("", CMHost.text(map, R.id.title_search_start));

		pick(map, metro.stations.get(105), true);
		// With both ends set, the map starts the route screen, which follow picks up.
		pick(map, metro.stations.get(302), false);
		assertEquals("人民广场", CMHost.text(map, R.id.title_search_start));
		assertEquals("湖滨", CMHost.text(map, R.id.title_search_end));
		Activity route = CMHost.follow(map, 500);
		assertTrue(route instanceof CMRouteActivity);
		// Kept for later: its identity is compared after the mode switch, and its node count after
		// reopening from history.
		CMTileMapFragment.Route fastest = shownRoute(route);
		List<String> texts = CMHost.texts(route.getWindow().getDecorView());
		// Passing the texts as the message shows the whole screen when a phrase is missing.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("起点：人民广场", "终点：湖滨", "共3站 · 约11分钟", "首班车 06:31", "末班车 23:11",
				"2号线", "南湖 方向", "南门", "换乘约4分钟", "3号线", "湖滨 方向")));

		// The mode switch computes the route again, with the fewest exchanges.
		route.findViewById(R.id.route_title_less_exchange).performClick();
		// The field being false is the fewest-exchange mode.
		assertFalse(app.djisktraModeMoreEffectOrLessExchange);
		assertTrue(route.findViewById(R.id.route_title_less_exchange).isSelected());
		// Checks only that a new Route object was built, not that its stops differ.
		assertNotSame(fastest, shownRoute(route));

		back(map, route);
		assertNull(app.startStation);
		assertNull(app.endStation);
		assertEquals("", CMHost.text(map, R.id.title_search_end));
		// Coming back clears the search, so the map must not open the route screen again.
		assertNull(shadowOf(map).getNextStartedActivity());

		map.findViewById(R.id.tc_action_bar_right_btn).performClick();
		CMHost.idle();
		List<View> rows = historyRoutes(map);
		// Both computations left a single history entry, and it shows the mode last chosen.
		assertEquals(1, rows.size());
		assertTrue(CMHost.texts(rows.get(0)).containsAll(Arrays.asList("少换乘", "人民广场", "湖滨")));
		ListView list = (ListView) map.findViewById(R.id.cm_right_listview);
		// The child index equals the adapter position only because laidOut made all rows children
		// from position 0.
		list.performItemClick(rows.get(0), list.indexOfChild(rows.get(0)), 0);
		route = CMHost.follow(map, 500);
		assertTrue(route instanceof CMRouteActivity);
		assertEquals(fastest.routeNodes.size(), shownRoute(route).routeNodes.size());
		back(map, route);
		// Reopening a route from the history does not add a second entry.
		assertEquals(1, historyRoutes(map).size());
	}

	@Test
	public void mapShowsTilesZoomsPansAndOpensStationPopups() throws Exception {
		final Activity activity = openMap();
		final TCTileMapView map = CMBusinessJobsTest.mapOf(activity.getWindow().getDecorView());
		ImageView zoomIn = (ImageView) activity.findViewById(R.id.mainmap_zoom_in);
		ImageView zoomOut = (ImageView) activity.findViewById(R.id.mainmap_zoom_out);

		// The overview: the whole map at the top level, its tiles drawn over the background (#EFEFEF).
		assertEquals(map.getMaxZoomLevel(), map.getCurrentZoomLevel());
		// Alpha 150 marks a dimmed button; at the widest level zoom-out is dimmed and zoom-in is
		// not.
		assertEquals(150, zoomOut.getImageAlpha());
		assertEquals(255, zoomIn.getImageAlpha());
		final Point middle = map.map2Screen(metro.mapWidth / 2, metro.mapHeight / 2);
		final Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				map.draw(new Canvas(drawn));
				// Tiles arrive asynchronously, so the map is redrawn until the middle pixel
				// differs from the background.
				return drawn.getPixel(middle.x, middle.y) != 0xFFEFEFEF;
			}
		});

		for (int i = 0; i < map.getChildCount(); i++) {
			assertFalse("no locate marker before a locate", map.getChildAt(i) instanceof ImageView && map.getChildAt(i).isShown());
		}

		// The zoom buttons step a level each and are dimmed at their limits.
		zoomIn.performClick();
		// Zooming in lowers the level: the maximum is the whole map and 0 is the closest.
		assertEquals(map.getMaxZoomLevel() - 1, map.getCurrentZoomLevel());
		assertEquals(255, zoomOut.getImageAlpha());
		while (map.getCurrentZoomLevel() > 0) {
			zoomIn.performClick();
		}
		// At level 0 zoom-in is dimmed, and one step out enables it again.
		assertEquals(150, zoomIn.getImageAlpha());
		zoomOut.performClick();
		assertEquals(255, zoomIn.getImageAlpha());

		// A double tap zooms in.
		int level = map.getCurrentZoomLevel();
		long down = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, 300, 300, down);
		touch(map, MotionEvent.ACTION_UP, 300, 300, down);
		// 100 ms apart, so the second tap falls within the double-tap window; the 400 ms that
		// follows lets the gesture finish.
		CMHost.idleFor(100);
		down = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, 300, 300, down);
		touch(map, MotionEvent.ACTION_UP, 300, 300, down);
		CMHost.idleFor(400);
		assertEquals(level - 1, map.getCurrentZoomLevel());

		// A drag pans: the map point under the finger follows it.
		zoomOut.performClick();
		Point before = map.screen2Map(200, 300);
		down = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, 200, 300, down);
		// Ten moves of 10 and 5 pixels, 16 ms apart, end at (300, 350), the same point the finger
		// lifts at.
		for (int i = 1; i <= 10; i++) {
			CMHost.idleFor(16);
			touch(map, MotionEvent.ACTION_MOVE, 200 + 10 * i, 300 + 5 * i, down);
		}
		touch(map, MotionEvent.ACTION_UP, 300, 350, down);
		CMHost.idleFor(400);
		Point after = map.screen2Map(300, 350);
		// The tolerance is 2 << level map units: level 2 allows 8, and level 4 allows 32.
		assertTrue(Math.abs(after.x - before.x) <= 2 << map.getCurrentZoomLevel() && Math.abs(after.y - before.y) <= 2 << map.getCurrentZoomLevel());

		// A tap on a station's dot opens its pop-up: the transfer icon and the toilet mark here.
		CMData.Metro.Station square = metro.stations.get(105);
		map.setCenter((int) square.dotX, (int) square.dotY, false);
		tap(map, square.dotX, square.dotY);
		assertEquals("人民广场", popupName(activity));
		assertEquals(R.drawable.cm_popview_transfer, resOf(activity, R.id.main_map_popview_line_icon));
		assertEquals(R.drawable.cm_toilet, resOf(activity, R.id.main_map_popview_station_type));

		// A tap on a station's label: the line's colour, no toilet mark.
		CMData.Metro.Station pear = metro.stations.get(102);
		// The middle of the label's button rectangle, so the hit comes from the label rather than
		// the dot.
		tap(map, pear.btnOriginX + pear.btnWidth / 2, pear.btnOriginY + pear.btnHeight / 2);
		assertEquals("梨园", popupName(activity));
		ImageView icon = (ImageView) activity.findViewById(R.id.main_map_popview_line_icon);
		// The line icon is a GradientDrawable tinted with the colour of lines.get(1), not a
		// resource.
		assertEquals(metro.lines.get(1).color, ((GradientDrawable) icon.getDrawable()).getColor().getDefaultColor());
		assertEquals(0, resOf(activity, R.id.main_map_popview_station_type));

		// A tap away from the stations closes it.
		tap(map, pear.dotX, pear.dotY - 150);
		assertNull(popupName(activity));
	}

	@Test
	public void linesToAStationAndItsTimesThenSetAsStart() throws Exception {
		Activity map = openMap();
		map.findViewById(R.id.mainmap_stations).performClick();
		Activity lines = CMHost.follow(map, 500);
		assertTrue(lines instanceof CMLinesActivity);
		ExpandableListView list = (ExpandableListView) lines.findViewById(R.id.tc_simple_listview);
		// Group 2 is the loop line, and the expected list ends its station rows before the airport
		// line.
		list.expandGroup(2);
		CMHost.idle();
		List<String> texts = CMHost.texts(laidOut(list));
		assertEquals(Arrays.asList("1号线", "西山 — 青石 · 8站", "展开", "2号线", "北郊 — 南湖 · 7站", "展开", "3号线", "环线 · 8站", "收起", "北门", "文昌", "东门",
				"湖滨", "南门", "柳岸", "西门", "翠屏", "机场线", "火车站 — 机场T2 · 4站", "展开"), texts);

		// The loop's third station, 东门: both lines, each way with its first and last train.
		list.performItemClick(null, 5, list.getItemIdAtPosition(5));
		Activity station = CMHost.follow(lines, 500);
		assertTrue(station instanceof CMStationActivity);
		assertEquals("东门", CMHost.text(station, R.id.station_name));
		texts = CMHost.texts(station.getWindow().getDecorView());
		// Each line through the station shows one row for each direction, with first and last
		// train times.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1号线", "3号线", "站内无卫生间", "1号线　开往 青石\n首车 06:18　末车 00:03",
				"1号线　开往 西山\n首车 06:17　末车 23:47", "3号线　开往 外环\n首车 06:06　末车 23:26", "3号线　开往 内环\n首车 06:23　末车 23:43")));

		station.findViewById(R.id.station_start).performClick();
		// Both screens above the map are backed out, station first; lines had already finished
		// itself after the pick.
		back(map, station, lines);
		assertTrue(lines.isFinishing());
		assertSame(metro.stations.get(106), app.startStation);
		assertEquals("东门", CMHost.text(map, R.id.title_search_start));
	}

	@Test
	public void stationSearchOpensThePickedStationsPopup() throws Exception {
		Activity map = openMap();
		map.findViewById(R.id.mainmap_search).performClick();
		Activity search = CMHost.follow(map, 500);
		assertTrue(search instanceof CMMultiSearchActivity);
		((EditText) search.findViewById(R.id.title_multisearch_et)).setText("门");
		ListView list = laidOut((ListView) search.findViewById(R.id.multi_search_listview));
		// Typing filters the stations to the four with that character, in the order asserted.
		assertEquals(Arrays.asList("西门", "东门", "北门", "南门"), CMHost.texts(list));
		// Position 3 is 南门, and picking it finishes the search with a result.
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertTrue(search.isFinishing());

		// Results are not delivered automatically; this hands search's result code and intent to
		// the map for the request it started.
		shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		back(map, search);
		assertEquals("南门", popupName(map));
	}

	/** The system's geocoder: every position lies in 上海市. */
	@Implements(Geocoder.class)
	public static class ShanghaiGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder present lets the app's locate path consult it.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setLocality("上海市");
			return Arrays.asList(address);
		}
	}

	/**
	 * A boxed latitude lets null stand for having no location fix at all.
	 */
	private static void locateAt(Activity map, Double latitude, double longitude) {
		Location location = null;
		if (latitude != null) {
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		}
		// A null location clears the last known fix for GPS.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		map.findViewById(R.id.mainmap_locate).performClick();
		CMHost.idle();
	}

	@Test
	@Config(shadows = ShanghaiGeocoder.class)
	public void locateOpensTheNearestStationOrTellsWhereOneIs() throws Exception {
		// Granted before the map opens, so locating is not blocked by a permission check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity map = openMap();
		CMData.Metro.Station east = metro.stations.get(106);
		// A fix slightly off station 106 should open that station's pop-up.
		locateAt(map, east.latitude + 0.001, east.longitude - 0.002);
		assertEquals("东门", popupName(map));

		// This position gives no station pop-up; the alert's message fills both slots of the
		// warning string with the geocoder's locality.
		locateAt(map, 31.23, 121.47);
		assertEquals(map.getString(R.string.cm_location_wrong_warnning, "上海市", "上海市"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With no fix, only a toast appears.
		locateAt(map, null, 0);
		assertEquals("定位失败，请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void arrivalReminderMarksTheMapsThenNotifiesOnArrival() throws Exception {
		Activity map = openMap();
		pick(map, metro.stations.get(105), true);
		pick(map, metro.stations.get(302), false);
		Activity route = CMHost.follow(map, 500);
		shownRoute(route);
		route.findViewById(R.id.activity_route_notice).performClick();
		CMHost.idle();
		assertTrue(route.findViewById(R.id.activity_route_notice_board).isShown());
		// The route screen's board reports the reminder as running.
		assertEquals("到站提醒进行中", CMHost.text(route, R.id.layout_cell_notice_txt0));

		// The map's notice button and the main page's mark pulse, green while the ride lasts.
		back(map, route);
		ImageView notice = (ImageView) map.findViewById(R.id.mainmap_notice);
		assertTrue(notice.isShown());
		assertEquals(R.drawable.cm_mainmap_notice_green, resOf(map, R.id.mainmap_notice));
		back(main, map);
		View mark = main.findViewById(R.id.main_list_head_goto_metro_subscript);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// A non-null animation is the pulse on the main page's mark.
		assertTrue(mark.getAnimation() != null);

		// Two minutes before the 11-minute ride ends it turns red; the button brings the route back.
		CMHost.idleFor(9 * 60000 + 1000);
		// openMap reuses the same main screen, so the map is a new instance.
		map = openMap();
		assertEquals(R.drawable.cm_mainmap_notice_red, resOf(map, R.id.mainmap_notice));
		map.findViewById(R.id.mainmap_notice).performClick();
		// The notice button restores the reminded route's end station before opening the route
		// screen.
		assertSame(metro.stations.get(302), app.endStation);
		route = CMHost.follow(map, 500);
		assertEquals(11, shownRoute(route).during);
		assertEquals("即将到站，请准备下车", CMHost.text(route, R.id.layout_cell_notice_txt0));

		// On arrival the service notifies, with sound (the setting is on by default), and the marks go.
		CMHost.idleFor(2 * 60000);
		Notification arrived = null;
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Keeps the last matching notification; if none matches, arrived stays null and the
			// check below throws NullPointerException.
			arrived = "已到达湖滨，请下车".equals(n.extras.getString(Notification.EXTRA_TEXT)) ? n : arrived;
		}
		assertTrue((arrived.defaults & Notification.DEFAULT_SOUND) != 0);
		back(map, route);
		assertFalse(map.findViewById(R.id.mainmap_notice).isShown());
		back(main, map);
		// The mark is made INVISIBLE rather than GONE once the reminder ends.
		assertEquals(View.INVISIBLE, mark.getVisibility());
	}
}
