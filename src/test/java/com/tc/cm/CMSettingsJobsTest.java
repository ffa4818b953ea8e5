/*
 * Exercises the settings page reached from the left menu: the push and voice toggles, home and
 * work stations stored per city in the user database, WeChat sign-in, Weibo binding and unbinding,
 * the update check and the about page. Each test installs cities and launches through mainScreen,
 * and settings() opens menu row 2 and returns the above container as the page. Station choices are
 * handed back either by faking the picker's result (choose) or by running the picker itself
 * (pick), both through receiveResult on the main activity. checkUpdateAndAboutUs changes the
 * process-wide TLS socket factory and CMApplication.appVersionCode, so it restores both in
 * finally.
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
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.android.pushservice.PushManager;
import com.tc.cm.activity.CMAboutUsActivity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMSingleStationSelectActivity;
import com.tc.view.TCToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The settings page (left menu, 设置): toggles, home and work, account, Weibo, update check, about. */
@RunWith(RobolectricTestRunner.class)
public class CMSettingsJobsTest {

	private final CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();

	@Test
	public void pushToggleStartsAndStopsPushAndSurvivesARestart() throws Exception {
		TCToggleButton push = (TCToggleButton) settings(mainScreen(3)).findViewById(R.id.setting_push_toggle);
		// A fresh install starts with push on: the toggle shows tc_on and the push service is
		// running.
		assertEquals(R.drawable.tc_on, shadowOf(push.getDrawable()).getCreatedFromResId());
		assertTrue(PushManager.isPushEnabled(app));
		push.performClick();
		assertFalse(app.isPushEnable());
		assertFalse(PushManager.isPushEnabled(app));

		// startMain builds a new main screen, so the off state seen here must have been stored,
		// not just held by the old view.
		push = (TCToggleButton) settings(CMHost.startMain()).findViewById(R.id.setting_push_toggle);
		assertEquals(R.drawable.tc_off, shadowOf(push.getDrawable()).getCreatedFromResId());
		assertFalse(PushManager.isPushEnabled(app));
		push.performClick();
		assertTrue(app.isPushEnable());
		assertTrue(PushManager.isPushEnabled(app));
	}

	@Test
	public void togglesStoreOnlyChangesFromATouch() throws Exception {
		View page = settings(mainScreen(3));
		((TCToggleButton) page.findViewById(R.id.setting_push_toggle)).setToggle(false);
		((TCToggleButton) page.findViewById(R.id.setting_notice_voice_toggle)).setToggle(false);
		assertTrue(app.isPushEnable());
		assertTrue(CMService.isCellNoticeWithVoice(app));
	}

	@Test
	public void voiceToggleOffMakesTheArrivalReminderSilent() throws Exception {
		settings(mainScreen(3)).findViewById(R.id.setting_notice_voice_toggle).performClick();
		assertFalse(CMService.isCellNoticeWithVoice(app));

		// The first two stations in the map's iteration order serve as start and end.
		Iterator<CMData.Metro.Station> stations = CMData.getInstance().getMetro().stations.values().iterator();
		CMData.Metro.Station start = stations.next();
		CMData.Metro.Station end = stations.next();
		app.setRoute(start, null, null, 0, 0, 0, end, null, null, 0, 0, 0, true);
		CMHost.start(new Intent(app, CMRouteActivity.class)).findViewById(R.id.activity_route_notice).performClick();
		// Two hours of looper time let the scheduled arrival reminder fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification arrival = null;
		// The loop keeps the last notification whose text names the end station.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			arrival = n.extras.getString(Notification.EXTRA_TEXT).contains(end.stationName) ? n : arrival;
		}
		// Silence is checked both on the notification's channel and on its defaults bits.
		assertNull(nm.getNotificationChannel(arrival.getChannelId()).getSound());
		assertEquals(0, arrival.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void homeOpensThePickerWithTheCurrentChoiceAndNoneClearsIt() throws Exception {
		Activity main = mainScreen(3);
		View page = settings(main);
		TextView home = (TextView) page.findViewById(R.id.setting_home_name);
		page.findViewById(R.id.setting_home_area).performClick();
		// Texts are flattened over all rows, so their indexes need not match row positions; the
		// text at index 3 is the name the tapped row 2 carries, and it becomes home's label.
		List<String> rows = pick(main, 2);
		assertEquals("当前", rows.get(1));
		String station = rows.get(3);
		assertEquals(station, home.getText().toString());

		page.findViewById(R.id.setting_home_area).performClick();
		rows = pick(main, 0);
		// On the second open the current choice is listed right before the 当前 text; row 0 then
		// clears it.
		assertEquals(station, rows.get(rows.indexOf("当前") - 1));
		assertEquals("", home.getText().toString());
	}

	@Test
	public void homeAndWorkAreKeptPerCityOneRowEach() throws Exception {
		// Cities 2 and 3 are installed and 2 is current.
		Activity main = mainScreen(2, 3);
		ArrayList<CMData.Metro.Station> s = new ArrayList<CMData.Metro.Station>(CMData.getInstance().getMetro().stations.values());
		View page = settings(main);
		choose(main, page, R.id.setting_home_area, s.get(0));
		choose(main, page, R.id.setting_work_area, s.get(1));
		choose(main, page, R.id.setting_home_area, s.get(2));
		String city2 = "2/0/" + s.get(1).stationId + ", 2/1/" + s.get(2).stationId;
		// Rows read metroId/isHomeOrWork/stationId: one row per city and kind, with 0 for work and
		// 1 for home; the first home row is gone and the new one comes after the work row in id
		// order.
		assertEquals("[" + city2 + "]", rows().toString());

		CMData.getInstance().setCurrentMetroAppId(3);
		main = CMHost.startMain();
		page = settings(main);
		// City 3 has nothing stored, so both labels are empty.
		assertEquals("", ((TextView) page.findViewById(R.id.setting_home_name)).getText().toString());
		assertEquals("", ((TextView) page.findViewById(R.id.setting_work_name)).getText().toString());
		CMData.Metro.Station t = CMData.getInstance().getMetro().stations.values().iterator().next();
		choose(main, page, R.id.setting_home_area, t);
		assertEquals("[" + city2 + ", 3/1/" + t.stationId + "]", rows().toString());
		// A null choice removes only city 3's home row; city 2's rows are untouched.
		choose(main, page, R.id.setting_home_area, null);
		assertEquals("[" + city2 + "]", rows().toString());

		CMData.getInstance().setCurrentMetroAppId(2);
		page = settings(CMHost.startMain());
		// Switching back shows city 2's stored names again.
		assertEquals(s.get(2).stationName, ((TextView) page.findViewById(R.id.setting_home_name)).getText().toString());
		assertEquals(s.get(1).stationName, ((TextView) page.findViewById(R.id.setting_work_name)).getText().toString());
	}

	@Test
	public void accountSignsInThroughWeChatOrSaysOffline() throws Exception {
		Activity main = mainScreen(3);
		View page = settings(main);
		assertEquals("未登录", ((TextView) page.findViewById(R.id.setting_user_name)).getText().toString());
		assertTrue(page.findViewById(R.id.setting_user_name_arrow).isShown());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The network info is kept for restoring; null makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		page.findViewById(R.id.setting_account).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("暂无网络连接，请设置网络或稍后再访问本页面", shadowOf(alert).getMessage().toString());
		// Offline, the tap shows an alert and starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		alert.dismiss();

		shadowOf(cm).setActiveNetworkInfo(network);
		page.findViewById(R.id.setting_account).performClick();
		// Unlike my orders, the account row uses a plain start, so the intent is in the plain
		// queue.
		Intent bind = shadowOf(main).getNextStartedActivity();
		assertEquals("WEIXIN", bind.getStringExtra("BIND_TYPE"));
		CMHost.start(bind).findViewById(R.id.tc_weixin_login_btn).performClick();
		CMHost.idle();
		assertEquals("测试用户", ((TextView) page.findViewById(R.id.setting_user_name)).getText().toString());
		assertFalse(page.findViewById(R.id.setting_user_name_arrow).isShown());
		page.findViewById(R.id.setting_account).performClick();
		// Once signed in, tapping the account row starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void weiboRowsBindShowTheUserAndLogOut() throws Exception {
		Activity main = mainScreen(3);
		View page = settings(main);
		assertTrue(page.findViewById(R.id.setting_sina_arrow).isShown());
		assertTrue(page.findViewById(R.id.setting_tencent_arrow).isShown());
		for (int row : new int[] {R.id.setting_sina, R.id.setting_tencent}) {
			page.findViewById(row).performClick();
			Intent bind = shadowOf(main).getNextStartedActivity();
			assertEquals(CMBindActivity.class.getName(), bind.getComponent().getClassName());
			// Each bind activity finishes as soon as it starts.
			assertTrue(CMHost.start(bind).isFinishing());
		}
		// Pausing and resuming main makes the page refresh the bound names.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		CMHost.idle();
		assertEquals("测试用户", ((TextView) page.findViewById(R.id.setting_sina_username)).getText().toString());
		assertEquals("已绑定", ((TextView) page.findViewById(R.id.setting_tencent_username)).getText().toString());
		assertFalse(page.findViewById(R.id.setting_sina_arrow).isShown());

		for (int row : new int[] {R.id.setting_sina, R.id.setting_tencent}) {
			page.findViewById(row).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("取消微博绑定？", shadowOf(dialog).getMessage().toString());
			// The positive button confirms the unbinding.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			CMHost.idle();
		}
		assertFalse(app.getTCSinaWeibo().isAuthorised());
		assertFalse(app.getTCTencentWeibo().isAuthorised());
		assertTrue(page.findViewById(R.id.setting_sina_arrow).isShown());
		assertTrue(page.findViewById(R.id.setting_tencent_arrow).isShown());
	}

	@Test
	public void checkUpdateAndAboutUs() throws Exception {
		int installed = CMApplication.appVersionCode;
		// Both the version code and the default TLS factory are global, so they are saved here and
		// restored in finally.
		SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			Activity main = mainScreen(3);
			View page = settings(main);
			TextView state = (TextView) page.findViewById(R.id.setting_check_update_newversion);
			// The backend's list ends with the installed version.
			checkUpdate(page);
			assertEquals("当前版本已为最新版本！", ShadowToast.getTextOfLatestToast());
			assertEquals("当前版本已为最新版本", state.getText().toString());
			assertFalse(page.findViewById(R.id.setting_check_update_arrow).isShown());

			// A download that fails: this device trusts no server for a while.
			KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
			// An empty key store makes the trust manager accept no certificate, so every HTTPS
			// handshake through the default factory fails.
			none.load(null, null);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(none);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			checkUpdate(page);
			assertEquals("检查更新失败，请稍后重试", ShadowToast.getTextOfLatestToast());
			// Restored at once so the next check reaches the backend again.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls);

			// An older installed version: the list's last entry is an update.
			CMApplication.appVersionCode = 0;
			page.findViewById(R.id.setting_check_update).performClick();
			// The update check answers asynchronously; waitForAlert waits for its dialog.
			AlertDialog dialog = CMHost.waitForAlert();
			assertEquals("发现新版本程序", shadowOf(dialog).getTitle().toString());
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith("更新内容：\n\n1、"));
			assertTrue(state.getText().toString().startsWith("存在新版本"));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			CMHost.idle();
			String url = shadowOf(main).getNextStartedActivity().getDataString();
			assertTrue(url.endsWith(".apk"));
			page.findViewById(R.id.setting_check_update).performClick();
			// A second tap starts the same download URL again.
			assertEquals(url, shadowOf(main).getNextStartedActivity().getDataString());

			page.findViewById(R.id.tc_action_bar_right_btn).performClick();
			// The action bar's right button on the settings page opens about.
			Activity about = CMHost.start(shadowOf(main).getNextStartedActivity());
			assertTrue(about instanceof CMAboutUsActivity);
			assertTrue(CMHost.texts(about.getWindow().getDecorView()).contains("关于我们"));
		} finally {
			CMApplication.appVersionCode = installed;
			HttpsURLConnection.setDefaultSSLSocketFactory(tls);
		}
	}

	private static void checkUpdate(View page) throws Exception {
		// The wait ends when exactly one new toast has been shown.
		final int toasts = ShadowToast.shownToastCount() + 1;
		page.findViewById(R.id.setting_check_update).performClick();
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.shownToastCount() == toasts;
			}
		});
	}

	/** metroId/isHomeOrWork/stationId of each setting row, in the order written. */
	private List<String> rows() {
		// The same user database the app writes; rows are read in id order so the order shows
		// which write came last.
		SQLiteDatabase db = app.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT metroId, isHomeOrWork, stationId FROM setting ORDER BY id", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2));
		}
		c.close();
		db.close();
		return rows;
	}

	/** Taps the row and hands back the picker's answer for the station (null: "none"). */
	private static void choose(Activity main, View page, int row, CMData.Metro.Station station) {
		page.findViewById(row).performClick();
		// Station id 0 is the picker's "none" answer; a real station overwrites it and adds the
		// name and coordinates.
		Intent data = new Intent().putExtra("KEY_STATION_ID", 0);
		if (station != null) {
			data.putExtra("KEY_STATION_ID", station.stationId).putExtra("KEY_STATION_NAME", station.stationName)
					.putExtra("KEY_STATION_LATITUDE", station.latitude).putExtra("KEY_STATION_LONGITUDE", station.longitude);
		}
		// RESULT_OK is delivered to the very request the tap started.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		CMHost.idle();
	}

	/** Opens the picker the page started, taps its row, hands its answer back; the picker's texts. */
	private static List<String> pick(Activity main, int row) {
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity picker = CMHost.start(intent);
		assertTrue(picker instanceof CMSingleStationSelectActivity);
		ListView list = (ListView) picker.findViewById(R.id.single_select_list);
		CMHost.layout(list);
		List<String> texts = CMHost.texts(list);
		list.performItemClick(list.getChildAt(row), row, row);
		// The picker's own result code and intent are passed back to main unchanged.
		shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		CMHost.idle();
		return texts;
	}

	/** The "my" button, then 设置 in the left menu; the page shown. */
	private static View settings(final Activity main) throws Exception {
		// The launch may not have built the action bar yet; waiting for the left button keeps
		// menu() from clicking a missing view.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.findViewById(R.id.tc_action_bar_left_btn) != null;
			}
		});
		ListView menu = CMMenuJobsTest.menu(main);
		// Row 2 is checked to be 设置 before it is tapped.
		assertEquals("设置", CMHost.texts(menu.getChildAt(2)).get(0));
		menu.performItemClick(menu.getChildAt(2), 2, 0);
		CMHost.idle();
		return main.findViewById(R.id.tc_slide_fragment_above_container);
	}

	/** Installs the cities as the city list would, makes the first current, starts the app from its launcher. */
	private static Activity mainScreen(int... cityIds) throws Exception {
		CMHost.install(cityIds);
		// The first city in cityIds is current when the launcher starts the app.
		return CMHost.launch(1000);
	}
}
