package com.tc.cm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tc.TCActivityAbstractClass;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.alipay.Result;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMWebViewActivity;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.net.TCNetUtil;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Uses the inherited tc_simple_webview_fragment and tcActivityAbstractClass throughout;
 * onTCWebViewFragmentInit is overridden below to install the web client, the chrome client and the
 * JavaScript interface before any page is loaded.
 */
public class CMWebAppActivity extends CMWebViewActivity {
	/**
	 * Intent extra keys read in onCreate. The three mode flags decide which title bar actions are
	 * built and whether http links open in a new activity.
	 */
	public static final String KEY_IS_POI_LIST = "KEY_IS_POI_LIST";
	public static final String KEY_IS_POI_DETAIL = "KEY_IS_POI_DETAIL";
	public static final String KEY_IS_ORDER_DETAIL = "KEY_IS_ORDER_DETAIL";
	/**
	 * Station id extra, also read back from the multi-search result in onActivityResult; 0 means
	 * no station and is the default.
	 */
	public static final String KEY_STAIION_ID = "KEY_STAIION_ID";
	public static final String KEY_POI_ID_LIST = "KEY_POI_ID_LIST";
	public static final String KEY_POI_DETAIL_ID = "KEY_POI_DETAIL_ID";
	public static final String KEY_POI_CATEGORY = "KEY_POI_CATEGORY";
	public static final String KEY_MAINPAGE_DETAIL_ID = "KEY_MAINPAGE_DETAIL_ID";
	/**
	 * The key string differs from the constant name, so senders and readers must both go through
	 * this constant.
	 */
	public static final String KEY_IS_MAINPAGE_DETAIL_FROM_SLIDE_OR_LIST = "KEY_IS_MAINPAGE_DETAIL_SLIDE_OR_LIST";
	public static final String KEY_KEYWORD = "KEY_KEYWORD";
	public static final String KEY_TITLE = "KEY_TITLE";
	/**
	 * Also the SharedPreferences key under which the phone number from the page's newuser action
	 * is stored, and from which every order query reads it.
	 */
	public static final String KEY_PAY_PHONE = "KEY_PAY_PHONE";
	
	/**
	 * Base for the list, hotel and food pages; getDetailURL and the appaction branch append page
	 * names to it.
	 */
	public static final String WEB_APP_ROOT_URL = "https://service.metroapp.example/apps/metro/poisv3/";
	/**
	 * Format arguments: %1$d is the metroAppId, %2$s the category; LISTS_URL adds %3$s, the POI id
	 * list. loadList appends stationId or keyword after formatting.
	 */
	private static final String LIST_URL = WEB_APP_ROOT_URL + "poiList.html?cityId=%1$d&category=%2$s";
	private static final String LISTS_URL = WEB_APP_ROOT_URL + "poiList.html?cityId=%1$d&category=%2$s&poiIdList=%3$s";
	
	/**
	 * Request codes for startActivityForResult. The bind codes come back to onActivityResult and
	 * are handed unchanged to doWeiboShare, where the plain pair shares the current page and the
	 * CDB pair shares fixed text; here they are only compared for equality.
	 */
	private static final int CALL_BIND_TENCENT = 47;
	private static final int CALL_BIND_SINA = 37;
	private static final int CALL_CDB_BIND_TENCENT = 67;
	private static final int CALL_CDB_BIND_SINA = 57;
	private static final int CALL_MAP = 17;
	private static final int CALL_MULTI_SEARCH = 27;
	
	/**
	 * Message.what values for AlipayHandler; the pay thread sends RQF_PAY, and any value other
	 * than these two is dropped.
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	
	/**
	 * Null until cmDownloadServiceConnection connects; only the getcityinfo action reads it.
	 */
	private CMDownloadService cmDownloadService;
	/**
	 * URL-decoded station POI JSON from the page's getStationPois call; passed on to the map
	 * screen by getCurrentCategory.
	 */
	private String poiJsonString;
	
	private BroadcastReceiver cmBroadcastReceiver;
	private LocationClient locationClient;
	private BDLocationListener locationListener;
	
	/**
	 * Booking intent held while the user logs in; the receiver's login case adds the user ids,
	 * starts it if a UID is now saved, and clears it either way.
	 */
	private Intent intentAfterLogin;
	
	/**
	 * Set just before an Alipay payment thread starts; onResume clears it when no payResult is
	 * waiting.
	 */
	private Boolean isAlipayBack = false;
	/**
	 * Set by chidaobaoApply so the page reloads once when the user comes back.
	 */
	private Boolean shouldReloadWhenResume = false;
	
	private CMApplication cmApplication;
	private CMData.Metro metro;
	private Dialog guideDialog;
	/* 列表及详情页 */
	private boolean isList;
	private boolean isDetail;
	
	private String keyword;
	private String category;
	private String poiIdList;
	
	/**
	 * Created only in list mode; loadList and setTopBarText write to it, so loadList must only run
	 * in list mode.
	 */
	private TextView title_multisearch_tv;
	
	/**
	 * Set when the page sends callIMEI/main; onResume then resends the device info to the page.
	 */
	private boolean isFangDaoBaoMainPage;
	/**
	 * When set, the back key asks the page through checkIsEmpty instead of closing the screen.
	 */
	private boolean isInputPage;
	/**
	 * Set by the page's disableBack action; onKeyDown then consumes the back key.
	 */
	private boolean isDisableBack;
	
	/**
	 * Order detail pages reload on every onResume.
	 */
	private boolean isOrderDetail;
	
	/* 详情页传过来的参数，收藏和地图要用 */
	private int stationId;
	/**
	 * These fields, with stationId above, are filled by the page through getPoi; they stay 0 or
	 * null until it calls, which is why favouriting checks stationId first.
	 */
	private String name;
	private String poiImages;
	private int poiId;
	private double latitude;
	private double longitude;
	/**
	 * Rooms from getPoi's optional rooms array or from getRoomStatusBatch; the getRoomId link
	 * searches it for the chosen room.
	 */
	private JSONArray roomJsonArray;
	
	/* 酒店详情页参数 */
	private String hotelId;
	/**
	 * hotelId and hotelType are read by getPoi only for the first BUSINESS_TYPE category; they go
	 * into the booking intent and the room query.
	 */
	private String hotelType;
	
	/* 主页详情的id，用于收藏和分享。
	 * isMainPageDetailFromSlideOrList区分收藏的来源类型，默认为true。
	 * */
	private int mainPageDetailId;
	private boolean isMainPageDetailFromSlideOrList;
	
	private String urlAfterLogin;
	
	/**
	 * Any non-null value found in onResume is passed to refresh, which sets it back to null.
	 */
	public static String payResult = null;
	
	/**
	 * Maps a POI category to its detail page; only hotel and food have one, and callers skip the
	 * launch when this returns null.
	 */
	public static String getDetailURL(String category) {
		if ("hotel".equals(category)) {
			return WEB_APP_ROOT_URL + "hotel.html";
		} else if ("food".equals(category)) {
			return WEB_APP_ROOT_URL + "food.html";
		}
		return null;
	}
	
	/**
	 * Finds the user's newest GuZhangXianOrder in the locally stored orders file, then opens its
	 * local detail page in a new CMWebAppActivity, or the given url if no such order was found,
	 * and finishes this one. The receiver uses it as the order-refresh callback when a login
	 * resumes a guzhangxian order link.
	 */
	public void showCDBDetail(final String url) {

		AsyncTask<Void, Void, Void> getMyGZXOrder = new AsyncTask<Void, Void, Void>() {
			// Written in doInBackground and read in onPostExecute, which runs only after the
			// background work has finished.
			String orderNumber = null;
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... params) {

				InputStream is = TCUtil.getAssetSdcardInputStream(getAssets(),
						CMApplication.appFileRoot, "myorders/myorders.json");

				JSONArray array = null;
				Date date = null;

				try {
					String mystr = TCUtil.inputStream2String(is);
					// The first 11 characters are dropped before the rest is parsed as a JSON
					// array.
					mystr = mystr.substring(11);
					array = new JSONArray(mystr);
					for (int i = 0; i < array.length(); i++) {
						JSONObject order = (JSONObject) array.get(i);
						if (order.get("orderType").equals("GuZhangXianOrder")) {
							// Keeps the order_no with the latest activetime: with activetimes T1 <
							// T3 < T2 in array order, the order at T2 wins; equal times keep the
							// earlier order.
							if (order.getString("activetime") != null) {
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ss");
								Date temDate = simpleDateFormat.parse(order
										.getString("activetime"));
								if (date == null) {
									date = temDate;
									orderNumber = order.getString("order_no");
								} else if (date.before(temDate)) {
									date = temDate;
									orderNumber = order.getString("order_no");
								}

							}
						}
					}

				} catch (JSONException e) {
					// Any failure ends the scan, but the newest order found before it is still
					// used in onPostExecute.
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				Intent intentToNewWindow = new Intent(getApplicationContext(),
						CMWebAppActivity.class);
				String detailurl = url;

				// Falls back to the caller's url when no order was found.
				if (orderNumber != null) {
					detailurl = "file://" + CMApplication.appFileRoot
							+ "/myorders/guzhangxian.html?id=" + orderNumber;
				}

				intentToNewWindow.putExtra("WEBVIEW_URL",
						detailurl);
				startActivity(intentToNewWindow);
				// This activity closes so the new window takes its place.
				finish();
			}

		};

		getMyGZXOrder.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the mode from the intent and builds the title bar for it, then registers the
		// login/order broadcast receiver and binds the download service; the receiver and binding
		// are released in onDestroy.
		super.onCreate(savedInstanceState);
		tcActivityAbstractClass.disableImmersiveMode();
		isList = getIntent().getBooleanExtra(KEY_IS_POI_LIST, false);
		isDetail = getIntent().getBooleanExtra(KEY_IS_POI_DETAIL, false);
		isOrderDetail = getIntent().getBooleanExtra(KEY_IS_ORDER_DETAIL, false);
		stationId = getIntent().getIntExtra(KEY_STAIION_ID, 0);
		category = getIntent().getStringExtra(KEY_POI_CATEGORY);
		keyword = getIntent().getStringExtra(KEY_KEYWORD);
		poiIdList = getIntent().getStringExtra(KEY_POI_ID_LIST);
		// Empty instead of null, so URL formatting, the Uri.encode of the keyword and the isEmpty
		// checks never see null.
		if (category == null) {
			category = "";
		}
		if (keyword == null) {
			keyword = "";
		}

		cmApplication = (CMApplication) getApplication();
		metro = CMData.getInstance().getMetro();

		// Launches from a push notification are tracked as an analytics event, prefixed with the
		// city name when a metro is loaded.
		if (getIntent().getBooleanExtra("KEY_IS_COME_FROM_PUSH", false)) {
			TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "广播+推送", "推送打开");
		}
		if (getIntent().getStringExtra(KEY_TITLE) != null) {
			tcActivityAbstractClass.setTitle(getIntent().getStringExtra(KEY_TITLE));
		}
		// List mode: the title becomes a tappable search field that opens multi-search for a
		// result; its answer returns as CALL_MULTI_SEARCH in onActivityResult and reloads the
		// list.
		if (isList) {
			View titleView = getLayoutInflater().inflate(R.layout.layout_title_multisearch, null);
			titleView.findViewById(R.id.title_multisearch_et_area).setVisibility(View.GONE);
			titleView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(cmApplication, CMMultiSearchActivity.class)
							.putExtra("KET_IS_CALL_FOR_RESULT", true)
							.putExtra(KEY_POI_CATEGORY, category)
							.putExtra(KEY_KEYWORD, keyword),
							CALL_MULTI_SEARCH);
					TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + ("hotel".equals(category) ? "开房页" : "饭局页"), "列表搜索框");
				}
			});
			title_multisearch_tv = (TextView) titleView.findViewById(R.id.title_multisearch_tv);
			tcActivityAbstractClass.setMidAction(titleView);
			TCTrackAgent.onGoogleAgentScreen("列表屏幕");
		}
		// Detail mode: the right button toggles a station favourite built from the getPoi fields.
		// It starts disabled and pageRendered enables it.
		if (isDetail) {
			tcActivityAbstractClass.setTitle(getIntent().getStringExtra(KEY_TITLE) != null ? getIntent().getStringExtra(KEY_TITLE) : "详情");
			tcActivityAbstractClass.setRightAction(R.drawable.cm_webapp_right_fav_bg, TCActivityAbstractClass.DEFAULT_BG, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Selected means already a favourite, so a click removes it.
					if (v.isSelected()) {
						CMRightFragment.setNotFav(cmApplication, false, stationId, 0, name, null, category, null, poiId, 0);
						v.setSelected(false);
						Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
					} else {
						// stationId stays 0 until getPoi has run, so a click before that adds
						// nothing and leaves the button unselected.
						if (stationId != 0) {
							CMRightFragment.setStationFav(cmApplication, name, stationId, category, latitude, longitude, poiId);
							v.setSelected(true);
							Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
						}
					}
					TCTrackAgent.onFlurryEvent("POIInfoBookmark");
				}
			});
			tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(false);
		}

		// A non-zero id marks a main-page detail with favourite and share buttons, unless the URL
		// contains type=fangdaobao, which only gets a fixed title. A WEBVIEW_URL extra is required
		// in this case.
		mainPageDetailId = getIntent().getIntExtra(KEY_MAINPAGE_DETAIL_ID, 0);
		if (mainPageDetailId != 0) {
			isMainPageDetailFromSlideOrList = getIntent().getBooleanExtra(KEY_IS_MAINPAGE_DETAIL_FROM_SLIDE_OR_LIST, true);
			
			if (!getIntent().getStringExtra("WEBVIEW_URL").contains("type=fangdaobao")) {
				tcActivityAbstractClass.setRightAction(R.drawable.cm_webapp_right_fav_bg, TCActivityAbstractClass.DEFAULT_BG, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						if (v.isSelected()) {
							CMRightFragment.setMainPageDetailNotFav(cmApplication, mainPageDetailId, isMainPageDetailFromSlideOrList);
							v.setSelected(false);
							Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
						} else {
							// The favourite stores the page title, so nothing is saved while the
							// title is still empty.
							String title = tc_simple_webview_fragment.getTitle();
							if (!TextUtils.isEmpty(title)) {//页面标题已加载
								CMRightFragment.setMainPageDetailFav(cmApplication, mainPageDetailId, isMainPageDetailFromSlideOrList, title);
								v.setSelected(true);
								Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
							}
						}
						TCTrackAgent.onFlurryEvent("POIInfoBookmark");
					}
				});
				// The initial selection comes from the stored favourites; both buttons stay
				// disabled until onPageFinished sees a loaded page.
				tcActivityAbstractClass.tc_action_bar_right_btn.setSelected(CMRightFragment.isMainPageDetailFavorite(cmApplication, mainPageDetailId));
				tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(false);
	
				tcActivityAbstractClass.setRightSecondAction(R.drawable.tc_action_bar_share, TCActivityAbstractClass.DEFAULT_BG, new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						tcActivityAbstractClass.getRecommendDialog(false, false, false, new TCUtil.TCRecommendListener() {
							
							@Override
							public void onWeixinTimeline() {
								// With no title yet the share text falls back to the formatted app
								// string with an empty title part.
								if (cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
									String title = tc_simple_webview_fragment.getTitle();
									if (!TextUtils.isEmpty(title)) {//页面标题已加载
										cmApplication.getTCWeiXin().shareWebpage2WeiXin(
												title,
												title,
												TCUtil.bitmap2Bytes(BitmapFactory
														.decodeResource(getResources(), R.drawable.cm_icon)),
												TCUtil.getHttpUrl(getIntent().getStringExtra(
														"WEBVIEW_URL")), false);
									} else {
										cmApplication.getTCWeiXin().shareWebpage2WeiXin(
												getString(
														R.string.cm_main_data_share_format_weixin,
														CMApplication.appName, ""),
												title,
												TCUtil.bitmap2Bytes(BitmapFactory
														.decodeResource(getResources(), R.drawable.cm_icon)),
												TCUtil.getHttpUrl(getIntent().getStringExtra(
														"WEBVIEW_URL")), false);
									}
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
							}
							
							@Override
							public void onWeixin() {
								if (cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(cmApplication, true)) {
									String title = tc_simple_webview_fragment.getTitle();
									cmApplication.getTCWeiXin().shareWebpage2WeiXin(
											title,
											getString(R.string.cm_main_data_share_format_weixin,
													CMApplication.appName, title),
											TCUtil.bitmap2Bytes(BitmapFactory
													.decodeResource(getResources(), R.drawable.cm_icon)),
											TCUtil.getHttpUrl(getIntent().getStringExtra(
													"WEBVIEW_URL")), true);
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
							}
							
							@Override
							public void onTencentWeibo() {
								// An authorised account shares at once; otherwise the bind screen
								// opens, and onActivityResult shares with the same request code if
								// it returns OK.
								if (cmApplication.getTCTencentWeibo().isAuthorised()) {
									doWeiboShare(CALL_BIND_TENCENT);
								} else {
									startActivityForResult(new Intent(CMWebAppActivity.this, CMBindActivity.class)
											.putExtra("BIND_TYPE", "TENCENT"),
											CALL_BIND_TENCENT);
									overridePendingTransition(
											R.anim.tc_activity_downup_open_enter,
											R.anim.tc_activity_downup_open_exit);	
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
							}
							
							@Override
							public void onSinaWeibo() {
								if (cmApplication.getTCSinaWeibo().isAuthorised()) {
									doWeiboShare(CALL_BIND_SINA);
								} else {
									startActivityForResult(new Intent(CMWebAppActivity.this, CMBindActivity.class)
											.putExtra("BIND_TYPE", "SINA"),
											CALL_BIND_SINA);
									overridePendingTransition(
											R.anim.tc_activity_downup_open_enter,
											R.anim.tc_activity_downup_open_exit);
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
							}
							
							@Override
							public void onSMS() {
								String title = tc_simple_webview_fragment.getTitle();
								tcActivityAbstractClass.sendSMS(getString(
										R.string.cm_main_data_share_format_sms_email,
										CMApplication.appName, title,
										getIntent().getStringExtra("WEBVIEW_URL"),
										CMApplication.appName, getString(R.string.cm_share_url)), null);
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
							}
							
							@Override
							public void onMail() {
								String title = tc_simple_webview_fragment.getTitle();
								tcActivityAbstractClass.sendEmail(
										title,
										getString(
												R.string.cm_main_data_share_format_sms_email,
												CMApplication.appName, title,
												getIntent().getStringExtra("WEBVIEW_URL"),
												CMApplication.appName, getString(R.string.cm_share_url)), null, false, null);
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
							}						
						}).show();
					}
				});
				tcActivityAbstractClass.tc_action_bar_right_second_btn.setEnabled(false);
			}
			else {
				tcActivityAbstractClass.setTitle("手机防盗宝");
			}
		}
		
		// Every broadcast on BROAD_CAST_FILTER ends with an order refresh for the stored phone;
		// only the login case does more, resuming what was left pending when the login screen
		// opened.
		cmBroadcastReceiver = new BroadcastReceiver() {
			
			@SuppressWarnings("incomplete-switch")
			public void onReceive(Context context, Intent intent) {
				TCStatusListener getOrderListener = null;

				switch (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0)) {
				case 27:
					// A booking waiting on login starts only if a user id is now saved; it is
					// dropped either way, so a failed login does not replay later.
					if (intentAfterLogin != null) {
						TCUserInfo userInfo = TCUserInfo.getSavedUserInfo(context);
						if (userInfo != null && userInfo.getUID() != null) {
							intentAfterLogin.putExtra("uid", userInfo.getUID());
							intentAfterLogin.putExtra("openId", userInfo.getOpenid());
							intentAfterLogin.putExtra("unionId", userInfo.getUnionid());
							intentAfterLogin.putExtra("app", userInfo.getApp());
							startActivity(intentAfterLogin);					
						}
						intentAfterLogin = null;
					}
					
					// Pending jump: guzhangxian order links wait for the order refresh and then
					// open through showCDBDetail, open_new_window links get a new activity, and
					// any other URL loads in this page.
					if (urlAfterLogin != null) {
						
						if (urlAfterLogin.startsWith("http")
								&& urlAfterLogin
										.contains("/partners/guzhangxian/order")) {
							final String urlString = urlAfterLogin;
							getOrderListener = new TCStatusListener() {

								@Override
								public void onTCStatus(boolean status,
										Object object) {
									showCDBDetail(urlString);
								}
							};
						}else if (urlAfterLogin.startsWith("http")
								&& urlAfterLogin
										.contains("open_new_window=true")) {
							Intent intentToNewWindow = new Intent(
									getApplicationContext(),
									CMWebAppActivity.class);
							intentToNewWindow.putExtra(
									"WEBVIEW_URL",
									urlAfterLogin);
							if (urlAfterLogin.endsWith("/poiDetail.html")) {
								intentToNewWindow.putExtra(KEY_IS_POI_DETAIL,
										true);
							}
							startActivity(intentToNewWindow);
						} else {
							tc_simple_webview_fragment.loadUrl(urlAfterLogin);
						}
						
						urlAfterLogin = null;
					}
					else {
						// No pending jump: the page gets setuserid with the UID and a sign, the
						// upper-case MD5 of UID followed by openid.
						TCUserInfo userInfo = TCUserInfo.getSavedUserInfo(cmApplication);
						if (userInfo != null && userInfo.getUID() != null) {
							String json = "{\"action\":\"setuserid\", \"data\": \""
								+ userInfo.getUID()
								+ "\",\"sign\":\""
								+ TCNetUtil.toMd5(
										String.valueOf(userInfo.getUID())
										+ userInfo.getOpenid()).toUpperCase()
								+ "\"}";
							try {
								// NO_WRAP keeps line breaks out and URL_SAFE keeps + and / out of
								// the text placed inside the JavaScript string quotes.
								byte[] buff = Base64.encode(
										json.getBytes("UTF-8"),
										Base64.NO_WRAP | Base64.URL_SAFE);
								String b64String = new String(buff,
										"UTF-8");
								tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + b64String
										+ "');");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}							
						}
					}
					break;
				}
				
				// Runs for any event value, including the one sent by the page's myorders action;
				// getOrderListener is null except on the guzhangxian path.
				CMMyOrdersFragment.getOrders(cmApplication, getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE).getString(KEY_PAY_PHONE, null),getOrderListener);
			}
		};
		
		registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
		
		// Bound through the application context, and onDestroy unbinds through the same context.
		getApplicationContext().bindService(
				new Intent(cmApplication, CMDownloadService.class),
				cmDownloadServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once disableBack is set the back key is swallowed; every other key takes the default
		// handling.
		return isDisableBack && keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// On an input page back does not close the screen; the page's checkIsEmpty runs instead,
		// and closing goes through the canCancelOrderInput action.
		if (isInputPage) {
			tc_simple_webview_fragment.loadUrl("javascript:checkIsEmpty()");
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected boolean onTCWebViewFragmentInit() {
		tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// For http pages in list or detail mode, the page's embed() is called only when it
				// exists as a function, and a detail page is then told which POI id to show.
				if (tc_simple_webview_fragment.hasLoadResource() && url.startsWith("http")
						&& (isList || isDetail)) {
					tc_simple_webview_fragment.loadUrl("javascript:(typeof embed != undefined) && ((typeof embed).toLowerCase() == 'function') && embed();");
					if (isDetail) {
						String detailID = getIntent().getStringExtra(KEY_POI_DETAIL_ID);
						if (!TextUtils.isEmpty(detailID)) {
							tc_simple_webview_fragment.loadUrl(String.format("javascript:showPoi('%1$s')", detailID));
						}
					}
				} else if (tc_simple_webview_fragment.hasLoadResource() && mainPageDetailId != 0) {
					tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(true);
					tcActivityAbstractClass.tc_action_bar_right_second_btn.setEnabled(true);
				}
				
				// Favourite and share show only on the first page; once the WebView can go back
				// they are hidden.
				if (isDetail || mainPageDetailId != 0) {
					tcActivityAbstractClass.tc_action_bar_right_btn.setVisibility(tc_simple_webview_fragment.canGoBack() ? View.GONE : View.VISIBLE);
					tcActivityAbstractClass.tc_action_bar_right_second_btn
							.setVisibility(tc_simple_webview_fragment.canGoBack() ? View.GONE
									: View.VISIBLE);
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// http links from list or detail pages, or any with open_new_window=true, open in
				// a new CMWebAppActivity; a URL ending in /poiDetail.html opens it in detail mode.
				if (url.startsWith("http")
						&& (isList
								|| isDetail || url
										.contains("open_new_window=true"))) {
					// 在新窗口打开链接
					Intent intent = new Intent(getApplicationContext(),
							CMWebAppActivity.class);
					intent.putExtra("WEBVIEW_URL", url);
					if (url.endsWith("/poiDetail.html")) {
						intent.putExtra(KEY_IS_POI_DETAIL, true);
					}
					startActivity(intent);
					return true;
				}
				/* 点击列表某行进入详情 */
				else if (url.startsWith("app://poiDetail/")) {
					String info = url.split("app://poiDetail/")[1];
					String[] infos = info.split("/");
					String detailURL = CMWebAppActivity.getDetailURL(infos[1]);
					String title = infos[1].equals("hotel") ? "酒店详情" : "详情";
					if (detailURL != null) {
						startActivity(new Intent(
								cmApplication,
								CMWebAppActivity.class)
								.putExtra(
										KEY_TITLE,
										title)
								.putExtra(
										CMWebAppActivity.KEY_IS_POI_DETAIL,
										true)
								.putExtra(
										"WEBVIEW_URL",
										detailURL)
								.putExtra(
										CMWebAppActivity.KEY_POI_DETAIL_ID,
										infos[0]));
					}
					return true;
				}
				else if (url.startsWith("app://getPoiDetail/")) {
					return true;
				}
				/* 点击详情地图图标进入地图 */
				else if (url.startsWith("app://showPoiInMap/")) {// 点击地图按钮
					// The decoded payload must parse as JSON or the map does not open, but the map
					// itself uses the fields from getPoi, not the payload.
					try {
						String mapAddress = url.split("app://showPoiInMap/")[1];
						mapAddress = URLDecoder.decode(mapAddress,
							"UTF-8");
						System.out.println(mapAddress);
						new JSONObject(mapAddress);
						startActivity(new Intent(getApplicationContext(), CMBusinessBMapActivity.class)
						.putExtra("KEY_TC_TITLE", name)
						.putExtra("KEY_STATION_ID", stationId)
						.putExtra("KEY_NAME", name)
						.putExtra("KEY_CATEGORY", category)
						.putExtra("KEY_POI_ID", poiId)
						.putExtra("KEY_LATITUDE", latitude)
						.putExtra("KEY_LONGITUDE", longitude));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					TCTrackAgent.onFlurryEvent("POIInfoSearchMap");
					return true;
				}
				/* 点击详情路线图标，定位后进入路线 */
				else if (url.startsWith("app://setStartStation/")) {
					// The payload is only decoded and printed; doLocate routes from the getPoi
					// fields.
					try {
						String mapAddress = url.split("app://setStartStation/")[1];
						mapAddress = URLDecoder.decode(mapAddress,
							"UTF-8");
						System.out.println(mapAddress);
						doLocate();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					TCTrackAgent.onFlurryEvent("POIInfoSearchRoute");
					return true;
				}
				/* 点击详情电话图标拨号 */
				else if (url.startsWith("app://callNumber/")) {
					// The number is taken as given after the prefix, without URL decoding, and is
					// dialled only after the user confirms.
					final String number = url.split("app://callNumber/")[1];
					new AlertDialog.Builder(CMWebAppActivity.this)
					.setMessage("您要呼叫" + url.split("app://callNumber/")[1] + "吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							tcActivityAbstractClass.call(true, number);
						}
					}).show();
					TCTrackAgent.onFlurryEvent("POIInfoPhoneNumber");
					return true;
				}
				/* 酒店详情页预订房间，未登录时先登录 */
				else if (url.startsWith("app://getRoomId/")) {
					// Finds the room whose roomCode matches the decoded payload and builds a
					// booking intent; with a saved UID it starts at once, otherwise it waits in
					// intentAfterLogin while the WeChat login screen opens, unless there is no
					// network.
					try {
						String roomCode = url.split("app://getRoomId/")[1];
						roomCode = URLDecoder.decode(roomCode, "UTF-8");
						
						for (int i = 0; i < roomJsonArray.length(); i++) {
							JSONObject roomJsonObject = roomJsonArray.getJSONObject(i);
							if (roomJsonObject.getString("roomCode").equals(roomCode)) {
								Intent intent = new Intent(cmApplication, CMBookingActivity.class)
								.putExtra("KEY_HOTEL_ID", hotelId)
								.putExtra("KEY_HOTEL_NAME", name)
								.putExtra("KEY_HOTEL_TYPE", hotelType)
								.putExtra("KEY_ROOM_ID", roomCode)
								.putExtra("KEY_ROOM_TYPE", roomJsonObject.getString("name"))
								.putExtra("KEY_PRICE", roomJsonObject.getString("price"));
								
								TCUserInfo userInfo = cmApplication.getSavedUserInfo();
								if (userInfo != null && userInfo.getUID() != null) {
									intent.putExtra("KEY_UID", userInfo.getUID());
									startActivity(intent);															
								} else {
									if (!TCUtil.isNetAvailable(CMWebAppActivity.this)) {
										new AlertDialog.Builder(CMWebAppActivity.this).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();
									} else {
										intentAfterLogin = intent;
										startActivity(new Intent(cmApplication, CMBindActivity.class)
										.putExtra("BIND_TYPE", "WEIXIN")
										.putExtra("category", "开房页")
										.putExtra("label", tc_simple_webview_fragment.getTitle()));
										overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
										
										TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "开房页", "微信登录页面打开", tc_simple_webview_fragment.getTitle());
									}									
								}
								
								// Stops at the first matching room.
								break;	
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return true;
				}
				/* 设置标题 */
				else if (url.startsWith("app://setTopBarText/")) {
					// The decoded payload becomes the title; in list mode the search field shows
					// the title, the keyword, or both, so title A with keyword B gives "A 附近的 B".
					String postTitle = "";
					try {
						postTitle = url.split("app://setTopBarText/")[1];
						postTitle = URLDecoder.decode(postTitle,
							"UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println(postTitle);
					tcActivityAbstractClass.setTitle(postTitle);
					if (title_multisearch_tv != null) {
						if (TextUtils.isEmpty(keyword)) {
							title_multisearch_tv.setText(postTitle);
						} else {
							if (TextUtils.isEmpty(postTitle)) {
								title_multisearch_tv.setText(keyword);
							} else {
								title_multisearch_tv.setText(postTitle + " 附近的 " + keyword);
							}
						}
					}
					return true;
				}
				else if (url.startsWith("app://getStationPois/")) {
					return true;
				}
				/* 选择地图页面 */
				else if (url.startsWith("app://getCurrentCategory/")) {
					// With no station the category goes back to the caller and this screen closes;
					// with a station the map opens for a CALL_MAP result, carrying poiJsonString.
					String currentCategory = url.split("app://getCurrentCategory/")[1];
					System.out.println(currentCategory);
					if (stationId == 0) {
						setResult(RESULT_OK, new Intent().putExtra(KEY_POI_CATEGORY, currentCategory));
						finish();
					} else {
						startActivityForResult(new Intent(cmApplication, CMBusinessBMapActivity.class)
						.putExtra(KEY_POI_CATEGORY, currentCategory)
						.putExtra("STATION_POI_JSON", poiJsonString)
						, CALL_MAP);
						
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					return true;
				}
				/* 新窗口打开链接 */
				else if (url.startsWith("app://openUrl/")) {
					// The decoded target opens in a new CMWebAppActivity in no particular mode.
					Intent intent = new Intent(getApplicationContext(),
							CMWebAppActivity.class);
					String newUrl = url.split("app://openUrl/")[1];
					try {
						newUrl = URLDecoder.decode(
								newUrl, "UTF-8");
						System.out.println(newUrl);
						intent.putExtra("WEBVIEW_URL", newUrl);
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				}
				// app://flurry/事件名/key/value/key/value
				else if (url.startsWith("app://flurry/")) {
					String events = url.split("app://flurry/")[1];
					String[] params = events.split("/");
					String eventName = params[0];
					Map<String, String> map = new HashMap<String, String>();
					for (int i = 1; i + 1 < params.length;) {
						map.put(params[i++], params[i++]);
					}
					TCTrackAgent.onFlurryEvent(eventName, map);
					return true;
				}
				// app://ga/pageview/action/test/category/type
				else if (url.startsWith("app://ga/")) {
					// Unlike flurry, the payload is URL-decoded before splitting, so encoded
					// slashes also separate fields; the first field picks pageview or event.
					String[] details = url.split("app://ga/");
					String info = details[1];
					String[] infos = null;
					try {
						infos = URLDecoder.decode(info, "UTF-8").split("/");
						String eventType = infos[0];
						Map<String, String> trackMap = new HashMap<String, String>();
						// Pairs keys with the following value; an odd trailing key gets a fixed
						// placeholder value. With pageview/action/X/label, action maps to X,
						// reading a value for label runs past the end, and the catch steps back to
						// store label with the placeholder.
						for (int i = 1; i < infos.length; i++) {
							try {
								trackMap.put(infos[i++], infos[i]);
							} catch (IndexOutOfBoundsException e) {
								trackMap.put(infos[--i], "歹势，数组越界了！！");
							}
						}
						if ("pageview".equalsIgnoreCase(eventType)) {
							// app://ga/pageview/action/翻页滑动搜索页/label/
							TCTrackAgent.onGoogleAgentScreen(String.valueOf(trackMap.get("action")));
						} else if ("event".equalsIgnoreCase(eventType)) {
							// app://ga/event/category/test/action/翻页滑动/label/test/value/test
							TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName)+ String.valueOf(trackMap.get("category")),
									String.valueOf(trackMap.get("action")),
									String.valueOf(trackMap.get("label")));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				}
				// 链接参数appaction中带有app://poiDetail/的详情跳转
				else if (url.contains("appaction=app%3A%2F%2FpoiDetail%2F")) {
					String[] params = url.split("appaction=app%3A%2F%2FpoiDetail%2F");
					String detailParam = params[1];
					String[] details = detailParam.split("%2F");
					
					String detailURL = null;
					if ("hotel".equals(details[1])) {
						detailURL = CMWebAppActivity.WEB_APP_ROOT_URL + "hotel.html";
					} else if ("food".equals(details[1])) {
						detailURL = CMWebAppActivity.WEB_APP_ROOT_URL + "food.html";
					}
					if (detailURL != null) {
						startActivity(new Intent(cmApplication, CMWebAppActivity.class)
						.putExtra(CMWebAppActivity.KEY_IS_POI_DETAIL, true)
						.putExtra("WEBVIEW_URL", detailURL)
						.putExtra(CMWebAppActivity.KEY_POI_DETAIL_ID, details[0]));
					}
					
					// The fragment shows its loaded view, since this navigation is consumed rather
					// than loaded.
					tc_simple_webview_fragment.showLoadSuccessView();
					return true;
				} else if (url.startsWith("tcapp://")) {
					// message.for.app asks the page to hand over its queue by calling
					// TCJsBridge.fetchMessages. result.to.app carries the queue in the path after
					// "&", Base64- then URL-encoded, as a JSON array of action/data objects
					// handled in order.
					URI uri = URI.create(url);
					String host = uri.getHost();
					if (host.equalsIgnoreCase("message.for.app")) {
						// Just query the messages
						view.loadUrl("javascript:TCJsBridge.fetchMessages();");
						return true;
					} else if (host.equalsIgnoreCase("result.to.app")) {
						// The path loses its leading slash and is split on "&"; only the second
						// piece is read, so /x&QUJD yields QUJD.
						String path = uri.getPath().substring(1);
						String[] params = path.split("&");
						
						try {
							String encodedData = params[1];
							byte[] buff = Base64.decode(encodedData, Base64.DEFAULT);
							String jsonstr = new String(buff, "UTF-8");
							jsonstr = URLDecoder.decode(jsonstr,"UTF-8");
							JSONArray array = new JSONArray(jsonstr);
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.getJSONObject(i);
								String action = json.getString("action");
								// WeChat pay: the data fields fill a PayReq sent through the
								// WeChat SDK; the send result is not used.
								if ("wxpay".equalsIgnoreCase(action)) {
									JSONObject data = json.getJSONObject("data");
									PayReq req = new PayReq();
									req.appId =data.getString("appid"); 
									req.partnerId = data.getString("partnerid"); 
									req.prepayId = data.getString("prepayid"); 
									req.nonceStr = data.getString("noncestr"); 
									req.timeStamp = data.getString("timestamp"); 
									req.packageValue = data.getString("package"); 
									req.sign = data.getString("sign"); 
									Boolean.valueOf(cmApplication.getTCWeiXin().sendReq(req)); // send pay message
								} else if ("alipay_mobile".equalsIgnoreCase(action)) {
									// Alipay: the blocking pay call runs on its own thread, and
									// its result returns to the main thread through AlipayHandler,
									// which calls refresh.
									final AlipayHandler alipayHandler = new AlipayHandler(CMWebAppActivity.this);
									final AliPay alipay = new AliPay(
											CMWebAppActivity.this,
											alipayHandler);
									final String orderString = json.getString("data");
									isAlipayBack = true;
									new Thread() {
										public void run() {
											String result = alipay.pay(orderString);
											
											Message msg = new Message();
											msg.what = RQF_PAY;
											msg.obj = result;
											alipayHandler.sendMessage(msg);

										}
									}.start();
								} else if ("newuser".equalsIgnoreCase(action)) {
									// 保存手机号
									String phone = json.getString("data");
									// Saves the phone number that later goes with every order
									// query.
									SharedPreferences.Editor editor = getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE).edit();
									editor.putString(KEY_PAY_PHONE, phone);
									editor.commit();
								} else if ("getuserphone".equalsIgnoreCase(action)) {
									// 读手机号
									SharedPreferences pref = getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE);
									// Replies setuserphone only when a phone is stored; otherwise
									// the page gets no answer.
									String phonenum = pref.getString(KEY_PAY_PHONE, null);
									if (phonenum != null) {
										String reply = "{\"action\":\"setuserphone\", \"data\": \""
											+ phonenum + "\"}";
										try {
											byte[] b64buff = Base64.encode(
													reply.getBytes("UTF-8"),
													Base64.NO_WRAP | Base64.URL_SAFE);
											String b64String = new String(b64buff,
													"UTF-8");
											view.loadUrl("javascript:TCJsBridge.sendToWeb('" + b64String
													+ "');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
								} else if ("myorders".equalsIgnoreCase(action)) {
									sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER)
									.putExtra("BROAD_CAST_EVENT_KEY", 17));
								} else if ("getuserid".equalsIgnoreCase(action)) {
									// With a saved user the page gets setuserid with the sign, as
									// in the receiver. Without one, data "false" gets a bare
									// setuserid; any other data clears urlAfterLogin and opens the
									// login screen.
									TCUserInfo userInfo = TCUserInfo.getSavedUserInfo(cmApplication);
									String data = json.getString("data");
									if (userInfo != null && userInfo.getUID() != null) {
										String reply = "{\"action\":\"setuserid\", \"data\": \""
											+ userInfo.getUID()
											+ "\",\"sign\":\""
											+ TCNetUtil.toMd5(
													String.valueOf(userInfo.getUID())
													+ userInfo.getOpenid()).toUpperCase()
											+ "\"}";
										try {
											byte[] b64buff = Base64.encode(
													reply.getBytes("UTF-8"),
													Base64.NO_WRAP | Base64.URL_SAFE);
											String b64String = new String(b64buff,
													"UTF-8");
											view.loadUrl("javascript:TCJsBridge.sendToWeb('" + b64String
													+ "');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}

									} else {
										if(data.equals("false")){
											String reply = "{\"action\":\"setuserid\"}";
											try {
												byte[] b64buff = Base64.encode(
														reply.getBytes("UTF-8"),
														Base64.NO_WRAP | Base64.URL_SAFE);
												String b64String = new String(b64buff,
														"UTF-8");
												view.loadUrl("javascript:TCJsBridge.sendToWeb('" + b64String
														+ "');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										}
										else{
											/* 还原登录后要跳的地方 */
											urlAfterLogin = null;
											startActivity(new Intent(
													cmApplication,
													CMBindActivity.class)
													.putExtra(
															"BIND_TYPE",
															"WEIXIN"));
											overridePendingTransition(	R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
										}
									}
								} else if ("getcityid".equalsIgnoreCase(action)) {
									// Replies with the current metro's metroAppId.
									int cityid = CMData.getInstance().getMetro().metroAppId;
									String reply = "{\"action\":\"setcityid\", \"data\": \""
										+ cityid
										+ "\"}";
									try {
										byte[] b64buff = Base64.encode(
												reply.getBytes("UTF-8"),
												Base64.NO_WRAP | Base64.URL_SAFE);
										String b64String = new String(b64buff,"UTF-8");
										view.loadUrl("javascript:TCJsBridge.sendToWeb('" + b64String+ "');");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} else if ("getcityinfo".equalsIgnoreCase(action)) {
									// Defaults to the current metro's id; a numeric data value
									// overrides it, and a missing or unparsable value is ignored.
									int cityid = CMData.getInstance().getMetro().metroAppId;

									try{
										if(json.getString("data")!=""){
											cityid =  Integer.parseInt(json.getString("data"));
										}
									}catch(Exception e){
										
									}
									
									// Before the service binds, or for a city with no data, the names are empty.
									CMDownloadData cmDownloadData = cmDownloadService == null ? null : (CMDownloadData) cmDownloadService.downloadDataHashMap.get(cityid);

									String areaCode = cmDownloadData == null ? "" : cmDownloadData.areaCode;
									String name = cmDownloadData == null ? "" : cmDownloadData.name;
									 
									String reply = "{\"action\":\"setcityinfo\", \"cityid\": \""	
										+ cityid
										+ "\", \"areacode\": \""
										+ areaCode
										+ "\", \"cityname\": \""
										+ name
										+ "\"}";
									Log.e("getcityinfo", reply);
									try {
										byte[] b64buff = Base64.encode(reply.getBytes("UTF-8"),Base64.NO_WRAP | Base64.URL_SAFE);
										String b64String = new String(b64buff,"UTF-8");
										view.loadUrl("javascript:TCJsBridge.sendToWeb('" + b64String+ "');");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} else if ("have_new_order".equalsIgnoreCase(action)) {
									CMMyOrdersFragment.getOrders(cmApplication, getSharedPreferences("CM_SHARE_PREFERENCE", MODE_PRIVATE).getString(KEY_PAY_PHONE, null), null);
								} else if ("backToDetail".equalsIgnoreCase(action)) {
									// The page closes this screen, returning to whatever is
									// beneath it.
									finish();
								} else if ("disableBack".equalsIgnoreCase(action)) {//设置此项后系统返回键不响应
									isDisableBack = true;
									tcActivityAbstractClass.tc_action_bar_left_btn.setVisibility(View.GONE);
								} else if ("canCancelOrderInput".equalsIgnoreCase(action)) {
									// data "true" closes at once; otherwise a dialog warns that
									// the order is not submitted, with one button that leaves and
									// one that keeps the user on the form.
									if (json.getString("data").equalsIgnoreCase("true")) {
										finish();
									} else {
										new AlertDialog.Builder(CMWebAppActivity.this)
										.setMessage("购买订单尚未提交，返回将放弃填写")
										.setNegativeButton("返回", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										})
										.setPositiveButton("继续填写", null)
										.show();
									}
								}
							}
							
							// Reached only when the whole array was handled; on a decoding or JSON
							// error the catch logs it and control falls through to the default
							// handling at the end, as it does for other tcapp hosts.
							return true;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else if (url.startsWith("app://poiListById/")) { // 列表页显示若干条指定的POI
					String info = url.split("app://poiListById/")[1];
					String[] infos = info.split("/");
					
					startActivity(new Intent(cmApplication, CMWebAppActivity.class)
					.putExtra(KEY_IS_POI_LIST, true)
					.putExtra(KEY_POI_CATEGORY, infos[1])
					.putExtra(KEY_POI_ID_LIST, infos[2]));
					return true;
				} else if (url.startsWith("app://callIMEI/")) {
					// Sends brand, model and IMEI to the page's sendIMEI; "main" makes onResume
					// resend them, and "order" marks this as an input page for the back key.
					tc_simple_webview_fragment.loadUrl(String.format("javascript:sendIMEI('%1$s','%2$s','%3$s')", cmApplication.brand_model_imei[0], cmApplication.brand_model_imei[1], cmApplication.brand_model_imei[2]));
					String info = url.split("app://callIMEI/")[1];
					if ("main".equals(info)) {
						isFangDaoBaoMainPage = true;
					} else if ("order".equals(info)) {
						isInputPage = true;
					}
					return true;
				} else if (url.startsWith("app://showHotelSlide/")) {
					// Opens the image viewer with the images string from getPoi.
					startActivity(new Intent(cmApplication, CMPoiImagesActivity.class)
					.putExtra("poiImages", poiImages));
					return true;
				} else if (url.startsWith("app://checkUserLogin")) {
					try {
						String jumpUrl = null;
						if (url.startsWith("app://checkUserLogin/jumpto")) {
							jumpUrl = URLDecoder.decode(url.split("app://checkUserLogin/jumpto/")[1], "UTF-8");
						}
						if (cmApplication.getSavedUserInfo() == null
								|| jumpUrl == null) {
							if (!TCUtil.isNetAvailable(CMWebAppActivity.this)) {
								new AlertDialog.Builder(CMWebAppActivity.this).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();
							} else {
								urlAfterLogin = jumpUrl;
								String category = "周边游、出境、美食";
								String action = "微信登录页面打开";
								// Login targets under /partners/baochun are tracked under a
								// different analytics category.
								if (urlAfterLogin != null && urlAfterLogin.contains("/partners/baochun")) {
									category = "防盗宝页";
								}
								startActivity(new Intent(cmApplication, CMBindActivity.class)
								.putExtra("BIND_TYPE", "WEIXIN")
								.putExtra("category", category)
								.putExtra("label", tc_simple_webview_fragment.getTitle()));
								overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
								
								TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + category, action, tc_simple_webview_fragment.getTitle());
							}
						} else {
							// Logged in with a target: open_new_window http targets get a new
							// activity, and others load in this page.
							if (jumpUrl.startsWith("http")
									&& jumpUrl.contains("open_new_window=true")) {
								Intent intentToNewWindow = new Intent(
										getApplicationContext(),
										CMWebAppActivity.class);
								intentToNewWindow.putExtra("WEBVIEW_URL", jumpUrl);
								if (jumpUrl.endsWith("/poiDetail.html")) {
									intentToNewWindow.putExtra(KEY_IS_POI_DETAIL,
											true);
								}
								startActivity(intentToNewWindow);
							} else {
								tc_simple_webview_fragment.loadUrl(jumpUrl);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
					return true;
				} else if (url.startsWith("app://chidaobaoApply")) {
					// 迟到宝申请，返回本页时需重新加载
					shouldReloadWhenResume = true;
					String params = url.split("app://chidaobaoApply/")[1];
					String[] details = params.split("/");
					String orderId = details[1];
					int orderPosition = Integer.parseInt(details[3]);
					int orderCityId = Integer.parseInt(details[5]);
					
					startActivity(new Intent(cmApplication, CMCDBApplyActivity.class)
					.putExtra("KEY_ORDER_ID", orderId)
					.putExtra("KEY_ORDER_POSITION", orderPosition)
					.putExtra("KEY_ORDER_CITY_ID", orderCityId));
					
					overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					
					return true;
				} else if (url.startsWith("app://cdbMainPageLoaded/")) {
					// The CDB main page swaps the right action for a CDB share button and hides
					// the second button.
					tcActivityAbstractClass.enableImmersiveMode(false);
					tcActivityAbstractClass.setTitle("迟到宝");
					tcActivityAbstractClass.tc_action_bar_right_second_btn.setVisibility(View.GONE);
					tcActivityAbstractClass.setRightAction(R.drawable.tc_action_bar_share, TCActivityAbstractClass.DEFAULT_BG, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							shareCDB();
						}
					});
					TCTrackAgent.onGoogleAgentScreen("迟到宝屏幕");
					return true;
				} else if (url.startsWith("app://share/")) {
					String param = url.split("app://share/")[1];
					if (param.equals("chidaobao")) {
						shareCDB();
					}
					
					return true;
				} else if (url.startsWith("app://isInputPage/")) {
					isInputPage = true;
					return true;
				} else if (url.startsWith("app://isGoingToAlipayWap/")) {
					return true;
				}
				// Anything not matched above goes to the fragment client's default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		tc_simple_webview_fragment.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		// The cache is cleared during setup, before any page of this activity loads.
		tc_simple_webview_fragment.clearCache();
		// Exposed to page JavaScript as androidJavascriptBridge. These methods are called off the
		// UI thread, so view changes are posted to the fragment's UI handler.
		tc_simple_webview_fragment.addJavascriptInterface(new TCWebViewFragment.TCJavascriptInterface(tc_simple_webview_fragment)
		{
			@JavascriptInterface
			public void getPoi(String jsonString) {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);

					stationId = jsonObject.getInt("stationId");
					category = jsonObject.getString("category");
					poiId = jsonObject.getInt("poiId");
					name = jsonObject.getString("name");
					latitude = jsonObject.getDouble("latitude");
					longitude = jsonObject.getDouble("longitude");
					poiImages = jsonObject.getString("images");
					
					roomJsonArray = jsonObject.optJSONArray("rooms");
					tc_simple_webview_fragment.getUIThreadHandler().post(new Runnable() {
						
						@Override
						public void run() {
							// The favourite button shows as selected when a stored station
							// favourite matches this POI.
							tcActivityAbstractClass.tc_action_bar_right_btn.setSelected(CMRightFragment.getStationFavoriteId(cmApplication, name, stationId, category, poiId) != 0);
						}
					});

					if (CMMainFragment.BUSINESS_TYPE[0].equals(category)) {
						hotelId = jsonObject.getString("hotelId");
						hotelType = jsonObject.getString("hotelType");
						
						if (!TextUtils.isEmpty(hotelId) && !TextUtils.isEmpty(hotelType)) {
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@JavascriptInterface
			public void getStationPois(String jsonString) {
				try {
					poiJsonString = URLDecoder.decode(
							jsonString, "UTF-8");
					System.out.println(poiJsonString);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			@JavascriptInterface
			public void pageRendered() {
				tc_simple_webview_fragment.getUIThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						// Enables the detail favourite button once the page reports it has
						// rendered.
						tcActivityAbstractClass.tc_action_bar_right_btn.setEnabled(true);
					}
				});
				super.pageRendered();
			}
		}, "androidJavascriptBridge");
		
		boolean isLoadList = false;
		if (isList) {
			isLoadList = true;
			loadList();
		}
		return isLoadList;
	}
	
	/**
	 * Sets the search field's hint and text, builds the list URL for the current city, category
	 * and filter, and loads it. Runs in list mode only, from setup and after a multi-search
	 * result.
	 */
	private void loadList() {
		if ("hotel".equals(category)) {
			title_multisearch_tv.setHint("输入地铁站搜索附近酒店");
		} else if ("food".equals(category)) {
			title_multisearch_tv.setHint("输入地铁站搜索附近餐厅");
		}
		if (!TextUtils.isEmpty(keyword)) {
			title_multisearch_tv.setText(keyword);
		} else {
			// With no keyword the field shows the station name, when stationId names a station of
			// this metro.
			CMData.Metro.Station station =metro.stations.get(stationId);
			if (station != null) {
				title_multisearch_tv.setText(station.stationName);
			}
		}
		StringBuilder url = new StringBuilder();
		if (TextUtils.isEmpty(poiIdList)) {
			url.append(String.format(LIST_URL, metro.metroAppId, category));
		} else {
			url.append(String.format(LISTS_URL, metro.metroAppId, category, poiIdList));
		}
		// stationId wins over keyword: cityId 1, category hotel, station 12 gives
		// ?cityId=1&category=hotel&stationId=12, and the keyword is added only when no station is
		// set.
		if (stationId != 0) {
			url.append("&stationId=");
			url.append(stationId);
		}
		else if (!TextUtils.isEmpty(keyword)) {
			url.append("&keyword=");
			url.append(Uri.encode(keyword));
		}
		
		tc_simple_webview_fragment.loadUrl(url.toString());
		
		title_multisearch_tv.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				tc_simple_webview_fragment.clearHistory();//延时清除历史，让列表页成为第一页
			}
		}, 1000);
		
		// Offline, the built list URL is stored as the intent's WEBVIEW_URL extra.
		if (!TCUtil.isNetAvailable(cmApplication)) {
			getIntent().putExtra("WEBVIEW_URL", url.toString());
		}
	}
	
	/**
	 * Same share dialog as the main-page detail, but with fixed texts and the CDB share URL; weibo
	 * shares use the CDB request codes, so doWeiboShare sends fixed text with the asset picture.
	 */
	private void shareCDB() {
		tcActivityAbstractClass.getRecommendDialog(false, false, false, new TCUtil.TCRecommendListener() {
			
			@Override
			public void onWeixinTimeline() {
				if (cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
					cmApplication.getTCWeiXin().shareWebpage2WeiXin(
							"坐地铁遇故障，地铁通送你100元！",
							"",
							TCUtil.bitmap2Bytes(BitmapFactory
									.decodeResource(getResources(), R.drawable.cm_icon)),
							getString(R.string.cm_cdb_share_url), false);
				}
				TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
			}
			
			@Override
			public void onWeixin() {
				if (cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(cmApplication, true)) {
					cmApplication.getTCWeiXin().shareWebpage2WeiXin(
							"坐地铁遇故障，地铁通送你100元！",
							"地铁通送出10万份地铁延误险，延误一次赔你100！",
							TCUtil.bitmap2Bytes(BitmapFactory
									.decodeResource(getResources(), R.drawable.cm_icon)),
							getString(R.string.cm_cdb_share_url), true);
				}
				TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
			}
			
			@Override
			public void onTencentWeibo() {
				if (cmApplication.getTCTencentWeibo().isAuthorised()) {
					doWeiboShare(CALL_CDB_BIND_TENCENT);
				} else {
					startActivityForResult(new Intent(CMWebAppActivity.this, CMBindActivity.class)
							.putExtra("BIND_TYPE", "TENCENT"),
							CALL_CDB_BIND_TENCENT);
					overridePendingTransition(
							R.anim.tc_activity_downup_open_enter,
							R.anim.tc_activity_downup_open_exit);	
				}
				TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
			}
			
			@Override
			public void onSinaWeibo() {
				if (cmApplication.getTCSinaWeibo().isAuthorised()) {
					doWeiboShare(CALL_CDB_BIND_SINA);
				} else {
					startActivityForResult(new Intent(CMWebAppActivity.this, CMBindActivity.class)
							.putExtra("BIND_TYPE", "SINA"),
							CALL_CDB_BIND_SINA);
					overridePendingTransition(
							R.anim.tc_activity_downup_open_enter,
							R.anim.tc_activity_downup_open_exit);
				}
				TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
			}
			
			@Override
			public void onSMS() {
				tcActivityAbstractClass.sendSMS("地铁通千万理赔基金等你拿。遇到地铁延误就赔你100元，10万份疯狂送！猛戳这里免费领取："
						+ getString(R.string.cm_cdb_share_url), null);
				TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
			}
			
			@Override
			public void onMail() {
				tcActivityAbstractClass.sendEmail(
						"坐地铁遇故障，地铁通送你100元！",
						"地铁通千万理赔基金等你拿。遇到地铁延误就赔你100元，10万份疯狂送！猛戳这里免费领取："
						+ getString(R.string.cm_cdb_share_url), getCDBSharePic(), false, null);
				TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
			}						
		}).show();
	}
	
	/**
	 * Fills cmDownloadService when the bind completes; disconnection leaves the last reference in
	 * place.
	 */
	private TCServiceConnection cmDownloadServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}

		@Override
		public void onServiceConnected(ComponentName componentName,
				TCService.TCServiceBinder tcServiceBinder) {
			cmDownloadService = (CMDownloadService) tcServiceBinder
					.getTCService();

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled map goes back; OK reloads the data in this page for the chosen category.
		if (requestCode == CALL_MAP) {
			if (resultCode == RESULT_CANCELED) {
				onBackPressed();
			} else if (resultCode == RESULT_OK) {
				category = data.getStringExtra(KEY_POI_CATEGORY);
				// Resets the page's rendered flag, then calls getData with city id, station id and
				// the new category.
				tc_simple_webview_fragment.loadUrl(String.format("javascript:rendered = false;getData(%1$d,%2$d,'%3$s',0,0)", metro.metroAppId, stationId, category));
			}
		} else if (requestCode == CALL_MULTI_SEARCH) {
			if (resultCode == RESULT_OK) {
				// The multi-search result replaces station and keyword, so loadList's filter
				// follows the new choice.
				stationId = data.getIntExtra(KEY_STAIION_ID, 0);
				keyword = data.getStringExtra(KEY_KEYWORD);
				loadList();
			}
		} else if (requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT || requestCode == CALL_CDB_BIND_SINA || requestCode == CALL_CDB_BIND_TENCENT) {
			// A bind that returns OK completes the share that was started before login.
			if (resultCode == RESULT_OK) {
				doWeiboShare(requestCode);
			}
		}
	}
	
	/**
	 * Shows a sending notification and posts to Sina or Tencent weibo by request code: the page
	 * codes share a formatted text with a screenshot of the page, the CDB codes a fixed text with
	 * the asset picture. The listener shows success or failure.
	 */
	private void doWeiboShare(int requestCode) {
		cmApplication.showSendingNotification();
		if (requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) {
			String title = tc_simple_webview_fragment
					.getTitle();
			String pic = cmApplication.getAppCachePicByTime();
			Bitmap bitmap = tc_simple_webview_fragment
					.getViewShot(false);
			// The screenshot gets the asset overlay and is written as PNG to a cache path; with no
			// screenshot or a write error the post goes without a picture.
			if (bitmap != null) {
				try {
					try {
						// A missing overlay asset only skips the overlay; the plain screenshot is
						// still saved.
						bitmap = TCUtil.add2Bitmap(bitmap,
								BitmapFactory.decodeStream(getAssets().open("route_share_added_pic.png")));
					} catch (IOException e) {
						e.printStackTrace();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(pic);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100,
							fileOutputStream);
					fileOutputStream.close();
					bitmap.recycle();
				} catch (IOException e) {
					e.printStackTrace();
					pic = null;
				}
			} else {
				pic = null;
			}
			
			if (requestCode == CALL_BIND_SINA) {
				cmApplication.getTCSinaWeibo().sendWeibo(
						getString(
								R.string.cm_main_data_share_format_weibo,
								CMApplication.appName, title,
								getIntent().getStringExtra(
										"WEBVIEW_URL")), false, 0.0d, 0.0d,
										pic, new TCStatusListener() {
							
							@Override
							public void onTCStatus(boolean status, Object object) {
								if (status) {
									cmApplication.showSendSuccessNotification();
								} else {
									cmApplication.showSendFailedNotification(false);
								}
							}
						});
			} else if (requestCode == CALL_BIND_TENCENT) {
				cmApplication.getTCTencentWeibo().sendWeibo(
						getString(
								R.string.cm_main_data_share_format_weibo,
								CMApplication.appName, title,
								getIntent().getStringExtra(
										"WEBVIEW_URL")), false, 0.0d, 0.0d,
										pic, new TCStatusListener() {
							
							@Override
							public void onTCStatus(boolean status, Object object) {
								if (status) {
									cmApplication.showSendSuccessNotification();
								} else {
									cmApplication.showSendFailedNotification(false);
								}
							}
						});
			}
		} else if (requestCode == CALL_CDB_BIND_SINA || requestCode == CALL_CDB_BIND_TENCENT) {
			if (requestCode == CALL_CDB_BIND_SINA) {
				cmApplication.getTCSinaWeibo().sendWeibo(
						"Oh…No…地铁又故障，迟到了老板要发飙！地铁通千万理赔基金等你拿，遇到地铁延误就赔你100元，10万份疯狂送！@MetroAppDemo 猛戳这里免费领取："
						+ getString(R.string.cm_cdb_share_url),
						false, 0.0d, 0.0d, getCDBSharePic(), new TCStatusListener() {
							
							@Override
							public void onTCStatus(boolean status, Object object) {
								if (status) {
									cmApplication.showSendSuccessNotification();
								} else {
									cmApplication.showSendFailedNotification(false);
								}
							}
						});
			} else if (requestCode == CALL_CDB_BIND_TENCENT) {
				cmApplication.getTCTencentWeibo().sendWeibo(
						"Oh…No…地铁又故障，迟到了老板要发飙！地铁通千万理赔基金等你拿，遇到地铁延误就赔你100元，10万份疯狂送！@MetroAppDemo 猛戳这里免费领取："
						+ getString(R.string.cm_cdb_share_url),
						false, 0.0d, 0.0d, getCDBSharePic(), new TCStatusListener() {
							
							@Override
							public void onTCStatus(boolean status, Object object) {
								if (status) {
									cmApplication.showSendSuccessNotification();
								} else {
									cmApplication.showSendFailedNotification(false);
								}
							}
						});
			}
		}
	}
	
	/**
	 * Copies the share picture from assets once to a file under appFileRoot with the version name
	 * in its name, so each app version keeps its own copy; returns null if the copy fails.
	 */
	private String getCDBSharePic() {
		String pic = CMApplication.appFileRoot + CMApplication.appVersionName + "route_share_added_pic.png";
		if (!TCUtil.isFileExist(pic)) {
			try {
				TCUtil.inputStream2File(getAssets().open("route_share_added_pic.png"), pic);
			} catch (IOException e) {
				e.printStackTrace();
				pic = null;
			}
		}
		return pic;
	}
	
	/**
	 * Posts a getRooms query for this hotel, checking in tomorrow and out the day after, parses
	 * the XML reply into roomJsonArray, and passes it as JSON to the page's showRooms.
	 */
	private void getRoomStatusBatch() {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				try {
					String url = "https://service.metroapp.example/businesssvcs/hotelApi/";
					
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("hotelId", hotelId);
					jsonObject.put("hotelType", hotelType);
					
					Date date = new Date(System.currentTimeMillis());
					// 86400000 ms is one day, applied once for check-in and again for check-out.
					date.setTime(date.getTime() + 86400000L);
					jsonObject.put("checkinDate", CMBookingActivity.getBookingData(date));
					date.setTime(date.getTime() + 86400000L);
					jsonObject.put("checkoutDate", CMBookingActivity.getBookingData(date));
					
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("params", jsonObject.toString());
					parameters.put("businessType", "getRooms");
					
					InputStream is = TCNetUtil.httpPost2InputStream(url, parameters, false);
					if (is != null) {
						XmlPullParser xmlPullParser = Xml.newPullParser();
						xmlPullParser.setInput(is, "UTF-8");
						roomJsonArray = new JSONArray();
						int eventType = xmlPullParser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
							case XmlPullParser.START_TAG:
								if ("room".equals(xmlPullParser.getName())) {
									// Each room tag starts a new object, and the child tags after
									// it fill its fields.
									jsonObject = new JSONObject();
								} else if ("roomId".equals(xmlPullParser.getName())) {
									jsonObject.put("roomId", xmlPullParser.nextText());
								} else if ("roomDesc".equals(xmlPullParser.getName())) {
									jsonObject.put("name", xmlPullParser.nextText());
								} else if ("memberPrice".equals(xmlPullParser.getName())) {
									jsonObject.put("price", xmlPullParser.nextText());
								} else if ("status".equals(xmlPullParser.getName())) {
									// A room is kept only when its status is "1" and it has a
									// roomId, so status must come after roomId within a room.
									if ("1".equals(xmlPullParser.nextText()) && !TextUtils.isEmpty(jsonObject.optString("roomId"))) {
										roomJsonArray.put(jsonObject);
									}
								}
								break;
							}
							eventType = xmlPullParser.next();
						}
						is.close();
						
						return roomJsonArray.toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// An empty or failed query leaves the page unchanged.
				if (!TextUtils.isEmpty(result)) {
					tc_simple_webview_fragment.loadUrl(String.format("javascript:showRooms('%1$s')", result));
				}
			}
		}.execute();
		
	}
	
	/**
	 * Clears any stored route, finishes a waiting payment result, resends device info on the
	 * anti-theft main page, and reloads the page when flagged or for order details.
	 */
	@Override
 	protected void onResume() {
		cmApplication.setRouteEmpty();
		if (payResult != null) {
			refresh(payResult);
		} else if (isAlipayBack) {
			isAlipayBack = false;			
		}
		if (isFangDaoBaoMainPage) {
			tc_simple_webview_fragment.loadUrl(String.format("javascript:sendIMEI('%1$s','%2$s','%3$s')", cmApplication.brand_model_imei[0], cmApplication.brand_model_imei[1], cmApplication.brand_model_imei[2]));
		}
		// The chidaobaoApply reload happens once; order details reload every time.
		if (shouldReloadWhenResume) {
			shouldReloadWhenResume = false;
			tc_simple_webview_fragment.reload();
		} else if (isOrderDetail) {
			tc_simple_webview_fragment.reload();
		}
		
		super.onResume();
	}
	/* 定位 */
	private boolean isLocating;
	/* 定位 */
	private void doLocate() {
		// Starts one location request with the Baidu client, unless one is already running; the
		// toast shows on every call. The fix decides the route screen, and the listener stops the
		// client afterwards.
		Toast.makeText(cmApplication, "定位中......", Toast.LENGTH_SHORT).show();
		if (!isLocating) {
			isLocating = true;
			if (locationClient == null) {
				locationClient = new LocationClient(this);
			}
			LocationClientOption option = new LocationClientOption();
			// High accuracy, bd09ll coordinates and a 5000 ms scan span.
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("bd09ll");
			option.setScanSpan(5000);
			locationClient.setLocOption(option);
			locationClient.start();
			if (locationListener == null) {
				locationListener = new BDLocationListener() {
					
					@Override
					public void onReceiveLocation(BDLocation location) {
						// Double.MIN_VALUE in either coordinate counts as no fix.
						if (location != null && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
							// Outside this city only the POI is set as the end station, and the
							// user picks a start station.
							if (!metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
								cmApplication.setEndStation(metro.stations.get(stationId), name, category, poiId, latitude, longitude);											
								startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
							} else {
								CMData.Metro.Station nearestStation = metro.getNearestStation(location.getLatitude(), location.getLongitude(), true);
								// When the nearest station is the POI's own station, walking
								// navigation opens straight from the fix to the POI; otherwise a
								// route from the nearest station is set.
								if (nearestStation != null && nearestStation.stationId == stationId) {
									startActivity(new Intent(getApplicationContext(), CMBaiduNaviMapActivity.class)
									.putExtra("KEY_START_LATITUDE", location.getLatitude())
									.putExtra("KEY_START_LONGITUDE", location.getLongitude())
									.putExtra("KEY_END_LATITUDE", latitude)
									.putExtra("KEY_END_LONGITUDE", longitude));
								} else {
									cmApplication.setRoute(nearestStation, location.getAddrStr(), null, 0,
											location.getLatitude(), location.getLongitude(),
											metro.stations.get(stationId), name, category, poiId, latitude, longitude, true);
									startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
								}
							}
						} else {
							Toast.makeText(cmApplication, "定位失败", Toast.LENGTH_SHORT).show();
							cmApplication.setEndStation(metro.stations.get(stationId), name, category, poiId, latitude, longitude);											
							startActivity(new Intent(cmApplication, CMSelectStationActivity.class));
						}
						// One fix is enough: the client stops and a new doLocate call can start.
						cancelLocate();
						isLocating = false;
					}
				};
			}
			locationClient.registerLocationListener(locationListener);
			locationClient.requestLocation();
		}
	}
	/* 定位 */
	private void cancelLocate() {
		// Unregisters the listener and stops the client; safe to call when nothing was started.
		if (locationClient != null) {
			if (locationListener != null) {
				locationClient.unRegisterLocationListener(locationListener);
			}
			locationClient.stop();
		}
	}
	/* 定位 */
	@Override
	protected void onDestroy() {
		// Releases the location client, receiver and service binding made for this activity.
		cancelLocate();
		unregisterReceiver(cmBroadcastReceiver);
		
		getApplicationContext().unbindService(cmDownloadServiceConnection);
		super.onDestroy();
	}
	
	/**
	 * Static with a weak reference, so a pending payment message does not keep a closed activity
	 * alive; the reply is dropped if the activity is gone.
	 */
	@SuppressLint("HandlerLeak")
	static class AlipayHandler extends Handler {
		private WeakReference<CMWebAppActivity> mOuter;

		public AlipayHandler(CMWebAppActivity activity) {
			mOuter = new WeakReference<CMWebAppActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CMWebAppActivity outer = mOuter.get();
			if (null != outer) {
				Result result = new Result((String) msg.obj);
				// Both known codes fall through to refresh with the parsed result; unknown codes
				// return without refreshing.
				switch (msg.what) {
				case RQF_PAY:
					break;
				case RQF_LOGIN:
					break;
				default:
					return;
				}
				outer.refresh(result.getResult());
			}
		}
	}
	
	/**
	 * "cancel" steps the page back; any other result calls ws_secure_pay_success with true only
	 * for "success", so "fail" sends false. payResult is reset either way.
	 */
	private void refresh(String result) {
		if(result.equals("cancel")){
			tc_simple_webview_fragment.goBack();
		}else{
			tc_simple_webview_fragment.loadUrl("javascript:ws_secure_pay_success(" + result.equals("success") + ")");
		}
		payResult = null;
	}
}
