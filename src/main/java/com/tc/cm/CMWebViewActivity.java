/*
 * Hosts one TCWebViewFragment in a simple container. Once the fragment reports it is set up, the
 * activity loads WEBVIEW_URL, unless the subclass's onTCWebViewFragmentInit has done its own
 * loading. The action bar gets a back button and a title from the extras. Back walks the page
 * history before leaving the activity.
 */
package com.tc.cm;

import android.os.Bundle;

import com.tc.TCStatusListener;
import com.tc.TCWebViewFragment;

/**
 * A web page in a TCWebViewFragment under the action bar. Extras: WEBVIEW_URL, the page to load;
 * KEY_TITLE (or KEY_TC_TITLE), the title. Back goes back in the page first.
 */
public class CMWebViewActivity extends CMFragmentActivity {

	protected TCWebViewFragment tc_simple_webview_fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);
		tcActivityAbstractClass.setLeftJustBack();
		String title = getIntent().getStringExtra("KEY_TITLE");
		// KEY_TITLE wins over KEY_TC_TITLE. With neither, the action bar title is left as it is.
		if (title == null) {
			title = getIntent().getStringExtra("KEY_TC_TITLE");
		}
		if (title != null) {
			tcActivityAbstractClass.setTitle(title);
		}

		tc_simple_webview_fragment = new TCWebViewFragment();
		// Runs once the page's view is laid out, after the subclass's onCreate.
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean readyOrFinished, Object obj) {
				// A subclass returns true to skip the default load. Without WEBVIEW_URL nothing is
				// loaded.
				if (!onTCWebViewFragmentInit()) {
					String url = getIntent().getStringExtra("WEBVIEW_URL");
					if (url != null) {
						tc_simple_webview_fragment.loadUrl(url);
					}
				}
			}
		});
		fragmentManager.beginTransaction().add(R.id.tc_simple_container, tc_simple_webview_fragment).commit();
	}

	/** Sets up the page once its view exists; true when the subclass has loaded its own URL. */
	protected boolean onTCWebViewFragmentInit() {
		// By default there is no setup of its own, so the intent's URL is loaded.
		return false;
	}

	@Override
	public void onBackPressed() {
		// canGoBack and goBack act on the fragment's page history.
		if (tc_simple_webview_fragment.canGoBack()) {
			tc_simple_webview_fragment.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
