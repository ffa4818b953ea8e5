/*
 * Tests for the rules the business map and gallery rest on, on 云川: how the business data is
 * ordered, which promotion a station shows, which bubbles hide at which zoom, how gallery entries
 * are sorted, and retry after a failed gallery load. Most tests reuse CMBusinessJobsTest's
 * install(), openMap() and reflection helpers, so they share its static app and metro state. One
 * test routes the network through a dead proxy and restores the default selector in a finally
 * block.
 */
package com.tc.cm;

import static com.tc.cm.CMBusinessJobsTest.field;
import static com.tc.cm.CMBusinessJobsTest.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.tc.cm.fragment.CMMainFragment.BusinessData;
import com.tc.cm.fragment.CMMainFragment.Hotel;
import com.tc.tilemap.TCTileMapItemizedOverlay;
import com.tc.tilemap.TCTileMapView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules the business jobs rest on, on 云川 and its business data in stubs/data/business/2.txt. */
@RunWith(RobolectricTestRunner.class)
public class CMBusinessRulesTest {

	@Test
	public void bizlistIsParsedAndOrderedByStationPosition() throws Exception {
		// install() is called directly, since this class has no @Before method of its own.
		CMBusinessJobsTest.install();
		CMHost.startMain();
		final CMApplication app = CMBusinessJobsTest.app;
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting for index 1 (food) is enough, because index 0 holds the hotel entries,
				// checked first below.
				return !app.businessDatas[1].isEmpty();
			}
		});
		// top to bottom, then left to right; the reply lists them in another order
		assertEquals(Arrays.asList(201, 203, 103, 105, 106, 401, 402, 206), stations(app.businessDatas[0]));
		assertEquals(Arrays.asList(301, 103, 104, 105, 106, 302), stations(app.businessDatas[1]));
		// Index 3 is station 105 in the order asserted above; lable is spelled as the class spells
		// it.
		Hotel square = (Hotel) app.businessDatas[0].get(3);
		assertEquals(4, square.total);
		assertEquals(198, square.lowestPrice);
		assertEquals("如归连锁人民广场店", square.lable);
	}

	@Test
	public void onePromotionPerStationByPriorityInItsWindowReplacesTheStationsEntry() throws Exception {
		CMBusinessJobsTest.install();
		Activity map = CMBusinessJobsTest.openMap(R.id.main_list_head_goto_4container_hotel);
		TCTileMapItemizedOverlay<?> bubbles = CMBusinessJobsTest.bubbles(map);
		List<Integer> stations = new ArrayList<Integer>();
		for (int i = 0; i < bubbles.size(); i++) {
			BusinessData data = info(bubbles.getTCTileMapOverlayItem(i));
			stations.add(data.stationId);
			// Each bubble's data is either the plain Hotel entry or, for a station with an active
			// promotion, an entry with the promotion text.
			if (data.stationId == 105) {
				// priority 9 has ended, 2 is lower, the food one is another category
				assertEquals("连住两晚八折", field(data, "promotion"));
			} else if (data.stationId == 107) {
				assertEquals("新店开业", field(data, "promotion"));
			} else {
				// 火车站's promotion has not begun
				assertTrue(data instanceof Hotel);
			}
		}
		// Station 107 is missing from the hotel list in the test above but has a bubble here, so a
		// promotion alone can give a station a bubble.
		assertEquals(Arrays.asList(201, 203, 103, 105, 106, 107, 401, 402, 206), stations);
		// without a fix the bubble nearest the screen's centre is picked
		assertEquals(105, CMBusinessJobsTest.highlighted(map));
	}

	@Test
	public void crowdedBubblesHideExceptAtLevelZero() throws Exception {
		CMBusinessJobsTest.install();
		Activity map = CMBusinessJobsTest.openMap(R.id.main_list_head_goto_4container_hotel);
		TCTileMapView tm = CMBusinessJobsTest.mapOf(map.getWindow().getDecorView());
		// At the deepest level bubbles that crowd each other hide, and the one earlier in the
		// order stays visible.
		tm.zoomTo(tm.getMaxZoomLevel());
		// 会展中心 is just below 火车站, which comes first
		assertTrue(visible(map, 103));
		assertFalse(visible(map, 401));
		assertTrue(visible(map, 105));
		// At level 0 every bubble is visible again, including 401.
		tm.zoomTo(0);
		assertTrue(visible(map, 401));
		assertTrue(visible(map, 103));
		// the level 0 bubble is the large one, with the hotel count
		assertEquals("2家", CMBusinessJobsTest.drawn(CMBusinessJobsTest.item(map, 103), "layout_main_map_pop_hotel_large_store_count"));
	}

	@Test
	public void galleryListsImportantThenPricedThenFree() throws Exception {
		CMBottomGallery gallery = new CMBottomGallery(RuntimeEnvironment.getApplication());
		// Each poi() entry sets only the fields the gallery reads; the last entry has only a name.
		JSONArray pois = new JSONArray("[" + poi("free1", 0, 0) + "," + poi("priced300", 300, 0) + "," + poi("important500", 500, 1) + ","
				+ poi("priced100", 100, 0) + "," + poi("importantFree", 0, 1) + "," + poi("free2", 0, 0) + ",{\"name\":\"broken\"}]");
		List<String> names = new ArrayList<String>();
		for (CMBottomGallery.GalleryData data : gallery.getGalleryDatas(pois)) {
			names.add(data.name);
		}
		// Important entries come first, the free one before the 500 one; then priced entries by
		// ascending price; then free ones in input order. The entry with only a name is left out.
		assertEquals(Arrays.asList("importantFree", "important500", "priced100", "priced300", "free1", "free2"), names);
	}

	@Test
	public void aFailedGalleryLoadShowsTheRetryPanelAndRetryLoadsAgain() throws Exception {
		CMBusinessJobsTest.install();
		Activity map = CMBusinessJobsTest.openMap(R.id.main_list_head_goto_4container_hotel);
		final View gallery = map.findViewById(R.id.mainmap_bottom_gallery);
		CMBusinessJobsTest.waitText(gallery, "查看全部4家");
		ProxySelector network = ProxySelector.getDefault();
		// Every connection goes through an HTTP proxy at local port 1, which the test relies on
		// being closed, so the gallery request for 106 fails.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			CMBusinessJobsTest.tap(CMBusinessJobsTest.mapOf(map.getWindow().getDecorView()), 106);
			CMHost.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return gallery.findViewById(R.id.tc_bottom_gallery_refresh).isShown();
				}
			});
			assertFalse(CMHost.texts(gallery).contains("人民广场国际酒店"));
		} finally {
			// The default selector is restored even if the wait fails, so later requests and tests
			// reach the network.
			ProxySelector.setDefault(network);
		}
		// With the network back, retry loads 106's single hotel.
		gallery.findViewById(R.id.tc_bottom_gallery_refresh_btn).performClick();
		CMBusinessJobsTest.waitText(gallery, "查看全部1家");
		assertTrue(CMHost.texts(gallery).contains("东门商务酒店"));
	}

	private static List<Integer> stations(List<?> datas) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object data : datas) {
			ids.add(((BusinessData) data).stationId);
		}
		return ids;
	}

	private static boolean visible(Activity map, int stationId) throws Exception {
		// Reads the item's private visible flag, which can differ from what a screen check would
		// show.
		return (Boolean) field(CMBusinessJobsTest.item(map, stationId), "visible");
	}

	private static String poi(String name, int lowestPrice, int important) {
		// listPrice is always twice lowestPrice; for example poi("priced100", 100, 0) yields
		// lowestPrice 100 and listPrice 200.
		return "{\"coverUrl\":\"https://service.metroapp.example/images/hotel-a.png\",\"action\":\"app://poiDetail/1/hotel\",\"name\":\"" + name
				+ "\",\"listPrice\":" + (lowestPrice * 2) + ",\"lowestPrice\":" + lowestPrice + ",\"important\":" + important + "}";
	}
}
