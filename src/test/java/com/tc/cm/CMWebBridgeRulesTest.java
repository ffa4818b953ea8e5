package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.tc.cm.activity.CMWebAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The rules of the web pages' bridge in CMWebAppActivity's page client. */
@RunWith(RobolectricTestRunner.class)
public class CMWebBridgeRulesTest {

	private Activity page;

	@Before
	public void open() {
		CMHost.boot();
		page = CMWebBridgeJobsTest.open(CMWebBridgeJobsTest.PAGE);
		CMWebBridgeJobsTest.load(page, CMWebBridgeJobsTest.PAGE);
	}

	private String lastLoaded() {
		return shadowOf(CMWebBridgeJobsTest.web(page)).getLastLoadedUrl();
	}

	/** The analytics events logged so far, one a line. */
	private String tracked() {
		StringBuilder messages = new StringBuilder();
		// The log collects every event logged since the test began, so each check looks at the
		// whole run so far.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TCTrackAgent")) {
			messages.append(item.msg).append('\n');
		}
		return messages.toString();
	}

	@Test
	public void resultToAppCarriesBase64OfAnUrlEncodedJsonArray() throws Exception {
		// message.for.app is answered by asking the page's bridge to fetch its messages.
		assertTrue(CMWebBridgeJobsTest.go(page, "tcapp://message.for.app/"));
		assertEquals("javascript:TCJsBridge.fetchMessages();", lastLoaded());

		// The second "&" part is standard Base64 of the URL-encoded JSON; the answer is URL-safe Base64 on one line.
		String json = "[{\"action\":\"newuser\",\"data\":\"138 ~?>\"},{\"action\":\"getuserphone\"}]";
		String b64 = Base64.encodeToString(java.net.URLEncoder.encode(json, "UTF-8").getBytes("UTF-8"), Base64.NO_WRAP);
		assertTrue(CMWebBridgeJobsTest.go(page, "tcapp://result.to.app/1&" + b64));
		assertEquals("138 ~?>", CMWebBridgeJobsTest.sentToWeb(page).getString("data"));
		// The data contains a space and ~?>, which URL encoding changes; the answer must contain
		// no + or /, the two characters of standard Base64 that URL-safe Base64 replaces.
		assertFalse(lastLoaded().contains("+") || lastLoaded().contains("/"));
	}

	@Test
	public void gaAndFlurryTakeKeyValuePairs() throws Exception {
		// The path holds URL-encoded values in category, action and label pairs, and the event is
		// logged as category / action / label.
		CMWebBridgeJobsTest.go(page, "app://ga/event/category/%E5%BC%80%E6%88%BF%E9%A1%B5/action/%E7%BF%BB%E9%A1%B5/label/top");
		assertTrue(tracked().contains("开房页 / 翻页 / top\n"));
		// A pageview with an empty label logs only the action, as the screen name.
		CMWebBridgeJobsTest.go(page, "app://ga/pageview/action/%E7%BF%BB%E9%A1%B5%E6%BB%91%E5%8A%A8%E6%90%9C%E7%B4%A2%E9%A1%B5/label/");
		assertTrue(tracked().contains("google screen 翻页滑动搜索页\n"));
		// The segment after flurry names the event, and the segments after it form key/value
		// pairs.
		CMWebBridgeJobsTest.go(page, "app://flurry/POIInfoShare/from/list");
		assertTrue(tracked().contains("flurry POIInfoShare {from=list}\n"));
		// A key without its value is left out.
		assertTrue(CMWebBridgeJobsTest.go(page, "app://flurry/POIInfoShare/from/list/page"));
		// The last logged line is still the earlier event, showing that the lone trailing key was
		// dropped.
		assertTrue(tracked().endsWith("flurry POIInfoShare {from=list}\n"));
	}

	@Test
	public void openNewWindowOpensANewPage() throws Exception {
		String link = "https://service.metroapp.example/apps/metro/trip.html?open_new_window=true";
		// open_new_window=true in the query makes the app take the link and start a new
		// CMWebAppActivity with it.
		assertTrue(CMWebBridgeJobsTest.go(page, link));
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(CMWebAppActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getStringExtra("WEBVIEW_URL"));

		// Without that parameter the WebView loads the link itself, and no activity is started.
		assertFalse(CMWebBridgeJobsTest.go(page, "https://service.metroapp.example/apps/metro/trip.html"));
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
