package com.tc.cm;

import static com.tc.cm.CMWebBridgeJobsTest.go;
import static com.tc.cm.CMWebBridgeJobsTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.fragment.CMMainFragment.BusinessData;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.tilemap.TCTileMapItemizedOverlay;
import com.tc.tilemap.TCTileMapOverlayItem;
import com.tc.tilemap.TCTileMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The hotel and food maps, the gallery, POI lists and details, the route to a POI; the POI pages' client gets the URLs and bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class CMBusinessJobsTest {

	/**
	 * Prefix of every POI list URL for city 2. The tests append the category, then a stationId,
	 * keyword or poiIdList parameter, as in LIST + "food&stationId=104".
	 */
	static final String LIST = "https://service.metroapp.example/apps/metro/poisv3/poiList.html?cityId=2&category=";
	/** What hotel.html hands getPoi for 云川广场大酒店 at 人民广场 (105). */
	static final String POI = "{\"stationId\":105,\"category\":\"hotel\",\"poiId\":7102,\"name\":\"云川广场大酒店\",\"latitude\":25.0556,"
			+ "\"longitude\":102.6608,\"images\":\"[\\\"https://service.metroapp.example/images/hotel-a.png\\\"]\",\"hotelId\":\"7102\",\"hotelType\":\"1\"}";

	/**
	 * Static so the static helpers can share it; install() sets it before every test.
	 */
	static CMApplication app;
	static CMData.Metro metro;

	@Before
	public void installYunchuan() throws Exception {
		install();
	}

	@Test
	public void hotelMapLocatesTapsBubblesAndOpensTheGallery() throws Exception {
		// The last known location is close to 人民广场 (105), so once the gallery loads it shows that
		// station's four hotels and its bubble is the highlighted one.
		locate(25.055, 102.66);
		Activity map = openMap(R.id.main_list_head_goto_4container_hotel);
		View gallery = map.findViewById(R.id.mainmap_bottom_gallery);
		waitText(gallery, "查看全部4家");
		assertEquals(105, highlighted(map));
		assertTrue(CMHost.texts(gallery).containsAll(Arrays.asList("人民广场站", "人民广场国际酒店", "1/4")));
		TCTileMapView tm = mapOf(map.getWindow().getDecorView());
		// A tap on 106's bubble moves both the gallery and the highlight to that station, which
		// has one hotel.
		tap(tm, 106);
		waitText(gallery, "查看全部1家");
		assertEquals(106, highlighted(map));
		map.findViewById(R.id.cm_bottom_gallery_poi_count_text).performClick();
		Intent list = next(map);
		assertTrue(list.getBooleanExtra(CMWebAppActivity.KEY_IS_POI_LIST, false));
		assertEquals(106, list.getIntExtra(CMWebAppActivity.KEY_STAIION_ID, 0));
		((ViewGroup) ((ViewGroup) map.findViewById(R.id.tc_horizontal_scroll_view)).getChildAt(0)).getChildAt(0).performClick();
		assertEquals("7101", next(map).getStringExtra(CMWebAppActivity.KEY_POI_DETAIL_ID));
		map.findViewById(R.id.tc_bottom_gallery_close_btn).performClick();
		assertEquals(View.GONE, gallery.getVisibility());
		assertEquals(0, highlighted(map));
		tap(tm, 103);
		waitText(gallery, "查看全部2家");
		// Map point (700, 400) is expected to lie off every bubble, so this touch closes the
		// gallery and clears the highlight, just as the close button does.
		touch(tm, tm.map2Screen(700, 400));
		assertEquals(View.GONE, gallery.getVisibility());
		assertEquals(0, highlighted(map));
	}

	@Test
	public void outsideTheCityTheHotelMapPicksTheBubbleNearestTheCentreAndALocateTapSaysSo() throws Exception {
		// A location far outside the city's area still ends with a highlight, the bubble nearest
		// the screen's centre (105).
		locate(31.23, 121.47);
		Activity map = openMap(R.id.main_list_head_goto_4container_hotel);
		View gallery = map.findViewById(R.id.mainmap_bottom_gallery);
		waitText(gallery, "查看全部4家");
		assertEquals(105, highlighted(map));
		// Every bubble is measured, the first one too.
		CMData.Metro.Station first = metro.stations.get(info(bubbles(map).getTCTileMapOverlayItem(0)).stationId);
		// Centring the map on the first bubble's station makes that bubble the nearest to the
		// centre, so showLocate must pick it.
		mapOf(map.getWindow().getDecorView()).setCenter((int) first.dotX, (int) first.dotY, false);
		((CMTileMapFragment) tile(((FragmentActivity) map).getSupportFragmentManager())).showLocate(0);
		assertEquals(first.stationId, highlighted(map));
		// Reset so that the toast read below can only come from the locate click.
		ShadowToast.reset();
		map.findViewById(R.id.mainmap_locate).performClick();
		CMHost.idle();
		// With the location outside the city, the locate button reports failure instead of moving
		// the map.
		assertEquals("定位失败，请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void foodMapShowsCountsAndPopUpsAndATapOpensTheList() throws Exception {
		Activity map = openMap(R.id.main_list_head_goto_4container_food);
		TCTileMapView tm = mapOf(map.getWindow().getDecorView());
		// At level 1 the food pins show a count and a tap opens the list; at level 0 the pop-ups
		// show a deal or a restaurant name.
		tm.zoomTo(1);
		// drawn() prepares the item for the current level before it reads the text, so this count
		// matches level 1.
		assertEquals("1家", drawn(item(map, 103), "layout_main_map_pin_food_txt"));
		tap(tm, 103);
		// At this level a tap on a food pin goes straight to the station's POI list, with no
		// gallery step.
		Intent list = next(map);
		assertEquals("food", list.getStringExtra(CMWebAppActivity.KEY_POI_CATEGORY));
		assertEquals(103, list.getIntExtra(CMWebAppActivity.KEY_STAIION_ID, 0));
		tm.zoomTo(0);
		assertEquals("双人套餐", drawn(item(map, 105), "layout_main_map_pop_tuan_content"));
		assertEquals("湖滨鱼庄", drawn(item(map, 302), "layout_main_map_pop_food_txt0"));
	}

	@Test
	public void searchOpensTheListAndTheListSearchesAgain() throws Exception {
		Activity map = openMap(R.id.main_list_head_goto_4container_food);
		((View) map.findViewById(R.id.title_multisearch_tv).getParent()).performClick();
		Activity search = CMHost.start(next(map));
		((EditText) search.findViewById(R.id.title_multisearch_et)).setText("门");
		((ListView) search.findViewById(R.id.multi_search_listview)).performItemClick(null, 1, 1);
		Activity list = CMHost.start(next(search));
		assertEquals(LIST + "food&stationId=104", url(list));
		assertTrue(texts(list).contains("西门"));
		((View) list.findViewById(R.id.title_multisearch_tv).getParent()).performClick();
		Intent again = next(list);
		Activity search2 = CMHost.start(again);
		EditText field = (EditText) search2.findViewById(R.id.title_multisearch_et);
		field.setText("米线");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search activity's result reaches the list only when handed over by hand, and the
		// list then reloads with the keyword.
		shadowOf(list).receiveResult(again, shadowOf(search2).getResultCode(), shadowOf(search2).getResultIntent());
		assertEquals(LIST + "food&keyword=" + URLEncoder.encode("米线", "UTF-8"), url(list));
		assertTrue(texts(list).contains("米线"));
	}

	@Test
	public void poiListOpensTheDetailWhosePageDrivesTheApp() throws Exception {
		// A hotel list for 人民广场 (105), opened straight from an intent, without the main screen.
		Activity list = CMHost.start(list(105));
		assertEquals(LIST + "hotel&stationId=105", url(list));
		Activity detail = openDetail(list);
		View fav = detail.findViewById(R.id.tc_action_bar_right_btn);
		// openDetail saw this button disabled, so it becomes enabled only once getPoi has
		// delivered the POI.
		assertTrue(fav.isEnabled());
		// The button toggles the favourite: the first click adds it to the main screen's list, and
		// the second removes it.
		fav.performClick();
		assertEquals("成功收藏", ShadowToast.getTextOfLatestToast());
		assertTrue(favourites().contains("云川广场大酒店"));
		fav.performClick();
		assertFalse(favourites().contains("云川广场大酒店"));
		go(detail, "app://setTopBarText/" + URLEncoder.encode("云川广场大酒店", "UTF-8"));
		assertTrue(texts(detail).contains("云川广场大酒店"));
		// The payload is URL-encoded JSON; its lat becomes the started map's KEY_LATITUDE extra.
		go(detail, "app://showPoiInMap/" + URLEncoder.encode("{\"lat\":25.0556}", "UTF-8"));
		assertEquals(25.0556, next(detail).getDoubleExtra("KEY_LATITUDE", 0), 1e-9);
		// The slide show's images come from the images field of the POI handed to getPoi, hence
		// hotel-a.png.
		go(detail, "app://showHotelSlide/");
		assertTrue(next(detail).getStringExtra("poiImages").contains("hotel-a.png"));
		go(detail, "app://callNumber/087164001234");
		// callNumber first asks for confirmation; the tel: intent is started only after the
		// positive button.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您要呼叫087164001234吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CMHost.idle();
		assertEquals("tel:087164001234", next(detail).getDataString());

		// The path gives the city, the category and comma-separated POI ids, which a new list page
		// receives as poiIdList.
		go(list, "app://poiListById/2/hotel/7101,7104");
		assertEquals(LIST + "hotel&poiIdList=7101,7104", url(CMHost.start(next(list))));
		// getStationPois hands the list's POIs to the app; getCurrentCategory then opens the
		// business map with them, where a lowestPrice of 268 is shown as "¥268起".
		bridge(list, "getStationPois", URLEncoder.encode("[{\"poiId\":7102,\"name\":\"云川广场大酒店\",\"category\":\"hotel\","
				+ "\"latitude\":25.0556,\"longitude\":102.6608,\"lowestPrice\":268}]", "UTF-8"));
		go(list, "app://getCurrentCategory/hotel");
		Intent open = next(list);
		Activity bmap = CMHost.start(open);
		assertTrue(texts(bmap).contains("¥268起"));
		bmap.findViewById(R.id.business_bmap_category_food).performClick();
		// Choosing food on that map returns a result, and the list reloads through getData for
		// city 2, station 105 and category food.
		shadowOf(list).receiveResult(open, shadowOf(bmap).getResultCode(), shadowOf(bmap).getResultIntent());
		assertEquals("javascript:rendered = false;getData(2,105,'food',0,0)", url(list));
		// A cancelled result from the map finishes the list as well.
		shadowOf(list).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void routeToAPoiDependsOnWhereTheUserIs() throws Exception {
		Activity detail = openDetail(CMHost.start(list(105)));
		// The payload carries only the station id; the destination POI is the one the detail page
		// got from getPoi.
		String route = "app://setStartStation/" + URLEncoder.encode("{\"stationId\":105}", "UTF-8");
		go(detail, route);
		// With no known location, the started screen shows the POI with its station name, and no
		// start station is set.
		assertTrue(texts(CMHost.start(next(detail))).contains("云川广场大酒店（人民广场）"));
		assertNull(app.startStation);
		// A location close to the hotel gives an intent carrying the POI as its end point,
		// KEY_END_LATITUDE 25.0556.
		locate(25.0552, 102.6601);
		go(detail, route);
		assertEquals(25.0556, next(detail).getDoubleExtra("KEY_END_LATITUDE", 0), 1e-9);
		// Near 东门 instead, the route goes through station selection, with 东门 as the start and POI
		// 7102 as the end.
		locate(25.055, 102.677);
		go(detail, route);
		assertTrue(next(detail).getComponent().getClassName().endsWith("CMSelectStationActivity"));
		assertEquals("东门", app.startStation.stationName);
		assertEquals(7102, app.endPoiId);
	}

	// ---------------------------------------------------------------- the host's and the page's part

	/** Boots the host and downloads 云川 through the download service. */
	static void install() throws Exception {
		// CMHost.install(2) leaves 云川 installed and loaded, so CMData's Metro read below is that
		// city.
		CMHost.install(2);
		app = (CMApplication) RuntimeEnvironment.getApplication();
		// Location permission is granted up front, so the location set by locate() can be read.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		metro = CMData.getInstance().getMetro();
	}

	static void locate(double latitude, double longitude) {
		// This only sets the GPS provider's last known location on the shadow LocationManager; the
		// code that reads it decides what to do with it.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** From the main screen's hotel or food icon to the business map, its promotions loaded. */
	static Activity openMap(int icon) throws Exception {
		Activity main = CMHost.startMain();
		// The main screen must hold the hotel data before its icon is clicked, or the map would
		// open with no bubbles.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !app.businessDatas[0].isEmpty();
			}
		});
		assertTrue(main.findViewById(icon).performClick());
		// CMHost.follow catches the map activity that the click started, and idleFor lets its
		// layout and first loads run.
		Activity map = CMHost.follow(main, 300);
		CMHost.idleFor(600);
		// This toast marks the end of the promotion update, so every caller gets the bubbles with
		// their promotions.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "团购详情已更新".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		return map;
	}

	static Intent list(int stationId) {
		// A hotel POI list intent for the given station, which the tests start with CMHost.start.
		return new Intent(app, CMWebAppActivity.class).putExtra(CMWebAppActivity.KEY_IS_POI_LIST, true)
				.putExtra(CMWebAppActivity.KEY_POI_CATEGORY, "hotel").putExtra(CMWebAppActivity.KEY_STAIION_ID, stationId);
	}

	/** The list's poiDetail link, the detail page loading, and its getPoi and pageRendered calls. */
	static Activity openDetail(Activity list) throws Exception {
		assertTrue(go(list, "app://poiDetail/7102/hotel"));
		Intent intent = next(list);
		Activity detail = CMHost.start(intent);
		WebViewClient client = shadowOf(web(detail)).getWebViewClient();
		// The shadow WebView loads nothing, so the client's callbacks are called by hand, in the
		// order a real load would call them.
		client.onPageStarted(web(detail), intent.getStringExtra("WEBVIEW_URL"), null);
		client.onLoadResource(web(detail), intent.getStringExtra("WEBVIEW_URL"));
		client.onPageFinished(web(detail), intent.getStringExtra("WEBVIEW_URL"));
		// Once the page has finished, the client asks it for the POI by id.
		assertEquals("javascript:showPoi('7102')", url(detail));
		// The favourite button stays disabled until getPoi supplies the POI.
		assertFalse(detail.findViewById(R.id.tc_action_bar_right_btn).isEnabled());
		bridge(detail, "getPoi", POI);
		bridge(detail, "pageRendered", null);
		return detail;
	}

	/** The favourites in the main screen's right panel. */
	static List<String> favourites() throws Exception {
		// Opens the right panel on a fresh main screen, switches to favourites, then runs a layout
		// pass so the list view has rows whose texts can be read.
		Activity main = CMHost.startMain();
		main.findViewById(R.id.tc_action_bar_right_btn).performClick();
		CMHost.idle();
		main.findViewById(R.id.cm_right_favorite).performClick();
		View root = main.getWindow().getDecorView();
		CMHost.layout(root);
		return CMHost.texts(main.findViewById(R.id.cm_right_listview));
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static List<String> texts(Activity activity) {
		return CMHost.texts(activity.getWindow().getDecorView());
	}

	static String url(Activity activity) {
		// Idle first, so a loadUrl the app posted has run before the last URL is read.
		CMHost.idle();
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	/** The page calls the app's Javascript bridge method, with the argument (null: with none). */
	static void bridge(Activity activity, String method, String arg) throws Exception {
		Object js = shadowOf(web(activity)).getJavascriptInterface("androidJavascriptBridge");
		// The method is looked up by name, taking one String or none, so arg null means the
		// no-argument form.
		Method m = arg == null ? js.getClass().getMethod(method) : js.getClass().getMethod(method, String.class);
		// Reflection on a public method of a class that is not public fails without setAccessible.
		m.setAccessible(true);
		m.invoke(js, arg == null ? new Object[0] : new Object[] { arg });
		// Idle afterwards, so that UI work the bridge posted has run before the caller asserts.
		CMHost.idle();
	}

	static void waitText(final View view, final String text) throws Exception {
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CMHost.texts(view).contains(text);
			}
		});
	}

	static TCTileMapView mapOf(View view) {
		// Depth-first search; the loop never descends into a TCTileMapView, and a view that is not
		// a group ends at the return below.
		for (int i = 0; view instanceof ViewGroup && !(view instanceof TCTileMapView) && i < ((ViewGroup) view).getChildCount(); i++) {
			TCTileMapView map = mapOf(((ViewGroup) view).getChildAt(i));
			if (map != null) {
				return map;
			}
		}
		return view instanceof TCTileMapView ? (TCTileMapView) view : null;
	}

	/** A tap just above the station's dot, where its bubble or pin is. */
	static void tap(TCTileMapView map, int stationId) {
		// The 20-unit offset is in map units, applied before map2Screen, so it scales with the
		// zoom level.
		Point p = map.map2Screen((int) metro.stations.get(stationId).dotX, (int) metro.stations.get(stationId).dotY - 20);
		touch(map, p);
	}

	static void touch(View view, Point p) {
		// A down and an up at the same point 50 ms apart form a tap, and idleFor(400) lets the
		// tap's handling finish before the test asserts.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		CMHost.idleFor(400);
	}

	// ---------------------------------------------------------------- the map's bubbles (private to the map)

	static Object tile(FragmentManager fm) {
		// Searches depth-first through every fragment's child fragment manager, because the tile
		// map fragment can be nested; it returns null if none is found.
		for (Fragment f : fm.getFragments()) {
			Object found = f instanceof CMTileMapFragment ? f : tile(f.getChildFragmentManager());
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static BusinessData info(Object item) throws Exception {
		return (BusinessData) field(item, "businessInfo");
	}

	static int highlighted(Activity map) throws Exception {
		// The field name is spelled as the fragment spells it; 0 means that nothing is
		// highlighted.
		Object item = field(tile(((FragmentActivity) map).getSupportFragmentManager()), "hightlightItem");
		return item == null ? 0 : info(item).stationId;
	}

	static TCTileMapItemizedOverlay<?> bubbles(Activity map) throws Exception {
		return (TCTileMapItemizedOverlay<?>) field(tile(((FragmentActivity) map).getSupportFragmentManager()), "mapBusinessItemizedOverlay");
	}

	static TCTileMapOverlayItem item(Activity map, int stationId) throws Exception {
		// Linear search by station id; returns null when the overlay has no bubble for the
		// station.
		TCTileMapItemizedOverlay<?> overlay = bubbles(map);
		for (int i = 0; i < overlay.size(); i++) {
			if (info(overlay.getTCTileMapOverlayItem(i)).stationId == stationId) {
				return overlay.getTCTileMapOverlayItem(i);
			}
		}
		return null;
	}

	/** A text of the bubble as drawn at the current level. */
	static String drawn(TCTileMapOverlayItem item, String view) throws Exception {
		// The result is discarded: the call makes the item set up its views for the current level,
		// so the TextView field holds the text for that level.
		item.getWidth();
		return ((TextView) field(item, view)).getText().toString();
	}

	static Object field(Object o, String name) throws Exception {
		// Walks up from the object's own class, so fields declared in superclasses are found too;
		// the loop has no end test and leaves only by return or throw.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// Rethrows once there is no superclass left to search, so a misspelled name fails
				// the test.
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
