package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMBookingActivity;
import com.tc.cm.activity.CMBookingConfirmActivity;
import com.tc.cm.activity.CMBookingSuccessActivity;
import com.tc.cm.activity.CMWebAppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Callable;

import standin.LocalIdentity;

/**
 * Hotel booking from a hotel detail page's room (the page's getPoi with rooms, then its room link):
 * the form and its checks, the stay from the date picker, the confirmation, the order in My Orders,
 * and the refusals: a full room, a refused submit, no network. Rooms: stubs/data/hotel-rooms.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class CMBookingJobsTest {

	/**
	 * Alert text expected whenever no active network is found.
	 */
	private static final String NO_NETWORK = "暂无网络连接，请设置网络或稍后再访问本页面";
	/**
	 * Set by openPage and read by openRoom; each test opens its own page.
	 */
	private Activity page;

	@Test
	public void bookARoomAndSeeTheOrderInMyOrders() throws Exception {
		// Not signed in yet: the room's link asks for the WeChat sign-in first, then opens the form.
		openPage();
		assertTrue(CMWebBridgeJobsTest.go(page, "app://getRoomId/710201"));
		Activity bind = CMHost.follow(page, 1000);
		assertTrue(bind instanceof CMBindActivity);
		bind.findViewById(R.id.tc_weixin_login_btn).performClick();
		Activity form = CMHost.follow(page, 1000);
		assertTrue(form instanceof CMBookingActivity);
		// Room 710201 from tomorrow for one night costs 268, or 318 if that night is a Friday or
		// Saturday.
		String price = waitForPrice(form, 1, 1, 268, 318);
		assertTrue(CMHost.texts(form.getWindow().getDecorView()).containsAll(Arrays.asList("云川广场大酒店", "房型： 标准大床房")));
		// nanoTime makes the request text unique, so this order can be picked out among the others
		// in myorders.json.
		String special = "高楼层 " + System.nanoTime();
		fill(form, "张三", "13800138000", "zhang.san@example.com");
		type(form, R.id.activity_booking_special, special);
		Activity confirm = book(form);
		assertTrue(CMHost.texts(confirm.getWindow().getDecorView()).containsAll(Arrays.asList("云川广场大酒店", "张三", "13800138000", price)));
		confirm.findViewById(R.id.activity_booking_sms_book).performClick();
		final Activity success = CMHost.follow(confirm, 3000);
		assertTrue(success instanceof CMBookingSuccessActivity);
		assertTrue(CMHost.texts(success.getWindow().getDecorView()).contains("预订确认短信将发送至 13800138000"));

		// The next booking starts with the contact details given this time.
		Activity again = openRoom("710201");
		assertEquals("张三", ((TextView) again.findViewById(R.id.activity_booking_name)).getText().toString());
		assertEquals("13800138000", ((TextView) again.findViewById(R.id.activity_booking_phone)).getText().toString());

		// The orders file is read only after the success page is finishing.
		success.findViewById(R.id.activity_booking_btn_orders).performClick();
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return success.isFinishing();
			}
		});
		String saved = TCUtil.inputStream2String(new FileInputStream(CMApplication.appFileRoot + "myorders/myorders.json"));
		// The first 11 characters of the saved file are skipped, so parsing starts at the JSON
		// array.
		JSONArray orders = new JSONArray(saved.substring(11));
		JSONObject order = null;
		// The last order whose specialText matches wins; if none matches, order stays null and the
		// next line throws.
		for (int i = 0; i < orders.length(); i++) {
			if (special.equals(orders.getJSONObject(i).optString("specialText"))) {
				order = orders.getJSONObject(i);
			}
		}
		assertEquals("HotelOrder", order.getString("orderType"));
		assertEquals("云川广场大酒店 标准大床房", order.getString("title"));
		// Stamps use yyyy-MM-dd: a one-night stay from tomorrow runs from day(1) to day(2).
		assertEquals(day(1), order.getString("startStamp"));
		assertEquals(day(2), order.getString("endStamp"));
	}

	@Test
	public void bookIsEnabledOnlyForAChineseNameAnElevenDigitPhoneAndAnEmail() throws Exception {
		Activity form = openForm("710201", null);
		TextView name = (TextView) form.findViewById(R.id.activity_booking_name);
		TextView phone = (TextView) form.findViewById(R.id.activity_booking_phone);
		assertFalse(form.findViewById(R.id.activity_booking_book).isEnabled());
		// The 13-digit number comes back as its first 11 digits, 13800138000, so the field keeps
		// at most 11.
		fill(form, "张三", "1380013800099", "zhang.san@example.com");
		assertEquals("13800138000", phone.getText().toString());
		assertTrue(form.findViewById(R.id.activity_booking_book).isEnabled());
		// A valid name is drawn black; the last refused entry, an email with a space, leaves the
		// email field red.
		assertEquals(Color.BLACK, name.getCurrentTextColor());

		// Each entry spoils one field: a one-character name, a digit in the name, a Latin name, a
		// 10-digit phone, an email without a dot in its domain, an email with a space.
		String[][] refused = { { "张", "13800138000", "ab@cd.cn" }, { "张3", "13800138000", "ab@cd.cn" }, { "Zhang", "13800138000", "ab@cd.cn" },
				{ "张三", "1380013800", "ab@cd.cn" }, { "张三", "13800138000", "a@b" }, { "张三", "13800138000", "a b@c.cn" } };
		for (String[] entry : refused) {
			fill(form, entry[0], entry[1], entry[2]);
			assertFalse(entry[0] + " " + entry[1] + " " + entry[2], form.findViewById(R.id.activity_booking_book).isEnabled());
		}
		assertEquals(Color.RED, ((TextView) form.findViewById(R.id.activity_booking_email)).getCurrentTextColor());
	}

	@Test
	public void thePickedStayGivesTheNightsTheEndDateAndThePriceOfThoseNights() throws Exception {
		Activity form = openForm("710202", null);
		// The edit button opens the date picker dialog, which getLatestDialog then returns.
		form.findViewById(R.id.activity_booking_edit).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(R.id.tc_date_picker_list_date)).performItemClick(null, 3, 3);
		((ListView) picker.findViewById(R.id.tc_date_picker_list_day_count)).performItemClick(null, 2, 2);
		picker.findViewById(R.id.tc_date_picker_sure).performClick();
		// Room 710202 costs 298.5 on a weekday night and 358.5 on a Friday or Saturday; for
		// example, three weekday nights give 895.5, shown as 895.
		String total = waitForPrice(form, 3, 3, 298.5, 358.5);
		assertEquals("3", ((TextView) form.findViewById(R.id.activity_booking_day_count)).getText().toString());
		assertEquals(new SimpleDateFormat("M月d日").format(calendar(3).getTime()), ((TextView) form.findViewById(R.id.activity_booking_date)).getText().toString());

		fill(form, "张三", "13800138000", "zhang.san@example.com");
		Activity confirm = book(form);
		SimpleDateFormat md = new SimpleDateFormat("MM/dd");
		// The confirmation lists the room, the MM/dd dates from day 3 to day 6, and the number of
		// nights.
		assertEquals("标准双床房\n " + md.format(calendar(3).getTime()) + " - " + md.format(calendar(6).getTime()) + " 3晚",
				((TextView) confirm.findViewById(R.id.activity_booking_sms_info)).getText().toString());
		// The end stamp is the check-in day plus three nights.
		assertEquals(day(6), confirm.getIntent().getStringExtra("endStamp"));
		assertEquals(total, ((TextView) confirm.findViewById(R.id.activity_booking_price)).getText().toString());
	}

	@Test
	public void aFullRoomShowsTheBackendsMessageAndGoesNoFurther() throws Exception {
		// Room 710203 is the one the backend reports as full.
		Activity form = openForm("710203", null);
		fill(form, "张三", "13800138000", "zhang.san@example.com");
		form.findViewById(R.id.activity_booking_book).performClick();
		CMHost.waitForAlert();
		assertEquals("所选日期该房型已满房，请选择其他日期或房型", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No next activity was started, so the form stays where it is after the alert.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void aSubmitTheBackendRefusesShowsItsMessageAndNoSuccess() throws Exception {
		// Signed in with a sign that the backend does not accept.
		Activity confirm = book(fill(openForm("710201", "oSomebodyElse"), "张三", "13800138000", "zhang.san@example.com"));
		confirm.findViewById(R.id.activity_booking_sms_book).performClick();
		CMHost.waitForAlert();
		assertEquals("签名错误，请重新登录后预订", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(confirm).getNextStartedActivity());
	}

	@Test
	public void offlineBookAndConfirmShowTheNoNetworkAlertAndSendNothing() throws Exception {
		// The confirmation page is opened while online; only afterwards is the network removed, so
		// both the form's button and the confirmation's button meet no network.
		Activity form = fill(openForm("710201", null), "李四", "13900139000", "li.si@example.com");
		Activity confirm = book(form);
		ConnectivityManager connectivity = (ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the offline state these checks rely on.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		fill(form, "王五", "13700137000", "wang.wu@example.com");
		form.findViewById(R.id.activity_booking_book).performClick();
		assertEquals(NO_NETWORK, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The preferences still hold 李四 from the online booking, so the offline attempt with 王五
		// saved nothing.
		assertEquals("李四", form.getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE).getString(CMBookingActivity.KEY_HOTEL_ORDER_NAME, null));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		confirm.findViewById(R.id.activity_booking_sms_book).performClick();
		assertEquals(NO_NETWORK, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// follow gives back confirm itself, so no other activity took over after the refused send.
		assertEquals(confirm, CMHost.follow(confirm, 1000));
		// Neither progress dialog may be left showing after the refusals.
		assertFalse(((CMActivity) form).getCMProgressDialog().isShowing());
		assertFalse(((CMActivity) confirm).getCMProgressDialog().isShowing());
	}

	/** A signed-in user (the test identity, or with another openid) opens a room of a hotel detail page. */
	private Activity openForm(String roomCode, String openid) throws Exception {
		// The user is saved before the page opens, so the room link goes straight to the form
		// rather than the sign-in page.
		Properties id = LocalIdentity.read();
		new TCUserInfo(id.getProperty("uid"), openid != null ? openid : id.getProperty("openid"), id.getProperty("unionid"), id.getProperty("nickname"),
				"com.tc.cm").save(RuntimeEnvironment.getApplication());
		openPage();
		return openRoom(roomCode);
	}

	/** With city 2 installed, a hotel detail page opens and reports its hotel and rooms. */
	private void openPage() throws Exception {
		CMHost.install(2);
		page = CMHost.start(new Intent(RuntimeEnvironment.getApplication(), CMWebAppActivity.class)
				.putExtra(CMWebAppActivity.KEY_TITLE, "酒店详情").putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true)
				.putExtra("WEBVIEW_URL", CMWebAppActivity.getDetailURL("hotel")).putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID, "7102"));
		// The getPoi bridge call gives the page the hotel and its three rooms; the room codes
		// passed to openRoom must be among them.
		CMBusinessJobsTest.bridge(page, "getPoi", "{\"stationId\":105,\"category\":\"hotel\",\"poiId\":7102,\"name\":\"云川广场大酒店\",\"latitude\":25.1,\"longitude\":102.7,"
				+ "\"images\":\"\",\"hotelId\":\"7102\",\"hotelType\":\"1\",\"rooms\":[{\"roomCode\":\"710201\",\"name\":\"标准大床房\",\"price\":\"268\"},"
				+ "{\"roomCode\":\"710202\",\"name\":\"标准双床房\",\"price\":\"298\"},{\"roomCode\":\"710203\",\"name\":\"行政套房\",\"price\":\"588\"}]}");
	}

	private Activity openRoom(String roomCode) throws Exception {
		assertTrue(CMWebBridgeJobsTest.go(page, "app://getRoomId/" + roomCode));
		Activity form = CMHost.follow(page, 1000);
		assertTrue(form instanceof CMBookingActivity);
		return form;
	}

	/**
	 * Returns the form so calls can be chained, as in book(fill(...)).
	 */
	private static Activity fill(Activity form, String name, String phone, String email) {
		type(form, R.id.activity_booking_name, name);
		type(form, R.id.activity_booking_phone, phone);
		type(form, R.id.activity_booking_email, email);
		return form;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fails unless the book button leads to CMBookingConfirmActivity.
	 */
	private static Activity book(Activity form) throws Exception {
		form.findViewById(R.id.activity_booking_book).performClick();
		Activity confirm = CMHost.follow(form, 2000);
		assertTrue(confirm instanceof CMBookingConfirmActivity);
		return confirm;
	}

	/** Waits for the form's price to become the integer part of the stay's price (a Friday or Saturday night costs more). */
	private static String waitForPrice(final Activity form, int fromDay, int nights, double weekday, double weekend) throws Exception {
		// Adds up the price one night at a time, using each night's day of the week; for example,
		// fromDay 1 and nights 1 give 318 if tomorrow is a Friday, else 268.
		Calendar night = calendar(fromDay);
		double price = 0;
		for (int i = 0; i < nights; i++, night.add(Calendar.DAY_OF_MONTH, 1)) {
			int day = night.get(Calendar.DAY_OF_WEEK);
			price += day == Calendar.FRIDAY || day == Calendar.SATURDAY ? weekend : weekday;
		}
		// The cast truncates, so 895.5 becomes 895, not 896.
		final String total = String.valueOf((int) price);
		// The price is polled rather than read once, because the form may still be updating it.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return total.equals(((TextView) form.findViewById(R.id.activity_booking_price)).getText().toString());
			}
		});
		return total;
	}

	private static Calendar calendar(int daysFromToday) {
		// Uses the current date and default time zone, so expected dates move with the day the
		// tests run.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
		return calendar;
	}

	private static String day(int daysFromToday) {
		// Same yyyy-MM-dd form as the saved startStamp and endStamp.
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar(daysFromToday).getTime());
	}
}
