/*
 * Launches the main screen for an installed city and checks what the home page builds from the
 * server's main page data: promotions, slides, entrance rows, the notice bubble and badge, pull to
 * refresh, the update dialog and push notifications. The response is cached in mainPageDataFile
 * under the metro root; cache() reads it back, and mainPageCacheRules overwrites it to stand for
 * an older cache. Touch and time are driven by hand. drag sends a touch sequence, run advances the
 * looper in 40 ms steps while laying out and drawing, and pull also calls the spinner's
 * onAnimationEnd to start the refresh.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.android.pushservice.PushConstants;
import com.tc.TCUtil;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMOperationsNoticeActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebAppActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The home page, its entrance row, operator notices, push messages and the app update check. */
@RunWith(RobolectricTestRunner.class)
public class CMHomePageJobsTest {

	/**
	 * The modified value of the server's current main page, which the cache holds after a fetch.
	 */
	private static final int PAGE_MODIFIED = 1796313600;
	private static final String DETAIL = "https://service.metroapp.example/apps/metro/detail/";

	@Test
	public void homePageOfACityWithAMainPage() throws Exception {
		final CMMainActivity main = openMain(2);
		final ListView list = (ListView) main.findViewById(R.id.main_list);
		waitForPromotions(list, 3);
		assertTrue(ShadowToast.showedToast("首页已更新"));
		assertEquals(PAGE_MODIFIED, cache().getInt("modified"));
		// Promotions by priority, then the newest start; ended ones and sale-page-only ones left out.
		assertEquals(Arrays.asList("¥95", "地铁卡充值满减", "充100减5，限本月"), row(list, 1));
		assertEquals(Arrays.asList("青石站美食节", "站厅层二十余家小吃，持地铁卡享九折"), row(list, 2));
		assertEquals(Arrays.asList("¥2起", "冬季暖心专列", " · 每周六加开夜间专列\n · 车厢内提供热饮"), row(list, 3));
		// Position 1 is the first promotion, because position 0 is the header.
		list.performItemClick(null, 1, 0);
		assertDetail(shadowOf(main).getNextStartedActivity(), 203, false, DETAIL + "203.html");
		list.performItemClick(null, 2, 0);
		assertPoi(shadowOf(main).getNextStartedActivity(), "3002", "food.html");

		// Slides: three of six (one ended, one not begun, one on the sale page only), advancing endlessly.
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_list_head_viewpager);
		// Three slides plus two extra pages for wrapping, giving 5; the first real slide sits at
		// index 1.
		assertEquals(3 + 2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertDetail(clickSlide(main, pager, 0), 103, true, DETAIL + "103.html?from=slide");
		// Each 3100 ms run moves the pager on one slide; after the third slide it returns to index
		// 1.
		run(main, 3100);
		assertEquals(2, pager.getCurrentItem());
		assertPoi(clickSlide(main, pager, 1), "3001", "hotel.html");
		run(main, 3100);
		assertDetail(clickSlide(main, pager, 2), 101, true, DETAIL + "101.html");
		run(main, 3100);
		assertEquals(1, pager.getCurrentItem());

		View top = main.findViewById(R.id.main_goto_top);
		// Two upward drags scroll far enough for the go-to-top button to appear; tapping it
		// scrolls back to position 0 and hides the button.
		drag(main, 1000, 200);
		drag(main, 1000, 200);
		run(main, 100);
		assertTrue(top.isShown());
		top.performClick();
		run(main, 2000);
		assertEquals(0, list.getFirstVisiblePosition());
		assertFalse(top.isShown());

		// Pull to refresh: nothing changed, so no message; offline, a message at once.
		ShadowToast.reset();
		// The server's page is unchanged, so the refresh shows no toast and modified stays the
		// same.
		pull(main);
		assertFalse(ShadowToast.showedToast("首页已更新"));
		assertEquals(PAGE_MODIFIED, cache().getInt("modified"));
		// With no active network the pull shows the offline toast instead of fetching.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(main);
		assertEquals("无网络连接，请稍后再试", ShadowToast.getTextOfLatestToast());

		// The four-icon row.
		assertTrue(main.findViewById(R.id.main_list_head_goto_4container).isShown());
		assertFalse(main.findViewById(R.id.main_list_head_goto_2container).isShown());
		// City 2 shows the four-icon row; its unkown icon opens today's recommendations for city
		// 2.
		main.findViewById(R.id.main_list_head_goto_4container_unkown).performClick();
		Intent today = shadowOf(main).getNextStartedActivity();
		assertEquals("今日推荐", today.getStringExtra("KEY_TITLE"));
		assertTrue(today.getStringExtra("WEBVIEW_URL").startsWith("http://testport.metroapp.example/businesssvcs/todayRecommend/cityId/2/current/"));
		// Food opens the map in business mode with business index 1.
		main.findViewById(R.id.main_list_head_goto_4container_food).performClick();
		Intent food = shadowOf(main).getNextStartedActivity();
		assertEquals(CMMainMapActivity.class.getName(), food.getComponent().getClassName());
		assertFalse(food.getBooleanExtra("KEY_IS_METRO_OR_BUSINESS_MODE", true));
		assertEquals(1, food.getIntExtra("KEY_BUSINESS_ARRAY_INDEX", 0));

		// The newest notice's bubble: shown once, its clear button hides it for good.
		View bubble = main.findViewById(R.id.main_list_head_notification);
		assertTrue(bubble.isShown());
		assertEquals("机场线会展中心站开通", CMHost.text(main, R.id.main_list_head_notification_title));
		assertEquals("3", CMHost.text(main, R.id.main_list_head_goto_broadcast_subscript));
		// Clearing hides the bubble without opening the notice.
		main.findViewById(R.id.main_list_head_notification_clear).performClick();
		assertFalse(bubble.isShown());
		assertNull(shadowOf(main).getNextStartedActivity());
		// A fresh main screen shows the badge but not the bubble, so the clear was remembered
		// beyond the first activity.
		main.exit();
		final CMMainActivity again = (CMMainActivity) CMHost.start(new Intent(main, CMMainActivity.class));
		waitForPromotions((ListView) again.findViewById(R.id.main_list), 3);
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return again.findViewById(R.id.main_list_head_goto_broadcast_subscript).isShown();
			}
		});
		assertFalse(again.findViewById(R.id.main_list_head_notification).isShown());
	}

	@Test
	public void mapPreviewEntrancesAndNotices() throws Exception {
		final CMMainActivity main = openMain(3);
		final View badge = main.findViewById(R.id.main_list_head_goto_broadcast_subscript);
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the badge shows and the first business data list is filled, so both
				// notices and entrances have loaded.
				return badge.isShown() && !((CMApplication) main.getApplication()).businessDatas[0].isEmpty();
			}
		});
		// No newer app version on the server: no update dialog.
		assertFalse(appUpdateShown());
		// City 3 has a map preview instead of the slide pager, and the two-icon row instead of the
		// four-icon one; its hotel icon uses business index 0.
		assertTrue(main.findViewById(R.id.main_list_head_map).isShown());
		assertFalse(main.findViewById(R.id.main_list_head_viewpager_container).isShown());
		main.findViewById(R.id.main_list_head_map).performClick();
		assertEquals(CMMainMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.findViewById(R.id.main_list_head_goto_2container).isShown());
		assertFalse(main.findViewById(R.id.main_list_head_goto_4container).isShown());
		main.findViewById(R.id.main_list_head_goto_2container_hotel).performClick();
		Intent hotel = shadowOf(main).getNextStartedActivity();
		assertEquals(CMMainMapActivity.class.getName(), hotel.getComponent().getClassName());
		assertEquals(0, hotel.getIntExtra("KEY_BUSINESS_ARRAY_INDEX", 1));

		// One unread notice: the badge, the bubble opening the notice, the badge gone after reading it.
		assertEquals("1", CMHost.text(main, R.id.main_list_head_goto_broadcast_subscript));
		// The bubble opens notice 21 directly.
		main.findViewById(R.id.main_list_head_notification).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(21, open.getIntExtra("KEY_CM_BROADCAST_ID", 0));
		Activity notice = CMHost.start(open);
		assertTrue(CMHost.texts(notice.getWindow().getDecorView()).containsAll(Arrays.asList("柳湾地铁开通", "2026-11-20 07:00")));
		notice.finish();
		// Pause and resume make the main screen update the badge after the notice has been read.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		CMHost.idle();
		assertFalse(badge.isShown());
		main.findViewById(R.id.main_list_head_goto_broadcast_area).performClick();
		Activity notices = CMHost.start(shadowOf(main).getNextStartedActivity());
		assertTrue(notices instanceof CMOperationsNoticeActivity);
		ListView noticeList = (ListView) notices.findViewById(R.id.cm_operations_notice_list);
		// Lays the list out so that its rows exist; the one notice is not marked important.
		CMHost.layout(noticeList);
		assertEquals(1, noticeList.getCount());
		assertFalse(noticeList.getChildAt(0).findViewById(R.id.cm_operations_notice_item_important).isShown());
	}

	@Test
	public void mainPageCacheRules() throws Exception {
		CMMainActivity main = openMain(2);
		ListView list = (ListView) main.findViewById(R.id.main_list);
		waitForPromotions(list, 3);
		// A cache one version behind: the server sends no slides (they have not changed since), so
		// the cached slide stays; the promotions and modified are replaced.
		String slide = "{\"id\":901,\"position\":5,\"image\":\"\",\"action\":\"https://service.metroapp.example/apps/metro/detail/901.html\"},"
				+ "{\"id\":903,\"position\":1,\"image\":\"\",\"action\":\"app://coupon/903\"}";
		String promotion = "{\"id\":902,\"position\":1,\"image\":\"\",\"action\":\"https://x/902\",\"title\":\"旧的\",\"brief\":[],\"textStyle\":0}";
		// Written over the cache with a modified value older than PAGE_MODIFIED, so the pull below
		// fetches and updates.
		TCUtil.inputStream2File(new ByteArrayInputStream(("{\"status\":\"OK\",\"modified\":1796140800,\"data\":{\"slide\":[" + slide
				+ "],\"promotions\":[" + promotion + "]}}").getBytes("UTF-8")), CMData.getInstance().getMetro().getMetroRoot() + "mainPageDataFile");
		ShadowToast.reset();
		pull(main);
		assertTrue(ShadowToast.showedToast("首页已更新"));
		JSONObject cache = cache();
		assertEquals(PAGE_MODIFIED, cache.getInt("modified"));
		assertEquals(901, cache.getJSONObject("data").getJSONArray("slide").getJSONObject(0).getInt("id"));
		// Five promotions are cached, yet the list still shows three, matching the rule that ended
		// and sale-page-only ones are left out.
		assertEquals(5, cache.getJSONObject("data").getJSONArray("promotions").length());
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_list_head_viewpager);
		// Two slides (901 and 903) plus the two wrapping pages.
		assertEquals(2 + 2, pager.getAdapter().getCount());
		assertDetail(clickSlide(main, pager, 0), 901, true, DETAIL + "901.html");
		// A slide whose action the app does not know opens nothing.
		assertNull(clickSlide(main, pager, 1));
		assertEquals(3 + 1, list.getCount());
	}

	@Test
	public void appUpdateAtStart() throws Exception {
		CMHost.install(3);
		// An installed app one version older than the server's last.
		CMApplication.appVersionCode = 0;
		// Cleared so that a dialog left from an earlier test cannot count as the update dialog.
		ShadowAlertDialog.reset();
		Activity main = CMHost.launch(1000);
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return appUpdateShown();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新内容：\n\n1、首页新增推荐与优惠\n\n2、支持站内广播推送\n\n3、修复若干问题\n\n", shadowOf(dialog).getMessage().toString());
		// The positive button opens the APK URL with ACTION_VIEW.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CMHost.idle();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("https://service.app-updates.example/static/uploads/metro/metro2/metro-1.0.apk", download.getDataString());
	}

	@Test
	public void pushMessagesOpenTheNoticeOrThePage() throws Exception {
		CMHost.install(3);
		Context app = RuntimeEnvironment.getApplication();
		// A message with a noticeId opens the notice item activity, flagged as coming from a push.
		Intent open = push("柳湾地铁开通", "{\"title\":\"柳湾地铁开通\",\"description\":\"首班车06:30\",\"noticeId\":21}");
		assertTrue(open.getBooleanExtra("KEY_IS_COME_FROM_PUSH", false));
		final Activity notice = CMHost.start(open);
		assertTrue(notice instanceof CMOperationsNoticeItemActivity);
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CMHost.texts(notice.getWindow().getDecorView()).contains("柳湾地铁开通");
			}
		});
		// Back with the main screen not running starts the app.
		notice.onBackPressed();
		assertEquals(CMCoverActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());

		// A message with a url opens that page in CMWebAppActivity.
		open = push("冬季暖心专列", "{\"title\":\"冬季暖心专列\",\"description\":\"每周六加开\",\"url\":\"https://service.metroapp.example/apps/metro/detail/201.html\"}");
		assertEquals(CMWebAppActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("https://service.metroapp.example/apps/metro/detail/201.html", open.getStringExtra("WEBVIEW_URL"));
		// A running task whose base is the main screen means back only finishes the page and
		// starts nothing.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, CMMainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		Activity page = CMHost.start(open);
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	/** Hands the app a push message as the push service does; returns what its notification opens. */
	private static Intent push(String title, String message) {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The broadcast is limited to the app's own package; its notification is then found by
		// title, and its contentIntent's saved intent is returned.
		app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(app.getPackageName()).putExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING, message));
		CMHost.idle();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return shadowOf(n.contentIntent).getSavedIntent();
			}
		}
		throw new AssertionError("no notification " + title);
	}

	static CMMainActivity openMain(int cityId) throws Exception {
		CMHost.install(cityId);
		return (CMMainActivity) CMHost.launch(1000);
	}

	private static boolean appUpdateShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf keeps a missing title from throwing; only the update dialog's title
		// counts.
		return dialog != null && "发现新版本程序".equals(String.valueOf(shadowOf(dialog).getTitle()));
	}

	private static JSONObject cache() throws Exception {
		return new JSONObject(TCUtil.file2String(CMData.getInstance().getMetro().getMetroRoot() + "mainPageDataFile"));
	}

	private static void waitForPromotions(final ListView list, final int count) throws Exception {
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// count + 1 because row 0 is the header, so 3 promotions give 4 rows.
				return list.getCount() == count + 1;
			}
		});
	}

	private static List<String> row(ListView list, int position) {
		List<String> texts = new ArrayList<String>();
		// A fresh view from the adapter, so the row's texts can be read whether or not it is on
		// screen.
		shownTexts(list.getAdapter().getView(position, null, list), texts);
		return texts;
	}

	private static void shownTexts(View view, List<String> texts) {
		// A view that is not visible is skipped along with its whole subtree, so hidden fields
		// never reach the list.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof test sits in the loop condition, so views that are not groups end the
		// walk.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			shownTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	private static Intent clickSlide(Activity main, ViewPager pager, int index) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Pager children are tagged with their slide index; the first child with that tag is
			// clicked, and null comes back if the click started nothing.
			if (Integer.valueOf(index).equals(pager.getChildAt(i).getTag())) {
				pager.getChildAt(i).performClick();
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("slide " + index + " not on the pager");
	}

	private static void assertDetail(Intent intent, int id, boolean fromSlide, String url) {
		assertEquals(CMWebAppActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("KEY_MAINPAGE_DETAIL_ID", 0));
		// The default is the opposite of the expected value, so a missing extra fails.
		assertEquals(fromSlide, intent.getBooleanExtra("KEY_IS_MAINPAGE_DETAIL_SLIDE_OR_LIST", !fromSlide));
		assertEquals(url, intent.getStringExtra("WEBVIEW_URL"));
	}

	private static void assertPoi(Intent intent, String poiId, String page) {
		assertEquals(poiId, intent.getStringExtra("KEY_POI_DETAIL_ID"));
		assertTrue(intent.getBooleanExtra("KEY_IS_POI_DETAIL", false));
		assertEquals(CMWebAppActivity.WEB_APP_ROOT_URL + page, intent.getStringExtra("WEBVIEW_URL"));
	}

	/** Runs the main thread for ms, drawing each frame as a device does, so that scrolls settle. */
	static void run(Activity activity, long ms) {
		View root = activity.getWindow().getDecorView();
		// A 720×1280 bitmap as the draw target; each 40 ms step idles, lays out and draws, so 3100
		// ms is 78 steps.
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		for (long t = 0; t < ms; t += 40) {
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
			CMHost.layout(root);
			root.draw(new Canvas(bitmap));
		}
	}

	static void drag(Activity main, int fromY, int toY) {
		View v = main.findViewById(R.id.main_swipe_refresh_layout);
		long t = SystemClock.uptimeMillis();
		// One DOWN at x 300, then 20 MOVEs 10 ms apart each covering a twentieth of the distance,
		// then an UP at 400 ms; 1000 to 200 moves 40 px per step.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, fromY, 0));
		for (int k = 1; k <= 20; k++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 300, fromY + (toY - fromY) * k / 20, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 300, toY, 0));
		CMHost.idle();
	}

	/** Pulls the list down; the spinner's View.onAnimationEnd, which Robolectric never calls, starts the refresh. */
	static void pull(Activity main) throws Exception {
		final SwipeRefreshLayout layout = (SwipeRefreshLayout) main.findViewById(R.id.main_swipe_refresh_layout);
		// Dragging down from 300 to 1100 pulls the spinner far enough to trigger a refresh.
		drag(main, 300, 1100);
		Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
		circle.setAccessible(true);
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		end.invoke(circle.get(layout));
		// The refresh runs asynchronously; it is done once the layout stops refreshing.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !layout.isRefreshing();
			}
		});
	}
}
