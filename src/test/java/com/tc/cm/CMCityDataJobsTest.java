/*
 * Tests for the city data jobs: switching city, installing a published update, a failed download
 * or unpack, deleting a city, and exit. publish() posts a note to the backend's publish endpoint,
 * which creates an update for a city and replies with its version; withdraw() deletes it. Every
 * test that publishes calls withdraw in a finally block, so the backend is left as it was.
 * Downloads run through CMDownloadService and CMDownloadData, whose state the tests poll, and
 * failures are checked through the notifications shown.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tc.TCUtil;
import com.tc.cm.activity.CMDownloadActivity;
import com.tc.cm.fragment.CMMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The city data jobs from the main page: switching city, a published update (and a failed one), deleting a city, exit. */
@RunWith(RobolectricTestRunner.class)
public class CMCityDataJobsTest {

	/**
	 * Base of the publish endpoint; the city id is appended.
	 */
	private static final String PUBLISH = "https://service.metroguide.example/restsvcs/publish/";

	/** Has the backend publish an update of the city (README, City data); returns its version. */
	private static int publish(int id, String note) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(PUBLISH + id).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(("note=" + URLEncoder.encode(note, "UTF-8")).getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		// The reply body must start with the new version as an integer; Scanner throws otherwise.
		int version = new Scanner(in).nextInt();
		in.close();
		return version;
	}

	private static void withdraw(int id) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(PUBLISH + id).openConnection();
		conn.setRequestMethod("DELETE");
		// Asserting 200 makes a failed withdraw visible, rather than leaving an update behind for
		// the next test.
		assertEquals(200, conn.getResponseCode());
	}

	@Test
	public void switchCityReloadsTheMainPage() throws Exception {
		// The main screen opens on 柳湾 (3), where the goto_2container block is shown.
		CMHost.install(3, 2);
		Activity main = CMHost.launch(1000);
		assertEquals("柳湾", CMHost.text(main, R.id.main_list_head_city_name));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_list_head_goto_2container).getVisibility());

		main.findViewById(R.id.main_list_head_city).performClick();
		Activity list = CMHost.follow(main, 500);
		assertTrue(list instanceof CMDownloadActivity);
		ListView listView = (ListView) list.findViewById(R.id.tc_simple_listview);
		assertTrue(CMHost.texts(CMStartChainTest.rowOf(listView, "柳湾")).contains("打开"));
		View row = CMStartChainTest.rowOf(listView, "云川");
		assertTrue(CMHost.texts(row).contains("打开"));
		// Clicking an installed city's row, marked 打开, selects it and finishes the list without
		// downloading anything.
		listView.performItemClick(row, listView.getPositionForView(row), 0);
		assertTrue(list.isFinishing());

		// Pausing and resuming the main activity stands for returning to it, which is when the
		// chosen city is loaded.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		CMHost.idle();
		assertEquals(2, CMData.getInstance().getMetro().metroAppId);
		assertEquals("云川", CMHost.text(main, R.id.main_list_head_city_name));
		// 云川's main screen shows the goto_4container block with the hotel and food icons, and
		// hides goto_2container.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_list_head_goto_4container).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_list_head_goto_2container).getVisibility());

		// The main screen built again while the list's reload is pending loads once its service binds.
		CMMainFragment.needReLoad = true;
		assertEquals("云川", CMHost.text(CMHost.launch(1000), R.id.main_list_head_city_name));
	}

	@Test
	public void aDownloadInstallsWhatItFetchedAndAFailedUnzipIsNoSuccess() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CMDownloadService service = Robolectric.buildService(CMDownloadService.class).create().get();
		// The map is keyed by city id and its values must be cast.
		final CMDownloadData city = (CMDownloadData) service.downloadDataHashMap.get(3);
		// The version this download installs, recorded before anything newer is published.
		int version = city.getUpgradeTo();
		// A folder stands where the data file goes, so the package can't be unpacked.
		File blocked = new File(CMApplication.appFileRoot + "3/metro.txt");
		assertTrue(blocked.mkdirs());
		// start() returns true when the download was started.
		assertTrue(city.start());
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !city.isDownloading() && !city.isUnzipping();
			}
		});
		assertFalse(city.isDownloaded());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The unpack failure is reported through notification 1.
		assertEquals("数据解压失败，请重新下载", String.valueOf(shadowOf(shadowOf(manager).getNotification(1)).getContentText()));
		// The folder is removed so that the next start can unpack.
		assertTrue(blocked.delete());

		// A newer list arrives while the fetched package is being unpacked: the version installed is
		// the one fetched.
		File root = new File(CMApplication.appFileRoot);
		// initDefaultList gives the list file's name under the data root; the wait below watches
		// that file.
		final String list = TCUtil.initDefaultList(RuntimeEnvironment.getApplication().getAssets(), "metrolist_", CMApplication.appFileRoot);
		assertTrue(city.start());
		// Waits at most 500 × 20 ms = 10 s for the whole package, then 200 ms more so unpacking
		// can begin before the newer list arrives.
		for (int i = 0; i < 500 && city.getDownloadedSize() < city.getTotalSize(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		publish(3, "2027年1月版");
		try {
			// Fetches the list that now names the newly published version.
			service.updateList(null);
			// Waits at most 10 s until neither the list file nor temp_metrolist exists any longer.
			for (int i = 0; i < 500 && (new File(root, list).exists() || new File(root, "temp_metrolist").exists()); i++) {
				Thread.sleep(20);
			}
			CMHost.waitForInstalled(city);
		} finally {
			withdraw(3);
		}
		// The install that was in progress ends at the version fetched, not the one published
		// meanwhile.
		assertEquals(version, city.getCurrent());
	}

	@Test
	public void publishedUpdateIsInstalledFromItsDialog() throws Exception {
		CMHost.install(2);
		// Each line after the first in the note becomes a numbered item in the dialog, as the
		// message asserted below shows.
		final int version = publish(2, "2027年1月版\n新增会展中心站\n机场线加开夜班车");
		try {
			Activity main = CMHost.launch(1000);
			AlertDialog dialog = CMHost.waitForAlert();
			assertEquals("云川数据更新", shadowOf(dialog).getTitle().toString());
			assertEquals("2027年1月版更新内容：\n\n1、新增会展中心站\n\n2、机场线加开夜班车\n\n\n", shadowOf(dialog).getMessage().toString());
			// The tip in the title stays visible while an update is pending.
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_list_head_title_tip).getVisibility());

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Activity list = CMHost.follow(main, 300);
			assertTrue(list instanceof CMDownloadActivity);
			// An installed city takes the incremental package the list names.
			CMHost.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The wait ends only when the loaded Metro has the published version.
					return CMData.getInstance().getMetro().version == version;
				}
			});
		} finally {
			withdraw(2);
		}
		assertEquals("云川", CMData.getInstance().getMetro().cityName);
	}

	@Test
	public void failedUpdateKeepsTheInstalledData() throws Exception {
		CMHost.install(2);
		final CMDownloadService service = Robolectric.buildService(CMDownloadService.class).create().get();
		final CMDownloadData city = (CMDownloadData) service.downloadDataHashMap.get(2);
		final int old = city.getCurrent();
		// updateList is run while the update exists, so the city records it.
		publish(2, "2027年1月版");
		try {
			CMDownloadServiceTest.updateList(service);
			assertTrue(city.hasUpdate());
		} finally {
			withdraw(2);
		}
		// The package the list names is gone now.
		assertTrue(city.start());
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !city.isDownloading();
			}
		});
		CMHost.idle();
		// A failed download never starts unpacking.
		assertFalse(city.isUnzipping());
		// The installed version and the loaded Metro both keep the old version.
		assertEquals(old, city.getCurrent());
		assertEquals(old, CMData.getInstance().getMetro().version);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		boolean told = false;
		// Any shown notification may carry the failure text, so all of them are searched.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			told |= "城市地铁：云川数据下载失败".equals(String.valueOf(shadowOf(notification).getContentText()));
		}
		assertTrue(told);
	}

	@Test
	public void deleteAfterConfirming() throws Exception {
		CMHost.install(2, 3);
		Activity list = CMHost.start(new Intent(RuntimeEnvironment.getApplication(), CMDownloadActivity.class)
				.putExtra(CMDownloadActivity.KEY_IS_FROM_MAINPAGE, true));
		ListView listView = (ListView) list.findViewById(R.id.tc_simple_listview);
		View row = CMStartChainTest.rowOf(listView, "柳湾");
		// The long-click listener is called directly, which is enough to open the delete dialog.
		listView.getOnItemLongClickListener().onItemLongClick(listView, row, listView.getPositionForView(row), 0);
		AlertDialog dialog = CMHost.waitForAlert();
		assertEquals("确定要删除柳湾的数据吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CMHost.idle();
		assertTrue(CMHost.texts(CMStartChainTest.rowOf(listView, "柳湾")).contains("下载"));
		// Deleting 柳湾 removes its folder 3/, shows its row as 下载 again, and keeps 云川 (2) as the
		// current city.
		assertFalse(new File(CMApplication.appFileRoot + "3/").exists());
		assertEquals(2, CMData.getInstance().getMetro().metroAppId);
	}

	@Test
	public void exitStopsTheServicesAndClearsTheRoute() throws Exception {
		CMHost.install(2);
		Activity main = CMHost.launch(1000);
		CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();
		// A start station and a dummy business entry are set, so the test can see that exit clears
		// both.
		app.startStation = CMData.getInstance().getMetro().stations.get(101);
		app.businessDatas[0].add(new Object());

		main.onBackPressed();
		AlertDialog dialog = CMHost.waitForAlert();
		assertEquals("退出程序？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CMHost.idle();
		assertTrue(main.isFinishing());
		assertNull(app.startStation);
		assertTrue(app.businessDatas[0].isEmpty());
		// The services stop in this order, CMService first, then CMDownloadService.
		assertEquals(CMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(CMDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
