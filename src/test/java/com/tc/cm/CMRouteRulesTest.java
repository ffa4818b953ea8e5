/*
 * Checks the route search by starting CMRouteActivity for a pair of stations and reading the Route
 * its CMTileMapFragment computed. Station data comes either from the sample city installed by
 * CMHost.install(2) or from this test's own file, which useOwnCity copies into the folder of app
 * id 9 and selects. route() writes the request into the application with setRoute, starts the
 * screen, waits for the search to end and returns the fragment's route, or null when none was
 * found. The tests then compare node and line id sequences, the total time during, and the first
 * and last departure strings.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.tc.TCUtil;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.fragment.CMTileMapFragment.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The route search (Dijkstra in CMTileMapFragment) and Route's times, as the route screen computes
 * them: on the sample city 云川, and on a small city of this test's own (route-rules-metro.txt) for
 * what 云川 has no case of.
 */
@RunWith(RobolectricTestRunner.class)
public class CMRouteRulesTest {

	private final CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();
	/**
	 * Must be set, by useOwnCity or after CMHost.install, before route() is called, since route()
	 * looks stations up in it by id.
	 */
	private CMData.Metro metro;
	/**
	 * Kept so the no-route test can check that the screen finished.
	 */
	private Activity screen;

	private void useOwnCity() {
		CMHost.boot();
		// The file is copied before app 9 is made current, so getMetro below loads this city and
		// not the one installed by boot.
		TCUtil.inputStream2File(getClass().getResourceAsStream("route-rules-metro.txt"), CMApplication.appFileRoot + "9/" + CMData.METRO_DATA_FILE);
		CMData.getInstance().setCurrentMetroAppId(9);
		metro = CMData.getInstance().getMetro();
	}

	/** The route screen's route between two stations; null when it found none. */
	private Route route(int startId, int endId, boolean fastest) throws Exception {
		// Only the two stations and the fastest flag matter here; every other argument is passed
		// as null or 0.
		app.setRoute(metro.stations.get(startId), null, null, 0, 0, 0, metro.stations.get(endId), null, null, 0, 0, 0, fastest);
		screen = CMHost.start(new Intent(app, CMRouteActivity.class));
		final CMTileMapFragment map = (CMTileMapFragment) ((CMFragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.route_tilemap_fragment);
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The route is read only once the progress dialog is gone; a finishing screen also
				// ends the wait, which covers the case where no route is found and map.route stays
				// null.
				return !((CMFragmentActivity) screen).getCMProgressDialog().isShowing() && (map.route != null || screen.isFinishing());
			}
		});
		return map.route;
	}

	private static List<Integer> nodeIds(Route route) {
		List<Integer> ids = new ArrayList<Integer>();
		// Nodes come back in travel order, so the list compares directly with the expected path.
		for (CMData.Metro.Node node : route.routeNodes) {
			ids.add(node.nodeId);
		}
		return ids;
	}

	private static List<Integer> lineIds(Route route) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Route.RouteLine line : route.routeLines) {
			ids.add(line.lineId);
		}
		return ids;
	}

	@Test
	public void fastestAndFewestExchangesStartAndEndOnTheBestLineOfATransferStation() throws Exception {
		useOwnCity();
		// Taken before any search so the test can prove the search's temporary edges were removed
		// afterwards.
		int edges = metro.edges.size();
		// 甲 and 丙 have three lines each: the search may start and end on any of them.
		Route fastest = route(1, 2, true);
		assertEquals(Arrays.asList(3, 4, 5, 6), nodeIds(fastest));
		assertEquals(Arrays.asList(2, 3), lineIds(fastest));
		// Five minutes in all, which beats the 15 minutes of the fewest-exchanges route below.
		assertEquals(2 + 1 + 2, fastest.during);
		Route fewest = route(1, 2, false);
		assertEquals(Arrays.asList(1, 2), nodeIds(fewest));
		// With the flag false a single line wins even though it takes 15 minutes against the
		// fastest route's 5.
		assertEquals(15, fewest.during);
		// The search's virtual nodes and edges leave nothing behind.
		assertEquals(edges, metro.edges.size());
		// Every node's search state is reset afterwards, value back to INFINITE and preNode null,
		// so the next search starts clean.
		for (CMData.Metro.Node node : metro.nodes.values()) {
			assertEquals(CMData.Metro.Node.INFINITE, node.value);
			assertNull(node.preNode);
		}
	}

	@Test
	public void airportOnlyStationsWeighRealRideTimes() throws Exception {
		useOwnCity();
		// From the airport-only station the 机场线 rides 5 + 5 minutes; weighted it would lose to a change at 甲.
		Route fromAirport = route(4, 2, true);
		assertEquals(Arrays.asList(9, 10, 11), nodeIds(fromAirport));
		// 10 is the two rides of 5 minutes each.
		assertEquals(10, fromAirport.during);
		// Between ordinary stations the weight keeps the route off it.
		assertEquals(Arrays.asList(2, 3), lineIds(route(1, 2, true)));
	}

	@Test
	public void noRouteIsToldAndTheRequestEmptied() throws Exception {
		useOwnCity();
		// Stations 1 and 5 of this city are not connected.
		assertNull(route(1, 5, true));
		assertEquals("没有找到可到达的路线", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// Besides the toast, both ends of the request are cleared from the application.
		assertNull(app.startStation);
		assertNull(app.endStation);
	}

	@Test
	public void loopLineGoesTheShortWayAcrossItsEndsAndNamesTheNextStation() throws Exception {
		CMHost.install(2);
		metro = CMData.getInstance().getMetro();
		// 西门 to 文昌: three stops past 翠屏 and 北门 (where the loop's list closes) rather than five.
		Route outer = route(104, 301, true);
		assertEquals(Arrays.asList(22, 23, 16, 17), nodeIds(outer));
		assertEquals("翠屏", outer.routeLines.get(0).direction);
		// firstTime and lastTime are HH:mm strings.
		assertEquals(9, outer.during);
		assertEquals("06:18", outer.firstTime);
		assertEquals("23:38", outer.lastTime);
		Route inner = route(301, 104, true);
		// In the opposite direction the line is named after the other neighbouring station.
		assertEquals("北门", inner.routeLines.get(0).direction);
	}

	@Test
	public void lastDepartureIsPulledBackByALaterLegAcrossMidnight() throws Exception {
		CMHost.install(2);
		metro = CMData.getInstance().getMetro();
		// 会展中心's last 机场线 train leaves at 00:03 (the next day); 1号线's last from 火车站 to 青石
		// leaves at 23:52, so one must leave 会展中心 by 23:52 - 4 (change) - 8 (ride) = 23:40.
		Route route = route(401, 108, true);
		assertEquals(Arrays.asList(9, 1), lineIds(route));
		assertEquals("07:13", route.firstTime);
		// The route's last time is the latest start that still makes the second leg's 23:52: 23:52
		// - 4 - 8 = 23:40, earlier than the first leg's own 00:03.
		assertEquals("23:40", route.lastTime);
		assertEquals("23:52", route.routeLines.get(1).lastTime);
		// Real ride times: 8 on the 机场线, 4 to change, 18 on 1号线.
		assertEquals(30, route.during);
	}
}
