/*
 * Drives the main screen's slide menus under Robolectric: each test opens the main activity the
 * way CMHomePageJobsTest.openMain(3) does, taps rows of the left menu or the right panel, and
 * checks the titles, started intents, toasts, dialogs and notifications that follow. The helpers
 * build on each other: share calls pick, which calls menu, and each ends by idling CMHost so
 * posted work has run before anything is asserted. Started intents are taken from the shadows'
 * queues, so each read consumes the intent the latest tap started. Shares are checked by reading
 * back the request lists WXAPIFactory.SENT and StatusesAPI.POSTED and the notification with id 2.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.fragment.CMRightFragment;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The left menu's rows, sharing the app, and the right panel of history and favourites. */
@RunWith(RobolectricTestRunner.class)
public class CMMenuJobsTest {

	/**
	 * The running application, cast so tests can read its fields such as startStation and
	 * endStation and its broadcast filter.
	 */
	private final CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();

	@Test
	public void leftMenuRowsOpenTheirPages() throws Exception {
		CMMainActivity main = CMHomePageJobsTest.openMain(3);
		ListView menu = menu(main);
		// getChildCount only counts row views the list has created, which is why menu() lays the
		// list out before this.
		String[] rows = new String[menu.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = ((TextView) menu.getChildAt(i).findViewById(R.id.left_item_txt)).getText().toString();
		}
		// The indexes passed to pick below (2, 6, 4, 3, 0) are positions in this list, so
		// reordering the menu breaks them.
		assertEquals(Arrays.asList("首页", "我的订单", "设置", "意见与建议", "求好评", "推荐给朋友", "联系客服"), Arrays.asList(rows));
		pick(main, 2);
		assertEquals("设置", title(main));
		pick(main, 6);
		assertEquals("联系客服", title(main));
		pick(main, 4);
		// Rating leaves the app instead of swapping the page, so the intent is taken from the
		// application's queue rather than the activity's.
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.tc.cm"), rate.getData());

		// Suggestions: empty advice is refused; a sent one reaches the backend.
		pick(main, 3);
		assertEquals("意见与建议", title(main));
		// On this page the above container's action bar right button is the send button; it is
		// found inside the container because other action bars may exist.
		View send = main.findViewById(R.id.tc_slide_fragment_above_container).findViewById(R.id.tc_action_bar_right_btn);
		send.performClick();
		// The first click goes out with both fields empty.
		assertEquals("请填写您的意见或建议", ShadowToast.getTextOfLatestToast());
		// nanoTime makes the text unique, so the file check below can only match what this run
		// sent and not text left by an earlier run.
		String advice = "换乘通道指示不清 " + System.nanoTime();
		((EditText) main.findViewById(R.id.sugesstion_advice)).setText(advice);
		((EditText) main.findViewById(R.id.sugesstion_contact)).setText("13800000000");
		send.performClick();
		// Sending finishes off the main thread; waitFor polls until the success toast is the
		// latest one.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "发送成功，感谢您的反馈！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Read as UTF-8 because the advice contains Chinese text.
		assertTrue(new String(Files.readAllBytes(new File("stubs/gen/suggestions.txt").toPath()), "UTF-8").contains(advice));
		// A successful send empties the advice field.
		assertEquals("", ((EditText) main.findViewById(R.id.sugesstion_advice)).getText().toString());

		pick(main, 0);
		assertTrue(main.findViewById(R.id.main_list).isShown());
	}

	@Test
	public void myOrdersAskForASignIn() throws Exception {
		CMMainActivity main = CMHomePageJobsTest.openMain(3);
		// The current network info is kept so it can be put back after the offline case; setting
		// null makes the app see no connection.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		pick(main, 1);
		assertEquals("暂无网络连接，请设置网络或稍后再访问本页面", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Restored before the next tap so that tap takes the sign-in path instead of the offline
		// alert.
		shadowOf(cm).setActiveNetworkInfo(network);

		// A cancelled sign-in opens nothing, even when a sign-in elsewhere follows.
		pick(main, 1);
		// My orders asks for a WeChat sign-in with startActivityForResult, so the intent is read
		// from the for-result queue.
		Intent bind = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("WEIXIN", bind.getStringExtra("BIND_TYPE"));
		Activity login = CMHost.start(bind);
		login.findViewById(R.id.tc_weixin_close).performClick();
		// The login activity's result code is handed back to main as if it had finished on its
		// own.
		shadowOf(main).receiveResult(bind, shadowOf(login).getResultCode(), null);
		app.sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 27));
		// Idling 600 ms of looper time lets the delayed work from the result and the broadcast run
		// before the list is checked.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(main.findViewById(R.id.main_list).isShown());

		pick(main, 1);
		bind = shadowOf(main).getNextStartedActivityForResult().intent;
		login = CMHost.start(bind);
		login.findViewById(R.id.tc_weixin_login_btn).performClick();
		CMHost.idle();
		// A successful login finishes the login activity; its result code is then delivered the
		// same way as in the cancelled case.
		assertTrue(login.isFinishing());
		shadowOf(main).receiveResult(bind, shadowOf(login).getResultCode(), null);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// Only this successful result switches the page to 我的订单.
		assertEquals("我的订单", title(main));
	}

	@Test
	public void recommendToFriends() throws Exception {
		CMMainActivity main = CMHomePageJobsTest.openMain(3);
		share(main, R.id.tc_recommend_dialog_weixin);
		// The last element of SENT is the request this share just sent.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(CMApplication.cm_share_title, req.message.title);
		share(main, R.id.tc_recommend_dialog_weixin_timeline);
		req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

		// Sina: binding first, then the post; a stale sign-in fails.
		int posted = StatusesAPI.POSTED.size();
		share(main, R.id.tc_recommend_dialog_sina);
		Intent bind = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("SINA", bind.getStringExtra("BIND_TYPE"));
		// Starting the bind activity and delivering its result code is what lets the post go
		// ahead.
		shadowOf(main).receiveResult(bind, shadowOf(CMHost.start(bind)).getResultCode(), null);
		// Notification 2 first reads as sending; the idle below lets the post finish and the same
		// notification is replaced with success.
		assertEquals(app.getString(R.string.tc_notification_send_ing), sendNotification());
		CMHost.idle();
		assertEquals(app.getString(R.string.tc_notification_send_success), sendNotification());
		assertEquals(posted + 1, StatusesAPI.POSTED.size());
		// Overwriting the stored token with "stale" makes the next Sina share fail, and the
		// failure text replaces the success text in notification 2.
		app.getSharedPreferences("TC_SINA_WEIBO", Context.MODE_PRIVATE).edit().putString("access_token", "stale").commit();
		share(main, R.id.tc_recommend_dialog_sina);
		CMHost.idle();
		assertEquals(app.getString(R.string.tc_notification_send_failed), sendNotification());

		share(main, R.id.tc_recommend_dialog_message);
		// SMS and mail open a chooser, so the real intent is the one wrapped in its EXTRA_INTENT.
		Intent sms = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").startsWith(CMApplication.cm_share_title));
		share(main, R.id.tc_recommend_dialog_mail);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail carries a stream URI whose path must be an existing file.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
	}

	@Test
	public void rightPanelHistoryAndFavourites() throws Exception {
		CMMainActivity main = CMHomePageJobsTest.openMain(3);
		// What the map, the route screen and the detail pages record.
		CMRightFragment.insertStationIntoHis(main, 502);
		CMRightFragment.insertRouteIntoHis(main, 501, 505, null, null, null, null, 0, 0, 0, 0, 0, 0, true);
		CMRightFragment.setStationFav(main, "柳湾市民酒店", 503, "hotel", 30.3, 114.2, 7001);
		CMRightFragment.setMainPageDetailFav(main, 203, false, "地铁卡充值满减");

		// The action bar's right button opens the right panel on its history tab.
		main.findViewById(R.id.tc_slide_fragment_above_container).findViewById(R.id.tc_action_bar_right_btn).performClick();
		CMHost.idle();
		ListView list = (ListView) main.findViewById(R.id.cm_right_listview);
		CMHost.layout(list);
		// The route was inserted after the station and is listed first, so the newest entry comes
		// on top.
		assertEquals(Arrays.asList("北站", "→", "滨江", "最快"), CMHost.texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("柳湾路"), CMHost.texts(list.getChildAt(1)));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent station = shadowOf(main).getNextStartedActivity();
		assertEquals(CMStationActivity.class.getName(), station.getComponent().getClassName());
		assertEquals(502, station.getIntExtra("KEY_STATION_ID", 0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent route = shadowOf(main).getNextStartedActivity();
		assertEquals(CMRouteActivity.class.getName(), route.getComponent().getClassName());
		assertTrue(route.getBooleanExtra("KEY_IS_COMING_FROM_HIS", false));
		// Tapping a route entry restores the app's start and end stations, from 501 and 505,
		// before the route screen opens.
		assertEquals(501, app.startStation.stationId);
		assertEquals(505, app.endStation.stationId);

		main.findViewById(R.id.cm_right_favorite).performClick();
		CMHost.layout(list);
		// The detail favourite set after the hotel is again on top.
		assertEquals(Arrays.asList("优惠", "地铁卡充值满减"), CMHost.texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("酒店", "柳湾市民酒店"), CMHost.texts(list.getChildAt(1)));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent poi = shadowOf(main).getNextStartedActivity();
		// The favourite's type "hotel" picks the page under WEB_APP_ROOT_URL, and its POI id 7001
		// travels as the string "7001".
		assertEquals(CMWebAppActivity.WEB_APP_ROOT_URL + "hotel.html", poi.getStringExtra("WEBVIEW_URL"));
		assertEquals("7001", poi.getStringExtra(CMWebAppActivity.KEY_POI_DETAIL_ID));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A one-element array lets the anonymous Callable store the intent, because it can only
		// reach final locals.
		final Intent[] detail = new Intent[1];
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The detail page starts asynchronously; the assignment keeps the intent the
				// moment one appears.
				return (detail[0] = shadowOf(app).getNextStartedActivity()) != null;
			}
		});
		// The URL and the extra are both built from detail id 203.
		assertEquals("https://service.metroapp.example/apps/metro/detail/203.html", detail[0].getStringExtra("WEBVIEW_URL"));
		assertEquals(203, detail[0].getIntExtra(CMWebAppActivity.KEY_MAINPAGE_DETAIL_ID, 0));

		// Clearing empties the history, not the favourites.
		main.findViewById(R.id.cm_right_history).performClick();
		main.findViewById(R.id.cm_right_clear).performClick();
		// Clearing asks for confirmation; only the positive button clears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CMHost.idle();
		assertEquals("暂无历史记录", ((TextView) main.findViewById(R.id.cm_right_empty)).getText().toString());
		assertTrue(main.findViewById(R.id.cm_right_empty).isShown());

		// The map screen has the same panel.
		Activity map = CMHost.start(new Intent(main, CMMainMapActivity.class));
		map.findViewById(R.id.tc_action_bar_right_btn).performClick();
		CMHost.idle();
		map.findViewById(R.id.cm_right_favorite).performClick();
		// Both favourites are still listed after the history was cleared.
		assertEquals(2, ((ListView) map.findViewById(R.id.cm_right_listview)).getCount());
	}

	/** Opens the left menu; its rows laid out. */
	static ListView menu(Activity main) {
		// The left button inside the above container toggles the left menu open.
		main.findViewById(R.id.tc_slide_fragment_above_container).findViewById(R.id.tc_action_bar_left_btn).performClick();
		CMHost.idle();
		// The menu list is the first child of the behind container.
		ListView menu = (ListView) ((ViewGroup) main.findViewById(R.id.tc_slide_fragment_behind_container)).getChildAt(0);
		// Without this layout the list has no row views and getChildAt returns null.
		CMHost.layout(menu);
		return menu;
	}

	/** Opens the left menu and taps its row. */
	private static void pick(CMMainActivity main, int row) {
		ListView menu = menu(main);
		// The row view, its position and id 0 are passed as a real tap would.
		menu.performItemClick(menu.getChildAt(row), row, 0);
		CMHost.idle();
	}

	private static String title(CMMainActivity main) {
		// The title is read from the above container's action bar, the one the menu's pages
		// change.
		return ((TextView) main.findViewById(R.id.tc_slide_fragment_above_container).findViewById(R.id.tc_action_bar_title)).getText().toString();
	}

	/** 推荐给朋友, then a target in its dialog. */
	private static void share(CMMainActivity main, int target) {
		// Row 5 is 推荐给朋友; the dialog it opens is the latest one shown.
		pick(main, 5);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(target).performClick();
		CMHost.idle();
	}

	private String sendNotification() {
		// All share status updates go to notification id 2, so this reads the latest one.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		return n.extras.getString(Notification.EXTRA_TEXT);
	}
}
