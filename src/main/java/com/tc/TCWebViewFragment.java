/*
 * Hosts a WebView and switches between three sibling views, the page, a loading view and a
 * bad-network view, based on the page client's callbacks. onCreateView inflates the layout, turns
 * on JavaScript and DOM storage, and installs a TCWebViewClient bound to this fragment. That
 * client's callbacks write the shared loadResource, loadError and lastUrl fields and choose which
 * view is visible. lastUrl, set by loadUrl or by a failing load, is what the retry button loads
 * again. A page's script can also end the loading state through TCJavascriptInterface, which moves
 * to the main thread through uiThreadHandler first.
 */
package com.tc;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tc.cm.R;

/**
 * A web view page (tc_webview_fragment_layout) that shows a loading view while a page loads and a
 * bad-network view, with a retry button, when it fails.
 */
public class TCWebViewFragment extends TCFragment {

	private WebView tc_webview;
	private View tc_webview_loading;
	private View tc_webview_bad_net;

	/**
	 * Bound to the main looper, so anything posted here runs on the UI thread, whichever thread
	 * posts it.
	 */
	private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
	private boolean loadResource;
	/**
	 * Set by onReceivedError and cleared by onPageStarted; while it is true, onLoadResource can't
	 * mark the page loaded and onPageFinished leaves the bad-network view in place.
	 */
	private boolean loadError;
	/**
	 * Either the last non-javascript URL asked for or the URL that just failed; while it is null,
	 * the retry button does nothing.
	 */
	private String lastUrl;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_webview_fragment_layout, container, false);
		tc_webview = (WebView) view.findViewById(R.id.tc_webview);
		tc_webview_loading = view.findViewById(R.id.tc_webview_loading);
		tc_webview_bad_net = view.findViewById(R.id.tc_webview_bad_net);
		tc_webview.getSettings().setJavaScriptEnabled(true);
		tc_webview.getSettings().setDomStorageEnabled(true);
		// Without a TCWebViewClient the loading and bad-network views never change after the first
		// load.
		tc_webview.setWebViewClient(new TCWebViewClient(this));
		view.findViewById(R.id.tc_webview_bad_net_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (lastUrl != null) {
					loadUrl(lastUrl);
				}
			}
		});
		return view;
	}

	/** Loads a page (showing the loading view) or runs a "javascript:" URL in the current page. */
	public void loadUrl(String url) {
		// A javascript: URL runs inside the current page, so it neither replaces the retry target
		// nor shows the loading view.
		if (!url.startsWith("javascript:")) {
			lastUrl = url;
			showLoadingView();
		}
		tc_webview.loadUrl(url);
	}

	public void reload() {
		showLoadingView();
		tc_webview.reload();
	}

	public boolean canGoBack() {
		return tc_webview.canGoBack();
	}

	public void goBack() {
		tc_webview.goBack();
	}

	/** The page title, "" before there is one. */
	public String getTitle() {
		String title = tc_webview.getTitle();
		return title == null ? "" : title;
	}

	public void clearHistory() {
		tc_webview.clearHistory();
	}

	public void clearCache() {
		tc_webview.clearCache(true);
	}

	/** Whether the current page has loaded resources: false while it starts and after an error. */
	public boolean hasLoadResource() {
		return loadResource;
	}

	public void showLoadSuccessView() {
		tc_webview.setVisibility(View.VISIBLE);
		tc_webview_loading.setVisibility(View.GONE);
		tc_webview_bad_net.setVisibility(View.GONE);
	}

	/**
	 * Leaves the WebView's own visibility unchanged, so a page already shown stays under the
	 * loading view; only showBadNetView hides it and only showLoadSuccessView shows it again.
	 */
	private void showLoadingView() {
		tc_webview_loading.setVisibility(View.VISIBLE);
		tc_webview_bad_net.setVisibility(View.GONE);
	}

	private void showBadNetView() {
		// INVISIBLE rather than GONE keeps the WebView in the layout with its size.
		tc_webview.setVisibility(View.INVISIBLE);
		tc_webview_loading.setVisibility(View.GONE);
		tc_webview_bad_net.setVisibility(View.VISIBLE);
	}

	/** A picture of the page: the whole page (wholePage) or the part on screen; null before layout. */
	public Bitmap getViewShot(boolean wholePage) {
		int width = tc_webview.getWidth();
		// For the whole page, content height times the current scale gives view pixels: 2000 at
		// scale 1.5 makes a bitmap 3000 pixels tall.
		int height = wholePage ? (int) (tc_webview.getContentHeight() * tc_webview.getScale()) : tc_webview.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (!wholePage) {
			// Shifting by the scroll offset puts the part on screen at the bitmap's origin.
			canvas.translate(-tc_webview.getScrollX(), -tc_webview.getScrollY());
		}
		tc_webview.draw(canvas);
		return bitmap;
	}

	/** A handler of the main thread (the page's script calls come on another one). */
	public Handler getUIThreadHandler() {
		return uiThreadHandler;
	}

	/** Sets the page client; it should extend TCWebViewClient so the loading views keep working. */
	public void setTCWebViewClient(TCWebViewClient client) {
		tc_webview.setWebViewClient(client);
	}

	public void setWebChromeClient(WebChromeClient client) {
		tc_webview.setWebChromeClient(client);
	}

	@SuppressLint("JavascriptInterface")
	public void addJavascriptInterface(Object object, String name) {
		tc_webview.addJavascriptInterface(object, name);
	}

	/** The page client that drives the fragment's loading and bad-network views. */
	public static class TCWebViewClient extends WebViewClient {

		private TCWebViewFragment fragment;

		public TCWebViewClient(TCWebViewFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Every new page starts from a clean state: both flags are reset and the loading view is
		 * shown, a retry after an error included.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			fragment.loadResource = false;
			fragment.loadError = false;
			fragment.showLoadingView();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			// After an error, late resource loads of the failed page must not mark it as loaded.
			if (!fragment.loadError) {
				fragment.loadResource = true;
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			fragment.loadError = true;
			fragment.loadResource = false;
			// The retry button then loads the URL that failed rather than the one last requested.
			fragment.lastUrl = failingUrl;
			fragment.showBadNetView();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Without this check, a finished error page would replace the bad-network view with
			// the WebView.
			if (!fragment.loadError) {
				fragment.showLoadSuccessView();
			}
		}
	}

	/** The page's bridge object; subclasses add their own @JavascriptInterface methods. */
	public static class TCJavascriptInterface {

		private TCWebViewFragment fragment;

		public TCJavascriptInterface(TCWebViewFragment fragment) {
			this.fragment = fragment;
		}

		/** The page says it has rendered: the page is shown. */
		@JavascriptInterface
		public void pageRendered() {
			// Views may only be touched on the main thread, so the change is posted there instead
			// of being made directly.
			fragment.getUIThreadHandler().post(new Runnable() {

				@Override
				public void run() {
					fragment.showLoadSuccessView();
				}
			});
		}
	}
}
