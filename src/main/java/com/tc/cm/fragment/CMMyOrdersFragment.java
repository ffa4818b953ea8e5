/*
 * Shows the user's orders in a web view over local pages and fetches fresh orders in the
 * background. getOrders copies the pages out of the assets, posts the user and phone to the orders
 * service, and saves the answer beside the pages. onCreateView starts that fetch, and loads the
 * saved copy as soon as the web view is ready. isPageLoaded stops an early-finishing fetch from
 * reloading a page that is not there yet. shouldReloadWhenResume reloads the page after a claim
 * screen opened from it.
 */
package com.tc.cm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tc.TCStatusListener;
import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.activity.CMCDBApplyActivity;
import com.tc.net.TCNetUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "我的订单": the local pages in appFileRoot/myorders/ (copied out of the assets) showing the
 * orders that getOrders saved in myorders.json.
 */
public class CMMyOrdersFragment extends CMBaseMainFragment {

	private static final String ORDERS_URL = "https://b2b.metroapp.example/partners/orders";
	private static final String MY_ORDERS_DIR = "myorders/";
	private static final String MY_ORDERS_FILE = MY_ORDERS_DIR + "myorders.json";
	private static final String MY_ORDERS_PAGE = MY_ORDERS_DIR + "index.html";
	/** Exactly 11 characters: the readers drop them with substring(11). */
	private static final String MY_ORDERS_PREFIX = "var orders=";

	private TCWebViewFragment tc_simple_webview_fragment;
	/**
	 * Set once initWebView has loaded the page; before that, a finished fetch has no page to
	 * reload.
	 */
	private boolean isPageLoaded;
	/**
	 * Set when a claim link opens CMCDBApplyActivity, and cleared on the next onResume.
	 */
	private boolean shouldReloadWhenResume;

	/**
	 * Fetches the orders of the signed-in user and of the phone (either may be missing) off the UI
	 * thread and saves them in appFileRoot/myorders/myorders.json. The listener, if any, is called
	 * on the UI thread with (true, the orders as a JSONArray), or (false, null) when the fetch
	 * failed and the saved orders were kept.
	 */
	public static void getOrders(final Context context, final String phone, final TCStatusListener listener) {
		new AsyncTask<Void, Void, JSONArray>() {

			@Override
			protected JSONArray doInBackground(Void... params) {
				// Copies on every fetch, overwriting the pages so they always match the assets.
				copyPages(context);
				Map<String, Object> form = new HashMap<String, Object>();
				TCUserInfo userInfo = TCUserInfo.getSavedUserInfo(context);
				// Without a saved user only the phone is sent; the sign is the uppercased MD5 of
				// the uid followed by the openid.
				if (userInfo != null && userInfo.getUID() != null) {
					form.put("uid", userInfo.getUID());
					form.put("sign", TCNetUtil.toMd5(userInfo.getUID() + userInfo.getOpenid()).toUpperCase());
				}
				form.put("phone", phone);
				String response = TCNetUtil.httpPost2String(ORDERS_URL, form, true);
				if (response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// Only errno 0 counts; any other errno, a parse error or a failed write
						// returns null and leaves the old file in place.
						if (jsonObject.getInt("errno") == 0) {
							// Saved as "var orders=" followed by the array's JSON and nothing
							// else, which is why readers drop exactly the prefix's 11 characters.
							JSONArray orders = jsonObject.getJSONArray("orders");
							if (writeFile(new ByteArrayInputStream((MY_ORDERS_PREFIX + orders.toString()).getBytes("UTF-8")),
									CMApplication.appFileRoot + MY_ORDERS_FILE)) {
								return orders;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONArray orders) {
				if (listener != null) {
					// status is true exactly when orders is non-null.
					listener.onTCStatus(orders != null, orders);
				}
			}
		}.execute();
	}

	/** Copies the pages shipped in assets/myorders/ to appFileRoot/myorders/. */
	private static void copyPages(Context context) {
		try {
			// list gives bare names under the folder, so each name is prefixed with myorders/ both
			// to open and to write. An IOException stops all the copies that remain.
			for (String name : context.getAssets().list("myorders")) {
				writeFile(context.getAssets().open(MY_ORDERS_DIR + name), CMApplication.appFileRoot + MY_ORDERS_DIR + name);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes a temporary file and renames it, so that a page being read never sees half a file. */
	private static boolean writeFile(InputStream is, String path) {
		// Returns false if either step fails; the && means the rename runs only after a complete
		// write.
		return TCUtil.inputStream2File(is, path + "_temp") && TCUtil.renameFile(path + "_temp", path);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_simple_container_layout, null);
		initTCActionbarFromView(view);
		enableImmersiveMode(false);
		tc_action_bar_title.setText("我的订单");

		setShowLeftAction();

		tc_simple_webview_fragment = new TCWebViewFragment();
		// The web view exists only once the child fragment has initialised, so setup waits for its
		// listener.
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean status, Object obj) {
				initWebView();
			}
		});
		getChildFragmentManager().beginTransaction().replace(R.id.tc_simple_container, tc_simple_webview_fragment).commit();

		// The saved orders show at once; the page reloads when the fresh ones are saved.
		getOrders(getActivity().getApplicationContext(),
				getActivity().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE).getString("KEY_PAY_PHONE", null),
				new TCStatusListener() {

					@Override
					public void onTCStatus(boolean status, Object obj) {
						if (status && isPageLoaded) {
							tc_simple_webview_fragment.reload();
						}
					}
				});
		return view;
	}

	private void initWebView() {
		// The pages are local files that load myorders.json beside them.
		((WebView) tc_simple_webview_fragment.getView().findViewById(R.id.tc_webview)).getSettings().setAllowFileAccess(true);
		tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// app://chidaobaoApply/order/{order_no}/position/{index}/city/{cityId}
				if (url.startsWith("app://chidaobaoApply/")) {
					// For ".../order/123/position/2/city/5" the split gives [order, 123, position,
					// 2, city, 5], so indices 1, 3 and 5 hold the order number, position and city
					// id.
					String[] details = url.split("app://chidaobaoApply/")[1].split("/");
					shouldReloadWhenResume = true;
					startActivity(new Intent(getActivity(), CMCDBApplyActivity.class)
					.putExtra("KEY_ORDER_ID", details[1])
					.putExtra("KEY_ORDER_POSITION", Integer.parseInt(details[3]))
					.putExtra("KEY_ORDER_CITY_ID", Integer.parseInt(details[5])));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		// Covers the first run, when the background copy may not have written the page yet.
		if (!TCUtil.isFileExist(CMApplication.appFileRoot + MY_ORDERS_PAGE)) {
			copyPages(getActivity());
		}
		tc_simple_webview_fragment.loadUrl("file://" + CMApplication.appFileRoot + MY_ORDERS_PAGE);
		isPageLoaded = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A claim changes the order; CMCDBApplyActivity saves the orders again before it closes.
		if (shouldReloadWhenResume) {
			shouldReloadWhenResume = false;
			tc_simple_webview_fragment.reload();
		}
	}

	/** Goes back one page inside the orders; false when already on the first page. */
	public boolean goBack() {
		// Before the page loads there is no history, so back returns false and passes to the host.
		if (isPageLoaded && tc_simple_webview_fragment.canGoBack()) {
			tc_simple_webview_fragment.goBack();
			return true;
		}
		return false;
	}
}
