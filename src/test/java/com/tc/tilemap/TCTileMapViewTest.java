/*
 * Tests TCTileMapView's zoom levels, its mapping between map and screen coordinates, and its
 * handling of taps, on a map of 4096 x 2048 units. A listener records loaded, zoom, click and
 * double-click events as strings in events, which each test compares with the expected list.
 * layout measures the view to an exact size and idles the main looper; tap sends a down/up pair
 * and idles 500 ms so that delayed callbacks arrive before the assertions.
 */
package com.tc.tilemap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCTileMapViewTest {

	private TCTileMapView map;
	private ArrayList<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		map = new TCTileMapView(RuntimeEnvironment.getApplication());
		map.setTCTileMapViewListener(new TCTileMapView.TCTileMapViewListener() {
			@Override
			public void onMapMove() {
			}

			@Override
			public void onClick(int x, int y) {
				events.add("click " + x + "," + y);
			}

			@Override
			public void onDoubleClick(int x, int y) {
				events.add("doubleClick " + x + "," + y);
			}

			@Override
			public void onZoom() {
				events.add("zoom " + map.getCurrentZoomLevel());
			}

			@Override
			public void onSingleTouchDown(int x, int y) {
			}

			@Override
			public void onMapLoaded() {
				events.add("loaded");
			}
		});
		map.init(4096, 2048, "t", "/nonexistent/", false, false, Color.LTGRAY);
	}

	private void layout(int width, int height) {
		map.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, width, height);
		idle(0);
	}

	private void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void tap(int x, int y) {
		long time = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down event at the same point, so the pair makes a
		// short tap.
		map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
	}

	@Test
	public void onMapLoadedComesOncePerInitAfterLayout() {
		idle(0);
		// Nothing is reported before the first layout, because the view needs a size to choose its
		// start level.
		assertEquals(0, events.size());
		layout(480, 800);
		assertEquals("[loaded]", events.toString());
		// the whole 4096 x 2048 map fits 480 px at 2^-4: the map starts there, centred
		assertEquals(4, map.getMaxZoomLevel());
		// Level 3 would need 4096 / 8 = 512 px, more than 480, so 4 is the first level that fits;
		// map centre (2048, 1024) lands at screen centre (240, 400).
		assertEquals(4, map.getCurrentZoomLevel());
		assertEquals(new Point(240, 400), map.map2Screen(2048, 1024));
		layout(480, 700);
		// Laying the view out again at a new height does not repeat the loaded event.
		assertEquals(1, events.size());

		map.init(1024, 1024, "t", "/nonexistent/", false, false, Color.LTGRAY);
		assertEquals(1, events.size());
		idle(0);
		// After init, loaded comes only once the looper idles. A 1024-unit map fits at 1024 / 4 =
		// 256 px but not at 512, so the maximum level becomes 2.
		assertEquals("[loaded, loaded]", events.toString());
		assertEquals(2, map.getMaxZoomLevel());
	}

	@Test
	public void screenAndMapCoordinatesScaleByLevel() {
		layout(480, 800);
		map.zoomTo(0);
		// At level 0 one map unit is one pixel: x 2148 is 100 right of centre 2048, so the screen
		// x is 240 + 100 = 340, and screen2Map inverts it.
		assertEquals(new Point(340, 400), map.map2Screen(2148, 1024));
		assertEquals(new Point(2148, 1024), map.screen2Map(340, 400));
		map.zoomTo(2);
		// At level 2 that offset shrinks to 100 / 4 = 25 px, giving 265; mapDistance2Screen(400)
		// is likewise 400 / 4 = 100.
		assertEquals(new Point(265, 400), map.map2Screen(2148, 1024));
		assertEquals(new Point(2148, 1024), map.screen2Map(265, 400));
		assertEquals(100, map.mapDistance2Screen(400));
		assertEquals("[loaded, zoom 0, zoom 2]", events.toString());
	}

	@Test
	public void setSpanPicksTheMostZoomedInLevelThatFits() {
		layout(480, 800);
		// 1000 map units need 2^-2 to fit 400 px (480 less a 40 px margin each side)
		map.setSpan(1000, 500, 2000, 600);
		// At level 1 the span would be 1000 / 2 = 500 px, more than 400, so level 2 is chosen, and
		// the span's centre (1500, 550) moves to the screen centre.
		assertEquals(2, map.getCurrentZoomLevel());
		assertEquals(new Point(240, 400), map.map2Screen(1500, 550));
		map.setSpan(300, 300, 300, 300);
		// A span of zero size fits at any level, so the most zoomed-in level, 0, is chosen.
		assertEquals(0, map.getCurrentZoomLevel());
		map.setSpan(0, 0, 4096, 2048);
		// 4096 / 8 = 512 px is more than 400, while 4096 / 16 = 256 fits, so the whole map gets
		// level 4.
		assertEquals(4, map.getCurrentZoomLevel());
		assertEquals("[loaded, zoom 2, zoom 0, zoom 4]", events.toString());
	}

	@Test
	public void aTapOnAnItemGoesToTheItemAndElsewhereToOnClick() {
		final ArrayList<Integer> taps = new ArrayList<Integer>();
		TCTileMapItemizedOverlay<TCTileMapOverlayItem> overlay = new TCTileMapItemizedOverlay<TCTileMapOverlayItem>(null) {
			@Override
			protected void onItemTap(int index) {
				taps.add(index);
			}
		};
		final Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		TCTileMapOverlayItem item = new TCTileMapOverlayItem(new Point(2048, 1024)) {
			@Override
			protected Bitmap getDrawer() {
				return bitmap;
			}

			@Override
			protected void initOffset() {
			}
		};
		overlay.addTCTileMapOverlayItem(item);
		map.addTCTileMapOverlay(overlay);
		layout(480, 800);
		map.zoomTo(0);
		events.clear();

		// At level 0 the item's point shows at (240, 400), so (250, 410) lies inside its 20 x 20
		// bitmap; the tap goes to onItemTap, not to onClick.
		tap(250, 410);
		assertEquals("[0]", taps.toString());
		assertEquals(0, events.size());

		tap(100, 100);
		// (100, 100) is 140 left of and 300 above the centre (240, 400), so onClick receives map
		// (2048 − 140, 1024 − 300) = (1908, 724).
		assertEquals("[click 1908,724]", events.toString());

		item.setVisible(false);
		// A hidden item no longer takes taps, so the same point goes to onClick as map (2058,
		// 1034).
		tap(250, 410);
		assertEquals(1, taps.size());
		assertEquals("[click 1908,724, click 2058,1034]", events.toString());
	}
}
