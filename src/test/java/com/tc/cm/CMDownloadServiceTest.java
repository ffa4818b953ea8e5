/*
 * Exercises CMDownloadService against the backend. A city list file named metrolist_<timestamp> is
 * written under appFileRoot, the service is built with Robolectric, and its downloadDataHashMap of
 * CMDownloadData keyed by city id is checked. updateList turns the service's TCStatusListener
 * callback into a polling wait. A city's start() downloads and unzips its data, after which
 * CMData.getInstance().getMetro() returns the parsed metro. A failed download must leave no
 * unzipped data and exactly one failure notification.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.tc.TCStatusListener;
import com.tc.TCUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** The city list and downloads as the app joins CMDownloadService, CMDownloadData and CMData, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CMDownloadServiceTest {

	/**
	 * Timestamp of the list the server returns; a local list carrying the same timestamp is kept
	 * as it is.
	 */
	private static final String SERVER_LIST_TIMESTAMP = "1796054400";
	private static final String FULL_DOWNLOAD = "https://service.metroguide.example/restsvcs/metroguidedown/";

	@Before
	public void setUp() {
		// Mounts external storage and refreshes CMData's metro state before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CMData.getInstance().refreshMetroData();
	}

	/** A local list file naming one city. */
	private static void writeList(String timestamp, int id, String fullDownload) {
		// One item with its id, the name 城<id>, a full download URL and an incremental size of 0;
		// the file name carries the list timestamp.
		String xml = "<metrolist><status>OK</status><timestamp>" + timestamp + "</timestamp><item><id>" + id + "</id><name>城" + id
				+ "</name><lastupdate>1796054400</lastupdate><filesize>100</filesize><fullDownload>" + fullDownload
				+ "</fullDownload><incrementalFilesize>0</incrementalFilesize><incrementalDownload></incrementalDownload></item></metrolist>";
		TCUtil.inputStream2File(new ByteArrayInputStream(xml.getBytes()), CMApplication.appFileRoot + "metrolist_" + timestamp);
	}

	/** Has the service update the city list from the server and waits until it is done. */
	static void updateList(CMDownloadService service) throws Exception {
		// A one-element array so the anonymous listener can set the flag.
		final boolean[] done = new boolean[1];
		service.updateList(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object obj) {
				// Set whatever the status, so a failed update also ends the wait.
				done[0] = true;
			}
		});
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
	}

	@Test
	public void newerListFromServerThenDownloadedCityIsTheMetro() throws Exception {
		// A local list with timestamp 1800000000 naming city 7, plus a data folder for city 7.
		writeList("1800000000", 7, FULL_DOWNLOAD + "7/1796054400");
		new File(CMApplication.appFileRoot + "7/").mkdirs();
		CMDownloadService service = Robolectric.buildService(CMDownloadService.class).create().get();
		// At creation the service already holds the one city of the local list.
		assertEquals(1, service.downloadDataHashMap.size());

		updateList(service);
		assertTrue(TCUtil.isFileExist(CMApplication.appFileRoot + "metrolist_" + SERVER_LIST_TIMESTAMP));
		// The server's list replaced the local one even though the local timestamp was larger:
		// city 7 left the map and its folder was deleted.
		assertFalse(service.downloadDataHashMap.containsKey(7));
		assertFalse(new File(CMApplication.appFileRoot + "7/").exists());
		assertEquals("柳湾", ((CMDownloadData) service.downloadDataHashMap.get(3)).name);
		// No metro is loaded until a city's data has been downloaded.
		assertNull(CMData.getInstance().getMetro());

		final CMDownloadData yunchuan = (CMDownloadData) service.downloadDataHashMap.get(2);
		assertTrue(yunchuan.start());
		CMHost.waitForInstalled(yunchuan);
		// The installed version matches the version at the end of the city's download URL.
		assertEquals(1796054400, yunchuan.getCurrent());
		assertFalse(yunchuan.hasUpdate());

		CMData.Metro metro = CMData.getInstance().getMetro();
		assertEquals(2, metro.metroAppId);
		assertEquals("云川", metro.cityName);
		assertEquals(21, metro.stations.size());
		assertEquals(4, metro.lines.size());
		assertTrue(metro.lines.get(3).isLoop);
		assertTrue(metro.stations.get(105).isTransfer());
		assertEquals(2, metro.stations.get(105).getAllNodes().size());
		assertTrue(metro.stations.get(403).isJustAirport());
		assertFalse(metro.stations.get(103).isJustAirport());
		assertTrue(new File(metro.getTilesRoot() + metro.getTilesPrefix() + "0_0_0.png").isFile());
		assertEquals(2, CMData.getInstance().getCurrentMetroAppId());
	}

	@Test
	public void unchangedTimestampKeepsTheList() throws Exception {
		writeList(SERVER_LIST_TIMESTAMP, 7, FULL_DOWNLOAD + "7/1796054400");
		new File(CMApplication.appFileRoot + "7/").mkdirs();
		CMDownloadService service = Robolectric.buildService(CMDownloadService.class).create().get();

		updateList(service);
		assertEquals(1, service.downloadDataHashMap.size());
		assertTrue(service.downloadDataHashMap.containsKey(7));
		assertTrue(new File(CMApplication.appFileRoot + "7/").exists());
	}

	@Test
	public void failedDownloadIsNotUnzipped() throws Exception {
		// City 2 with a download URL ending in version 1, which fails to download.
		writeList("1800000000", 2, FULL_DOWNLOAD + "2/1");
		CMDownloadService service = Robolectric.buildService(CMDownloadService.class).create().get();
		final CMDownloadData city = (CMDownloadData) service.downloadDataHashMap.get(2);

		assertTrue(city.start());
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !city.isDownloading();
			}
		});
		// Runs what the download posted to the main thread before the checks, so a wrongly started
		// unzip would show.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(city.isUnzipping());
		assertFalse(city.isDownloaded());
		assertFalse(new File(CMApplication.appFileRoot + "2/" + CMData.METRO_DATA_FILE).exists());
		assertNull(CMData.getInstance().getMetro());
		// Only the failure was told: no unzipping began.
		NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tc_notification_download_failed, CMApplication.appName, "城2"),
				notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
