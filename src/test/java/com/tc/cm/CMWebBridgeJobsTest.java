package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tc.net.TCNetUtil;
import com.tc.cm.activity.CMBookingActivity;
import com.tc.cm.activity.CMCDBApplyActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.wxapi.WXPayEntryActivity;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** The jobs of the web pages' bridge: CMWebAppActivity opened as the app opens it, handed the URLs and calls a page makes. */
@RunWith(RobolectricTestRunner.class)
public class CMWebBridgeJobsTest {

	/**
	 * CMWebBridgeRulesTest opens and loads this same page before each of its tests.
	 */
	static final String PAGE = "https://service.metroapp.example/apps/metro/promo/5.html";

	/** A web page as the app opens one. */
	static Activity open(String url) {
		// The page URL travels in the WEBVIEW_URL extra, the same key the tests read back from
		// intents that pages start.
		return CMHost.start(new Intent(RuntimeEnvironment.getApplication(), CMWebAppActivity.class).putExtra("WEBVIEW_URL", url));
	}

	static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.tc_webview);
	}

	/** The page loads: started, a resource, finished. */
	static void load(Activity activity, String url) {
		// Robolectric's WebView loads nothing, so the client's callbacks are called directly in
		// the order a real load fires them; the idle then runs any work they posted.
		WebViewClient client = shadowOf(web(activity)).getWebViewClient();
		client.onPageStarted(web(activity), url, null);
		client.onLoadResource(web(activity), url);
		client.onPageFinished(web(activity), url);
		CMHost.idle();
	}

	/** The page navigates to the URL; true when the app took it. */
	static boolean go(Activity activity, String url) {
		// True means the app handled the URL itself; false leaves the WebView to load it.
		boolean taken = shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url);
		CMHost.idle();
		return taken;
	}

	/** The tcapp://result.to.app/ URL carrying these actions (a JSON array), as a page makes it. */
	static String toApp(String actions) throws Exception {
		// The JSON is URL-encoded and those bytes are Base64-encoded on one line after the 0&
		// prefix. For example, [] becomes %5B%5D, which encodes to JTVCJTVE.
		return "tcapp://result.to.app/0&" + Base64.encodeToString(URLEncoder.encode(actions, "UTF-8").getBytes("UTF-8"), Base64.NO_WRAP);
	}

	/** The JSON the app last sent to the page through TCJsBridge.sendToWeb. */
	static JSONObject sentToWeb(Activity activity) throws Exception {
		String url = shadowOf(web(activity)).getLastLoadedUrl();
		// If the last load was anything else, the assertion fails and shows that URL.
		assertTrue(url, url.startsWith("javascript:TCJsBridge.sendToWeb('"));
		// Drops the call prefix and the three closing characters after the payload, then decodes
		// the URL-safe Base64 and parses the UTF-8 text as JSON.
		String b64 = url.substring("javascript:TCJsBridge.sendToWeb('".length(), url.length() - 3);
		return new JSONObject(new String(Base64.decode(b64, Base64.URL_SAFE), "UTF-8"));
	}

	@Test
	public void homePageDetailIsFavouredAndShared() throws Exception {
		CMHost.install(3);
		CMMainActivity main = (CMMainActivity) CMHost.startMain();
		// Builds the detail-page intent for main-page item 5; favourites are keyed by that number,
		// as isMainPageDetailFavorite(detail, 5) later checks.
		Activity detail = CMHost.start(CMMainFragment.getMainPageActionIntent(main, 5, PAGE, true));
		View fav = detail.findViewById(R.id.tc_action_bar_right_btn);
		View share = detail.findViewById(R.id.tc_action_bar_right_second_btn);
		// Favourite and share stay disabled until the page reports that it has finished loading.
		assertFalse(fav.isEnabled());
		load(detail, PAGE);
		assertTrue(fav.isEnabled() && share.isEnabled());
		fav.performClick();
		assertTrue(fav.isSelected());
		main.showRight();
		CMHost.idle();
		main.findViewById(R.id.cm_right_favorite).performClick();
		// Idling for 100 ms lets the right panel fill its favourite list before its texts are
		// read.
		CMHost.idleFor(100);
		// Robolectric's WebView gives the page's URL as its title.
		assertTrue(CMHost.texts(main.findViewById(R.id.cm_right_listview)).contains(PAGE));
		// A second click on the favourite button removes the entry again.
		fav.performClick();
		assertFalse(CMRightFragment.isMainPageDetailFavorite(detail, 5));

		share.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_recommend_dialog_weixin).performClick();
		CMHost.idle();
		// The newest entry in SENT is the share just made; its title and webpage URL both come
		// from the page.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
		assertEquals(PAGE, req.message.title);
		assertEquals(PAGE, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		share.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_recommend_dialog_mail).performClick();
		// The mail option starts a chooser, so the mail intent itself sits in the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(PAGE, mail.getStringExtra(Intent.EXTRA_SUBJECT));

		String fangdaobao = "https://b2b.metroapp.example/partners/baochun/?type=fangdaobao";
		// Item 6 is opened with false as the last argument. For this partner page the action bar
		// shows the app's own label, and the favourite button stores nothing.
		detail = CMHost.start(CMMainFragment.getMainPageActionIntent(main, 6, fangdaobao, false));
		load(detail, fangdaobao);
		assertEquals("手机防盗宝", ((TextView) detail.findViewById(R.id.tc_action_bar_title)).getText().toString());
		detail.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertFalse(CMRightFragment.isMainPageDetailFavorite(detail, 6));
	}

	@Test
	public void pageActionsAreAnsweredFromTheApp() throws Exception {
		CMHost.install(3);
		Activity page = open(PAGE);
		load(page, PAGE);
		// The two actions in one URL run in order: newuser carries the phone number, then
		// getuserphone answers the page with it.
		assertTrue(go(page, toApp("[{\"action\":\"newuser\",\"data\":\"13800000000\"},{\"action\":\"getuserphone\"}]")));
		assertEquals("13800000000", sentToWeb(page).getString("data"));
		// have_new_order makes the app write myorders/myorders.json under appFileRoot after go
		// returns, so waitFor polls until the file exists.
		go(page, toApp("[{\"action\":\"have_new_order\"}]"));
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(CMApplication.appFileRoot + "myorders/myorders.json").isFile();
			}
		});

		// With data false, getuserid answers only with a bare setuserid action; with true, it
		// first starts a sign-in screen.
		go(page, toApp("[{\"action\":\"getuserid\",\"data\":\"false\"}]"));
		assertEquals("{\"action\":\"setuserid\"}", sentToWeb(page).toString());
		go(page, toApp("[{\"action\":\"getuserid\",\"data\":\"true\"}]"));
		// The started sign-in activity is run, and clicking its WeChat login button signs the user
		// in; the app then answers the page with the user id and a signature.
		Activity bind = CMHost.start(shadowOf(page).getNextStartedActivity());
		bind.findViewById(R.id.tc_weixin_login_btn).performClick();
		CMHost.idle();
		assertEquals("20140001", sentToWeb(page).getString("data"));
		// sign is the upper-cased TCNetUtil.toMd5 of the user id followed by a second fixed
		// string.
		assertEquals(TCNetUtil.toMd5("20140001oTestUser0000000000000001").toUpperCase(), sentToWeb(page).getString("sign"));

		go(page, toApp("[{\"action\":\"getcityid\"}]"));
		// The answer is 3, matching the id given to CMHost.install.
		assertEquals("3", sentToWeb(page).getString("data"));
		go(page, toApp("[{\"action\":\"getcityinfo\",\"data\":\"2\"}]"));
		assertEquals("0870", sentToWeb(page).getString("areacode"));
		assertEquals("云川", sentToWeb(page).getString("cityname"));
		// An unknown city id still gets an answer, with an empty cityname.
		go(page, toApp("[{\"action\":\"getcityinfo\",\"data\":\"99\"}]"));
		assertEquals("", sentToWeb(page).getString("cityname"));

		// disableBack hides the action bar's back button, and the back key then leaves the page
		// open.
		go(page, toApp("[{\"action\":\"disableBack\"}]"));
		assertFalse(page.findViewById(R.id.tc_action_bar_left_btn).isShown());
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());

		Activity main = CMHost.startMain();
		// myorders finishes the page and opens 我的订单 in the main activity; the 500 ms idle lets
		// that screen show before its texts are read.
		go(page, toApp("[{\"action\":\"myorders\"}]"));
		assertTrue(page.isFinishing());
		CMHost.idleFor(500);
		assertTrue(CMHost.texts(main.getWindow().getDecorView()).contains("我的订单"));

		page = open(PAGE);
		// With data false the action shows the confirmation at once; the page finishes only after
		// its negative button is pressed.
		go(page, toApp("[{\"action\":\"canCancelOrderInput\",\"data\":\"false\"}]"));
		assertEquals("购买订单尚未提交，返回将放弃填写", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(page.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		CMHost.idle();
		assertTrue(page.isFinishing());
		page = open(PAGE);
		// backToDetail finishes the page with no prompt.
		go(page, toApp("[{\"action\":\"backToDetail\"}]"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void pagesSignInFirstThenGoOn() throws Exception {
		CMHost.install(3);
		String order = "https://b2b.metroapp.example/partners/guzhangxian/order?cityId=3";
		Activity page = open(PAGE);
		load(page, PAGE);
		// checkUserLogin/jumpto/ carries a URL-encoded target; with no user signed in, the app
		// first starts the sign-in screen.
		go(page, "app://checkUserLogin/jumpto/" + URLEncoder.encode(order, "UTF-8"));
		Activity bind = CMHost.start(shadowOf(page).getNextStartedActivity());
		bind.findViewById(R.id.tc_weixin_login_btn).performClick();
		// After sign-in the first page finishes, and follow picks up the page it started.
		Activity next = CMHost.follow(page, 1000);
		// The newest delay-insurance order of the signed-in user (stubs/data/orders.txt).
		assertEquals("file://" + CMApplication.appFileRoot + "/myorders/guzhangxian.html?id=20261205900003", next.getIntent().getStringExtra("WEBVIEW_URL"));
		assertTrue(page.isFinishing());

		String other = "https://service.metroapp.example/apps/metro/trip.html?open_new_window=true";
		// Once a user is signed in, jumpto opens a target with open_new_window=true in a new page
		// and loads any other target in the same WebView.
		go(next, "app://checkUserLogin/jumpto/" + URLEncoder.encode(other, "UTF-8"));
		assertEquals(other, shadowOf(next).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
		go(next, "app://checkUserLogin/jumpto/" + URLEncoder.encode(PAGE, "UTF-8"));
		assertEquals(PAGE, shadowOf(web(next)).getLastLoadedUrl());
	}

	@Test
	public void hotelRoomNeedsASignedInUser() throws Exception {
		CMHost.install(3);
		Activity hotel = CMHost.start(CMMainFragment.getMainPageActionIntent(RuntimeEnvironment.getApplication(), 0, "app://poiDetail/7102/hotel", false));
		load(hotel, CMWebAppActivity.getDetailURL("hotel"));
		assertEquals("javascript:showPoi('7102')", shadowOf(web(hotel)).getLastLoadedUrl());
		// The page's JavaScript interface is fetched from the WebView and getPoi is called
		// reflectively, as the page script would, to hand the app the POI and its rooms;
		// setAccessible covers a bridge class that is not public.
		Object bridge = shadowOf(web(hotel)).getJavascriptInterface("androidJavascriptBridge");
		Method getPoi = bridge.getClass().getMethod("getPoi", String.class);
		getPoi.setAccessible(true);
		getPoi.invoke(bridge, "{\"stationId\":301,\"category\":\"hotel\",\"poiId\":7102,\"name\":\"云川广场大酒店\",\"latitude\":25.04,"
				+ "\"longitude\":102.71,\"images\":\"\",\"hotelId\":\"7102\",\"hotelType\":\"1\",\"rooms\":[{\"roomCode\":\"710201\",\"name\":\"标准大床房\",\"price\":\"268.00\"}]}");
		// getRoomId first requires sign-in; only after the WeChat login does the app start
		// CMBookingActivity with the uid and the room code.
		go(hotel, "app://getRoomId/710201");
		Activity bind = CMHost.start(shadowOf(hotel).getNextStartedActivity());
		bind.findViewById(R.id.tc_weixin_login_btn).performClick();
		CMHost.idle();
		Intent booking = shadowOf(hotel).getNextStartedActivity();
		assertEquals(CMBookingActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("20140001", booking.getStringExtra("uid"));
		assertEquals("710201", booking.getStringExtra("KEY_ROOM_ID"));
	}

	@Test
	public void paymentsAnswerUnpaid() throws Exception {
		CMHost.boot();
		// An ActivityController is used instead of open so that the test can pause and resume the
		// activity around the payment screen.
		ActivityController<CMWebAppActivity> controller = Robolectric.buildActivity(CMWebAppActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CMWebAppActivity.class).putExtra("WEBVIEW_URL", PAGE)).setup();
		final CMWebAppActivity page = controller.get();
		load(page, PAGE);
		go(page, toApp("[{\"action\":\"wxpay\",\"data\":{\"appid\":\"wx\",\"partnerid\":\"19\",\"prepayid\":\"wx201412\",\"noncestr\":\"5K\","
				+ "\"timestamp\":\"1412000000\",\"package\":\"Sign=WXPay\",\"sign\":\"C380\"}}]"));
		// wxpay sends a PayReq built from the action's data object.
		assertEquals("wx201412", ((PayReq) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1)).prepayId);
		controller.pause();
		// The next started activity is WXPayEntryActivity; run, it finishes at once, and on resume
		// the app tells the page that the payment did not succeed.
		Intent answer = shadowOf(page).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertTrue(CMHost.start(answer).isFinishing());
		controller.resume();
		assertEquals("javascript:ws_secure_pay_success(false)", shadowOf(web(page)).getLastLoadedUrl());

		// Three entries are pushed onto the history so the page has somewhere to go back to; after
		// the alipay_mobile action the app goes back exactly once.
		for (String url : new String[] {PAGE, PAGE + "?hotel", PAGE + "?order"}) {
			shadowOf(web(page)).pushEntryToHistory(url);
		}
		go(page, toApp("[{\"action\":\"alipay_mobile\",\"data\":\"partner=\\\"2088\\\"&total_fee=\\\"0.01\\\"\"}]"));
		// The alipay_mobile action answers only after go returns, so the test polls until goBack
		// has been invoked.
		CMHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web(page)).getGoBackInvocations() > 0;
			}
		});
		assertEquals(1, shadowOf(web(page)).getGoBackInvocations());
	}

	@Test
	public void delayInsurancePageSharesAndOpensTheClaimForm() throws Exception {
		CMHost.boot();
		String cdb = "https://b2b.metroapp.example/partners/guzhangxian/?cityId=3";
		Activity page = open(cdb);
		load(page, cdb);
		// cdbMainPageLoaded sets the action bar title to 迟到宝.
		go(page, "app://cdbMainPageLoaded/");
		assertEquals("迟到宝", ((TextView) page.findViewById(R.id.tc_action_bar_title)).getText().toString());

		page.findViewById(R.id.tc_action_bar_right_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_recommend_dialog_sina).performClick();
		// The Weibo choice starts an activity for a result. Its result code is handed back as
		// onActivityResult would deliver it, after which the app posts a status ending in the
		// cm_cdb_share_url string.
		ShadowActivity.IntentForResult bind = shadowOf(page).getNextStartedActivityForResult();
		Activity sina = CMHost.start(bind.intent);
		shadowOf(page).receiveResult(bind.intent, shadowOf(sina).getResultCode(), null);
		CMHost.idle();
		assertTrue(StatusesAPI.POSTED.get(StatusesAPI.POSTED.size() - 1).endsWith(page.getString(R.string.cm_cdb_share_url)));

		go(page, "app://share/chidaobao");
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_recommend_dialog_mail).performClick();
		Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

		// Path segments come in key/value pairs; orderidx arrives as the int extra
		// KEY_ORDER_POSITION.
		go(page, "app://chidaobaoApply/orderid/20260101000001/orderidx/2/cityid/3");
		Intent apply = shadowOf(page).getNextStartedActivity();
		assertEquals(CMCDBApplyActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals("20260101000001", apply.getStringExtra("KEY_ORDER_ID"));
		assertEquals(2, apply.getIntExtra("KEY_ORDER_POSITION", 0));
	}
}
