/*
 * Robolectric test that calls TCWebViewFragment's web client by hand. It walks through a clean
 * load, a load that hits an error, the bad-network refresh button and the JavaScript interface's
 * pageRendered. After each step it checks the loading, web and bad-network views and
 * hasLoadResource.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tc.cm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TCApplication.class)
public class TCWebViewFragmentTest {

	static final int CONTAINER = 0x7f990001;

	public static class HostActivity extends TCFragmentActivity {

		/**
		 * Created with the activity and added in onCreate with commitNow, so its view exists once
		 * setup() returns.
		 */
		TCWebViewFragment web = new TCWebViewFragment();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout content = new FrameLayout(this);
			content.setId(CONTAINER);
			setContentView(content);
			fragmentManager.beginTransaction().add(CONTAINER, web).commitNow();
		}
	}

	@Test
	public void theClientDrivesTheLoadingAndBadNetViewsAndHasLoadResource() {
		TCWebViewFragment web = Robolectric.buildActivity(HostActivity.class).setup().get().web;
		View root = web.getView();
		WebView webView = (WebView) root.findViewById(R.id.tc_webview);
		View loading = root.findViewById(R.id.tc_webview_loading);
		View badNet = root.findViewById(R.id.tc_webview_bad_net);
		// The client's callbacks are called directly, in the order a real page load would produce
		// them.
		TCWebViewFragment.TCWebViewClient client = new TCWebViewFragment.TCWebViewClient(web);
		String url = "https://service.metroapp.example/apps/metro/poisv3/hotel.html";

		web.loadUrl(url);
		client.onPageStarted(webView, url, null);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertFalse(web.hasLoadResource());
		// A resource loaded between start and finish makes hasLoadResource true after
		// onPageFinished.
		client.onLoadResource(webView, url + ".js");
		client.onPageFinished(webView, url);
		assertTrue(web.hasLoadResource());
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());

		client.onPageStarted(webView, url, null);
		// After an error within the same load, the later resource does not count and the
		// bad-network view is shown instead.
		client.onReceivedError(webView, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
		client.onLoadResource(webView, url + ".js");
		client.onPageFinished(webView, url);
		assertFalse(web.hasLoadResource());
		assertEquals(View.VISIBLE, badNet.getVisibility());

		// Loading about:blank first means that a matching getLastLoadedUrl afterwards can only
		// come from the refresh reloading url.
		web.loadUrl("about:blank");
		client.onPageStarted(webView, url, null);
		// -2 is the numeric value of WebViewClient.ERROR_HOST_LOOKUP, the same error as above.
		client.onReceivedError(webView, -2, "offline", url);
		root.findViewById(R.id.tc_webview_bad_net_refresh).performClick();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(View.GONE, badNet.getVisibility());

		// Idling lets any work that pageRendered posted to the main looper run; it ends the
		// loading state the refresh left.
		new TCWebViewFragment.TCJavascriptInterface(web).pageRendered();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}
}
