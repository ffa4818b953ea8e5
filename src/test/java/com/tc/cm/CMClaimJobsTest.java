package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.cm.activity.CMCDBApplyActivity;
import com.tc.cm.activity.CMMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.LocalIdentity;

/** My Orders, the main page's delay-insurance (迟到宝) entry and the delay claim form, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CMClaimJobsTest {

	/** The test identity's delay-insurance orders in stubs/data/orders.txt: the latest (city 2), one of city 3, one with cover 1 claimed. */
	private static final String LATEST = "20261205900003";
	private static final String OTHER_CITY = "20261120900002";
	private static final String CLAIMED = "20261101900001";
	/**
	 * The form's three photo steps in the order the tests take them; commit can only be enabled
	 * once each of them has a photo.
	 */
	private static final int[] PHOTOS = {R.id.cdb_apply_step1_img, R.id.cdb_apply_step2_img1, R.id.cdb_apply_step2_img2};

	@Test
	public void myOrdersFromTheLeftMenuShowsTheOrdersAndBackGoesBackInsideFirst() throws Exception {
		CMMainActivity main = openMain();
		// The left button opens the slide menu; its list is the first child of the behind
		// container, and row 1 is My Orders.
		main.findViewById(R.id.tc_action_bar_left_btn).performClick();
		CMHost.idle();
		ListView menu = (ListView) ((ViewGroup) main.findViewById(R.id.tc_slide_fragment_behind_container)).getChildAt(0);
		assertEquals("我的订单", CMHost.texts(menu.getChildAt(1)).get(0));
		menu.performItemClick(menu.getChildAt(1), 1, 0);
		CMHost.idle();
		assertEquals("我的订单", CMHost.texts(main.getWindow().getDecorView()).get(0));
		WebView web = (WebView) main.findViewById(R.id.tc_webview);
		// The orders page is a local HTML file under appFileRoot loaded by file URL; the orders it
		// lists come from the myorders.json saved beside it.
		String index = CMApplication.appFileRoot + "myorders/index.html";
		assertEquals("file://" + index, shadowOf(web).getLastLoadedUrl());
		assertTrue(new File(index).exists());
		assertTrue(TCUtil.file2String(CMApplication.appFileRoot + "myorders/myorders.json").contains("\"order_no\":\"" + LATEST + "\""));

		// The WebView's part: the first page, then the page's link to an order.
		shadowOf(web).pushEntryToHistory("file://" + index);
		String detail = "file://" + CMApplication.appFileRoot + "myorders/guzhangxian.html?id=" + LATEST;
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, detail));
		shadowOf(web).pushEntryToHistory(detail);
		shadowOf(main).clearNextStartedActivities();
		// The link carries order, position and city as path pairs; position 2 arrives in the
		// intent as KEY_ORDER_POSITION.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://chidaobaoApply/order/" + LATEST + "/position/2/city/2"));
		Intent apply = shadowOf(main).getNextStartedActivity();
		assertEquals(CMCDBApplyActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals(2, apply.getIntExtra("KEY_ORDER_POSITION", 0));
		// The first back goes back inside the WebView (one goBack, the 设置 menu text still absent);
		// the second leaves the orders page and brings the main screen back.
		main.onBackPressed();
		CMHost.idle();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(CMHost.texts(main.getWindow().getDecorView()).contains("设置"));
		main.onBackPressed();
		CMHost.idle();
		assertTrue(CMHost.texts(main.getWindow().getDecorView()).contains("设置"));
	}

	@Test
	public void delayIconOpensTheLatestOrderAndTheClaimFormSendsTheClaim() throws Exception {
		CMMainActivity main = openMain();
		main.findViewById(R.id.main_list_head_goto_4container_chidaobao).performClick();
		Activity page = CMHost.follow(main, 500);
		WebView web = (WebView) page.findViewById(R.id.tc_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/myorders/guzhangxian.html?id=" + LATEST));
		// Claims stay recorded on the backend across runs, so a fixed cover could already be used;
		// the first cover with no claim in myorders.json is taken instead.
		int position = freeCover(LATEST);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://chidaobaoApply/order/" + LATEST + "/position/" + position + "/city/2"));
		final Activity form = CMHost.follow(page, 500);
		assertTrue(form instanceof CMCDBApplyActivity);
		View commit = form.findViewById(R.id.cdb_apply_commit);

		fill(form, "1号线", "西门", "6222020200112233");
		// Typing an account makes its clear button visible.
		assertEquals(View.VISIBLE, form.findViewById(R.id.cdb_apply_bankaccount_clear).getVisibility());
		// The sample of step 1 opens a dialog paged "1/3", one page per photo step.
		form.findViewById(R.id.cdb_apply_step1_img).findViewById(R.id.cdb_apply_item_img_sample).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(CMHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1/3"));
		ShadowDialog.getLatestDialog().dismiss();
		// Commit is still disabled before each photo, since all three are needed along with the
		// fields filled above.
		for (int step : PHOTOS) {
			assertFalse(commit.isEnabled());
			takePhoto(form, step);
		}
		// Cached photos are named <order>_<position>_<step>.jpg; for cover 1, step 0 is
		// LATEST_1_0.jpg.
		String photo = CMApplication.appCacheRoot + LATEST + "_" + position + "_0.jpg";
		// The cached step-1 photo has date and make tags and is 850 wide, unlike the 1600-wide
		// image answerCamera writes, so the form processed it before caching.
		ExifInterface exif = new ExifInterface(photo);
		assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
		assertNotNull(exif.getAttribute(ExifInterface.TAG_MAKE));
		assertEquals(850, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
		View step1 = form.findViewById(R.id.cdb_apply_step1_img);
		assertEquals(View.VISIBLE, step1.findViewById(R.id.cdb_apply_item_img_img).getVisibility());
		// Retaking asks for confirmation first; the positive button starts the camera again,
		// answered as before.
		step1.findViewById(R.id.cdb_apply_item_img_remake).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		answerCamera(form);
		assertTrue(commit.isEnabled());

		commit.performClick();
		// The send runs asynchronously, so the test polls until the form finishes.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return form.isFinishing();
			}
		});
		assertTrue(ShadowToast.showedToast("发送成功！"));
		// The gallery folder under the storage root, fixed when the form's class loads (each test has its own root).
		Field dcim = CMCDBApplyActivity.class.getDeclaredField("DCIM_CDB");
		dcim.setAccessible(true);
		File gallery = new File((String) dcim.get(null));
		// After a successful send all three originals are in the gallery as ..._origin.jpg and the
		// cached copies are gone, unlike the refused case below, which keeps them.
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(gallery, LATEST + "_" + position + "_" + i + "_origin.jpg").exists());
			assertFalse(new File(CMApplication.appCacheRoot + LATEST + "_" + position + "_" + i + ".jpg").exists());
		}
		// The new claim appears in myorders.json with its station and status, so the orders file
		// was rewritten after the send.
		JSONObject claim = claimOf(LATEST, position);
		assertEquals("西门", claim.getString("stationName"));
		assertEquals("审核中", claim.getString("status"));
	}

	@Test
	public void theLatestDelayOrderByActivetimeWinsAndNoneOpensThePartnerHome() throws Exception {
		CMMainActivity main = openMain();
		// Among delay orders the latest activetime wins: B over C and A. The hotel order is newer
		// still but has another orderType, so it is passed over.
		String orders = "var orders=[{\"orderType\":\"GuZhangXianOrder\",\"order_no\":\"A\",\"activetime\":\"2026-12-01T09:00:00\"},"
				+ "{\"orderType\":\"GuZhangXianOrder\",\"order_no\":\"B\",\"activetime\":\"2026-12-03T08:00:00\"},"
				+ "{\"orderType\":\"HotelOrder\",\"order_no\":\"H\",\"activetime\":\"2026-12-09T10:00:00\"},"
				+ "{\"orderType\":\"GuZhangXianOrder\",\"order_no\":\"C\",\"activetime\":\"2026-12-02T23:00:00\"}]";
		assertTrue(iconOpens(main, orders).endsWith("/myorders/guzhangxian.html?id=B"));
		// With no delay order at all the icon opens the partner home page instead of an order
		// page.
		assertEquals("http://b2b.metroapp.example/partners/guzhangxian/home",
				iconOpens(main, "var orders=[{\"orderType\":\"HotelOrder\",\"order_no\":\"H\",\"activetime\":\"2026-12-09T10:00:00\"}]"));
	}

	@Test
	public void commitIsEnabledOnlyWithThreePhotosABankAccountALineAndAStationAndEntriesAreRestored() throws Exception {
		// Cover 9 of the latest order, with the form opened directly as an order page's link
		// would.
		Activity form = openForm(LATEST, 9, 2);
		View commit = form.findViewById(R.id.cdb_apply_commit);
		for (int step : PHOTOS) {
			takePhoto(form, step);
		}
		// Photos alone leave commit disabled.
		assertFalse(commit.isEnabled());
		fill(form, "2号线", null, "6222020200112233");
		// A line and an account without a station still leave it disabled.
		assertFalse(commit.isEnabled());
		fill(form, null, "南门", null);
		assertTrue(commit.isEnabled());
		// The clear button empties the account, which disables commit again.
		form.findViewById(R.id.cdb_apply_bankaccount_clear).performClick();
		assertFalse(commit.isEnabled());
		fill(form, null, null, "6222020200119999");
		assertTrue(commit.isEnabled());
		form.finish();

		// Restarting with the same intent restores line, station, account and photos for that
		// order and position, so commit is enabled at once.
		form = CMHost.start(form.getIntent());
		assertEquals("2号线", ((TextView) form.findViewById(R.id.cdb_apply_spinner_line).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("南门", ((TextView) form.findViewById(R.id.cdb_apply_spinner_station).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("6222020200119999", ((EditText) form.findViewById(R.id.cdb_apply_bankaccount)).getText().toString());
		assertEquals(View.VISIBLE, form.findViewById(R.id.cdb_apply_step2_img2).findViewById(R.id.cdb_apply_item_img_img).getVisibility());
		assertTrue(form.findViewById(R.id.cdb_apply_commit).isEnabled());
	}

	@Test
	public void aClaimForAnotherCitysOrderIsRefused() throws Exception {
		// A city 3 order while city 2 is installed: the form shows a toast naming both cities and
		// finishes before any input.
		Activity form = openForm(OTHER_CITY, 1, 3);
		CMHost.idle();
		assertEquals("您目前使用的是 云川，请您切换到购买迟到宝的城市 柳湾，再尝试申请理赔。", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
	}

	@Test
	public void aRefusedClaimShowsTheErrmsgAndKeepsThePhotos() throws Exception {
		// Cover 1 of this order is already claimed on the backend, so the send is refused.
		final Activity form = openForm(CLAIMED, 1, 2);
		for (int step : PHOTOS) {
			takePhoto(form, step);
		}
		fill(form, "1号线", "西门", "6222020200112233");
		form.findViewById(R.id.cdb_apply_commit).performClick();
		// The alert joins the backend's errmsg with a note that the photos were kept, and the form
		// stays open.
		CMHost.waitForAlert();
		assertEquals("该份保障已申请过理赔\n您拍摄的照片已保存，下次可以直接申请赔款。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		// Both the cached photo and its _origin copy remain in appCacheRoot rather than moving to
		// the gallery, so a later claim can reuse them.
		assertTrue(new File(CMApplication.appCacheRoot + CLAIMED + "_1_2.jpg").exists());
		assertTrue(new File(CMApplication.appCacheRoot + CLAIMED + "_1_2_origin.jpg").exists());
	}

	/** City 2 installed as the city list would, the test identity signed in. */
	private static Context installCity() throws Exception {
		// Installs city 2, then saves the identity read by LocalIdentity as the signed-in user of
		// package com.tc.cm.
		CMHost.install(2);
		Context app = RuntimeEnvironment.getApplication();
		Properties id = LocalIdentity.read();
		new TCUserInfo(id.getProperty("uid"), id.getProperty("openid"), id.getProperty("unionid"), id.getProperty("nickname"), "com.tc.cm").save(app);
		return app;
	}

	/** The app started from its launcher; the main screen, once the orders are saved. */
	private static CMMainActivity openMain() throws Exception {
		installCity();
		Activity main = CMHost.launch(500);
		// The claim helpers and the order entries read myorders.json, so the main screen counts as
		// ready only once that file exists.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TCUtil.isFileExist(CMApplication.appFileRoot + "myorders/myorders.json");
			}
		});
		return (CMMainActivity) main;
	}

	/** The form as an order page's app://chidaobaoApply/ link opens it. */
	private static Activity openForm(String order, int position, int city) throws Exception {
		Context app = installCity();
		return CMHost.start(new Intent(app, CMCDBApplyActivity.class).putExtra("KEY_ORDER_ID", order)
				.putExtra("KEY_ORDER_POSITION", position).putExtra("KEY_ORDER_CITY_ID", city));
	}

	private static String iconOpens(CMMainActivity main, String orders) throws Exception {
		// Overwrites the saved orders with the given text, so the icon chooses among exactly these
		// orders.
		TCUtil.inputStream2File(new java.io.ByteArrayInputStream(orders.getBytes("UTF-8")), CMApplication.appFileRoot + "myorders/myorders.json");
		main.findViewById(R.id.main_list_head_goto_4container_chidaobao).performClick();
		final CMMainActivity m = main;
		// A one-element array lets the anonymous Callable hand the found intent back out; polling
		// is needed because the activity is not started within the click.
		final Intent[] next = new Intent[1];
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (next[0] = shadowOf(m).getNextStartedActivity()) != null;
			}
		});
		return next[0].getStringExtra("WEBVIEW_URL");
	}

	/** Picks the line and the station from the spinners and types the bank account (null: left as it is). */
	private static void fill(Activity form, String line, String station, String account) {
		if (line != null) {
			pick((Spinner) form.findViewById(R.id.cdb_apply_spinner_line), line);
		}
		if (station != null) {
			pick((Spinner) form.findViewById(R.id.cdb_apply_spinner_station), station);
		}
		if (account != null) {
			((EditText) form.findViewById(R.id.cdb_apply_bankaccount)).setText(account);
		}
	}

	/**
	 * Looks for the row whose text1 equals the text by asking the adapter for each view, since a
	 * closed Spinner has no row views; it selects that row and idles so selection listeners run,
	 * and fails if no row matches.
	 */
	private static void pick(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++) {
			View row = spinner.getAdapter().getView(i, null, spinner);
			if (text.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
				spinner.setSelection(i);
				CMHost.idle();
				return;
			}
		}
		throw new AssertionError(text + " not offered");
	}

	/** Taps the step's camera button and answers the camera intent as the camera app does. */
	private static void takePhoto(Activity form, int step) throws Exception {
		form.findViewById(step).findViewById(R.id.cdb_apply_item_img_camera).performClick();
		answerCamera(form);
		// The retake button becoming visible shows that the photo was accepted.
		assertEquals(View.VISIBLE, form.findViewById(step).findViewById(R.id.cdb_apply_item_img_remake).getVisibility());
	}

	/** The camera app's part: a JPEG written to EXTRA_OUTPUT, then RESULT_OK. */
	private static void answerCamera(Activity form) throws Exception {
		// Idles first so the form has issued its camera intent before the intent is read.
		CMHost.idle();
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 1600×1200 RGB image with an orange rectangle, saved as JPEG to the file path of the
		// intent's EXTRA_OUTPUT Uri.
		BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(200, 200, 800, 600);
		g.dispose();
		ImageIO.write(image, "jpg", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// RESULT_OK with no data intent, since the photo is already in the file the form asked
		// for.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		CMHost.idle();
	}

	/** The first cover of the order that has no claim yet (covers are used up until the stub server restarts). */
	private static int freeCover(String order) throws Exception {
		// Tries covers 1 to 10 in order; if covers 1 and 2 already have claims, 3 is returned.
		for (int i = 1; i <= 10; i++) {
			if (claimOf(order, i) == null) {
				return i;
			}
		}
		throw new AssertionError("no unclaimed cover left on " + order + ": restart the stub server (bash stubs/start.sh --restart)");
	}

	private static JSONObject claimOf(String order, int position) throws Exception {
		// substring(11) drops the 11-character prefix "var orders=" so that the rest parses as a
		// JSON array.
		JSONArray orders = new JSONArray(TCUtil.file2String(CMApplication.appFileRoot + "myorders/myorders.json").substring(11));
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			if (o.getString("order_no").equals(order)) {
				JSONArray claims = o.getJSONArray("claims");
				for (int j = 0; j < claims.length(); j++) {
					// Claims are matched by orderidx against the cover position; null comes back
					// when the order or that claim is absent.
					if (claims.getJSONObject(j).getInt("orderidx") == position) {
						return claims.getJSONObject(j);
					}
				}
			}
		}
		return null;
	}
}
