/*
 * Builds a city home screen whose list header holds a non-interactive tile map preview, an
 * operations-notice banner, shortcut icons and an auto-advancing ad pager, above a list of
 * promotions. Loading starts when the download service binds: reLoad resets the header for the
 * current metro, shows cached home-page and business JSON at once, then refreshes both caches in
 * the background and re-parses them only if the city has not changed meanwhile. Parsed slides and
 * promotions are shared through four lists that the list and pager adapters read directly, so
 * every change to those lists must be followed by an adapter refresh. A one-time reward dialog,
 * update prompts and badge refreshes hang off the same lifecycle and service callbacks.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActivityAbstractClass;
import com.tc.TCApplication;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUserInfo;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMFragmentActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMOperationsNotice.OperationsNoticeData;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMDownloadActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMOperationsNoticeActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebAppActivity;
import com.tc.download.TCDownloadData;
import com.tc.net.TCNetUtil;
import com.tc.tilemap.TCTileMapView;
import com.tc.tilemap.TCTileMapView.TCTileMapViewListener;
import com.tc.view.TCImageView;
import com.tc.view.TCListView;
import com.tc.view.TCSwipeRefreshLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for every tappable header view registered in initHead,
 * dispatching on view id in onClick.
 */
public class CMMainFragment extends CMBaseMainFragment implements OnClickListener {

    /**
     * Shared singleton holding the notice list and unread count; reLoad points it at the current
     * metro before refreshing it.
     */
    private CMOperationsNotice cmOperationsNotice;

    private TCListView main_list;
    private TCSwipeRefreshLayout main_swipe_refresh_layout;
    private View main_goto_top;

    /**
     * Reward dialog views, created only in hongbao when the dialog is due, so they stay null on
     * every other launch.
     */
    private Dialog hongbaoDialog;
    private ImageView hongbao_btn;
    private View hongbao_actionbar;
    private View hongbao_pic;
    private View hongbao_right_btn;
    /**
     * Kept as a field so onActivityResult can re-run the claim after a successful bind without the
     * user tapping again.
     */
    private OnClickListener hongbao_btnOnClickListener;
    /**
     * Request code for the bind screen started from the reward dialog and checked in
     * onActivityResult.
     */
    private static final int CALL_BIND_WEIXIN = 7;

    private View main_list_head;
    private TCTileMapView main_list_head_map;
    private View main_list_head_notification;
    private TextView main_list_head_notification_title;
    private TextView main_list_head_notification_content;
    private View main_list_head_notification_clear;
    private View main_list_head_icons;
    private TextView main_list_head_city_name;
    private View main_list_head_title_tip;
    private ImageView main_list_head_goto_metro_subscript;
    private TextView main_list_head_goto_broadcast_subscript;
    private View main_list_head_goto_4container;
    private View main_list_head_goto_2container;
    private View main_list_head_viewpager_container;
    private ViewPager main_list_head_viewpager;

    /**
     * SharedPreferences key holding the id of the newest notice already shown in the header
     * banner, so each notice pops up at most once.
     */
    private static final String KEY_MAINPAGE_BROEADCAST_ID = "KEY_MAINPAGE_BROEADCAST_ID";

    /**
     * Delay in milliseconds between automatic pager advances driven by slideHandler.
     */
    private static final int SLIDE_TIME = 3000;
    /**
     * Index 0 is hotels and index 1 is foods, the same order parseBusinessData uses to fill
     * cmApplication.businessDatas.
     */
    public static final String[] BUSINESS_TYPE = new String[] { "hotel", "food", };
    /**
     * Format takes the city id as the first argument and the cached modified stamp as the second;
     * BLIST_URL below takes the city id and the cached build number.
     */
    private static final String MAINPAGE_URL = "https://service.metroapp.example/businesssvcs/mainpage/cityId/%1$d/modified/%2$d";
    private static final String BLIST_URL = "https://service.metroapp.example/businesssvcs/bizlist/cityId/%1$d/build/%2$d";

    /**
     * Static so other screens can request a full reload; onResume acts on it only when the
     * download service is already bound, and reLoad clears it.
     */
    public static boolean needReLoad = false; // 为true时，onResume中会重载数据

    private CMApplication cmApplication;
    private CMData.Metro metro;
    /**
     * Both services are null until their connections fire, and reLoad, getMainPageData and the
     * badge refreshes dereference them, so those paths must wait for the connection callbacks.
     */
    private CMDownloadService cmDownloadService;
    private CMService cmService;

    /**
     * Returns an alpha pulse from full opacity down to 0.4 and back over 900 ms each way,
     * repeating forever; refreshCellNoticeBtn caches one instance and starts it on the metro
     * badge.
     */
    public static Animation getNoticeAnimation(Context context) {
        AlphaAnimation animation = new AlphaAnimation(1, 0.4f);
        animation.setDuration(900);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    private Animation noticeAnimation;

    /**
     * Maps an action string to a web-view Intent by prefix: plain http(s) URLs open directly with
     * the home-page item id attached, poiDetail links open a POI detail page, and openUrl links
     * are URL-decoded first; any other prefix returns null, which callers treat as nothing to
     * open.
     */
    public static Intent getMainPageActionIntent(Context context, int id, String action, boolean isFromSlideOrList) {
        if (action.startsWith("http")) {
            return new Intent(context, CMWebAppActivity.class)
                    .putExtra("KEY_MAINPAGE_DETAIL_ID", id)
                    .putExtra("KEY_IS_MAINPAGE_DETAIL_SLIDE_OR_LIST", isFromSlideOrList)
                    .putExtra("WEBVIEW_URL", action);
        } else if (action.startsWith("app://poiDetail")) {
            String[] poiPath = action.split("app://poiDetail/")[1].split("/");
            String detailUrl = CMWebAppActivity.getDetailURL(poiPath[1]);
            if (detailUrl != null) {
                return new Intent(context, CMWebAppActivity.class)
                        .putExtra("KEY_IS_POI_DETAIL", true)
                        .putExtra("WEBVIEW_URL", detailUrl)
                        .putExtra("KEY_POI_DETAIL_ID", poiPath[0]);
            }
        } else if (action.startsWith("app://openUrl/")) {
            Intent intent = new Intent(context, CMWebAppActivity.class);
            String url = action.split("app://openUrl/")[1];
            try {
                url = URLDecoder.decode(url, "UTF-8");
                intent.putExtra("KEY_MAINPAGE_DETAIL_ID", id);
                intent.putExtra("KEY_IS_MAINPAGE_DETAIL_SLIDE_OR_LIST", isFromSlideOrList);
                intent.putExtra("WEBVIEW_URL", url);
                return intent;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Also reached when a poiDetail link has no detail URL or decoding fails.
        return null;
    }

    /**
     * Looks up the action of a single slide (true) or promotion (false) by id from the service;
     * returns it only when the response parses and its status is "OK", otherwise null.
     */
    public static String getMainPageActionById(boolean isSlideOrList, int id) {
        // Performs the HTTP GET in the calling thread, so callers on the UI thread would block
        // until the request finishes.
        String response = TCNetUtil.httpGet2String("https://service.metroapp.example/businesssvcs/" + (isSlideOrList ? "adSlide/id/" : "promotion/id/") + id, null, true);
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if ("OK".equals(jsonObject.getString("status"))) {
                    return jsonObject.getString("action");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The metro is read here for the header map listener, but reLoad reads it again because
        // the current city can change while the fragment lives.
        cmApplication = (CMApplication) getActivity().getApplication();
        metro = CMData.getInstance().getMetro();

        View view = inflater.inflate(R.layout.fragment_main_new, null);

        initTCActionbarFromView(view);
        enableImmersiveMode(false);

        view.setBackgroundColor(Color.WHITE);

        setLeftAction(R.drawable.cm_action_bar_my, TCActivityAbstractClass.DEFAULT_BG, new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CMMainActivity) getHostActivty()).showLeft();

                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "我的");
                TCTrackAgent.onFlurryEvent("MenuBtn");
            }
        });

        setRightAction(R.drawable.cm_action_bar_fav, TCActivityAbstractClass.DEFAULT_BG, new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CMMainActivity) getHostActivty()).showRight();

                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "收藏");
                TCTrackAgent.onFlurryEvent("Bookmark");
            }
        });

        // The search bar is placed in the middle action slot; once it initialises, its height is
        // matched to the measured left button so the action bar row stays even.
        CMTileSearchFragment tileSearchFragment = new CMTileSearchFragment();
        tileSearchFragment.setOnInitListener(new TCStatusListener() {

            @Override
            public void onTCStatus(boolean readyOrFinished, Object obj) {
                CMTileSearchFragment tileSearchFragment = (CMTileSearchFragment) obj;
                tileSearchFragment.setHeight(tc_action_bar_left_btn.getMeasuredHeight());
                tileSearchFragment.refreshTitle();
            }
        });
        setMidAction(tileSearchFragment);

        main_swipe_refresh_layout = (TCSwipeRefreshLayout) view.findViewById(R.id.main_swipe_refresh_layout);
        main_swipe_refresh_layout.setColorScheme(android.R.color.holo_blue_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_purple);
        // Pull-to-refresh re-runs only the home-page fetch; without a network the spinner is
        // stopped at once and a toast is shown instead of starting a request that cannot succeed.
        main_swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (TCUtil.isNetAvailable(cmApplication)) {
                    getMainPageData();
                } else {
                    main_swipe_refresh_layout.setRefreshing(false);
                    Toast.makeText(cmApplication, "无网络连接，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The four lists are created once and passed by reference to both adapters, so
        // parseMainPageData and reLoad clear and refill them in place rather than replacing them.
        mainSlideData = new ArrayList<CMMainFragment.MainPageData>();
        mainListData = new ArrayList<CMMainFragment.MainPageData>();
        saleSlideData = new ArrayList<CMMainFragment.MainPageData>();
        saleListData = new ArrayList<CMMainFragment.MainPageData>();
        main_list = (TCListView) view.findViewById(R.id.main_list);
        initHead(inflater);
        listAdapter = new MainListAdapter(getActivity(), mainListData);
        main_list.setAdapter(listAdapter);
        main_list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the non-selectable header added in initHead, so list row 1 maps to
                // mainListData index 0.
                MainPageData mainPageData = mainListData.get(position - 1);
                Intent intent = getMainPageActionIntent(cmApplication, mainPageData.id, mainPageData.action, false);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
        main_goto_top = view.findViewById(R.id.main_goto_top);
        main_goto_top.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                main_list.smoothScrollToPosition(0);
            }
        });
        // The back-to-top button shows as soon as the header has scrolled off, since
        // firstVisibleItem counts the header as item 0.
        main_list.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                main_goto_top.setVisibility(firstVisibleItem > 0 ? View.VISIBLE : View.GONE);
            }
        });

        cmOperationsNotice = CMOperationsNotice.getInstance();

        // Both services are bound on the application context, matching the unbind calls in
        // onDestroyView; the real data load starts only in the download service's
        // onServiceConnected.
        getHostActivty().getApplicationContext().bindService(new Intent(getHostActivty(), CMService.class), cmServiceConnection, Context.BIND_AUTO_CREATE);
        getHostActivty().getApplicationContext().bindService(new Intent(getHostActivty(), CMDownloadService.class), cmDownloadServiceConnection, Context.BIND_AUTO_CREATE);

        // Decides and, if due, shows the reward dialog on each view creation.
        hongbao();

        return view;
    }

    /**
     * Shows the reward dialog only before a fixed end time, after a start time that depends on the
     * build's channel string, and only when CMData reports this is the first showing.
     */
    private void hongbao() {
        String channel = getString(R.string.cm_talkingdata_channel_id);

        // Deprecated Date constructor: years are offset from 1900 and months are zero-based,
        // interpreted in the device's local time zone.
        long baiduHongbaoTime = new Date(114, 11, 27, 0, 0, 0).getTime();
        long otherHongbaoTime = new Date(115, 0, 3, 0, 0, 0).getTime();
        long hongbaoDismissTime = new Date(115, 1, 3, 0, 0, 0).getTime();

        long sysTime = System.currentTimeMillis();
        boolean showHongbaoDialog = false;
        // All three times are compared with the device clock, so changing the system time changes
        // whether the dialog appears.
        if (sysTime < hongbaoDismissTime) {
            if ("baidu".equals(channel)) {
                if (sysTime > baiduHongbaoTime) {
                    showHongbaoDialog = CMData.getInstance().isFristShowHongbao();
                }
            } else {
                if (sysTime > otherHongbaoTime) {
                    showHongbaoDialog = CMData.getInstance().isFristShowHongbao();
                }
            }
        }

        // When the dialog is not due, none of the hongbao fields are assigned, and code that
        // touches them must only run from inside this dialog.
        if (showHongbaoDialog) {
            View hongbaoView = getActivity().getLayoutInflater().inflate(R.layout.layout_hongbao, null);
            hongbaoDialog = getHostActivty().tcActivityAbstractClass.getTCDialog(hongbaoView, true, true, false, false);

            hongbao_actionbar = hongbaoView.findViewById(R.id.hongbao_actionbar);
            hongbao_right_btn = hongbaoView.findViewById(R.id.hongbao_right_btn);
            hongbao_right_btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    hongbaoDialog.dismiss();
                }
            });

            hongbao_pic = hongbaoView.findViewById(R.id.hongbao_pic);
            // Keeps the artwork at a 640:832 aspect ratio across the screen width, e.g. a
            // 720-pixel-wide screen gives 720 / 640 * 832 = 936 pixels.
            hongbao_pic.getLayoutParams().height = (int) (TCApplication.screenWidth / 640d * 832d);

            hongbao_btn = (ImageView) hongbaoView.findViewById(R.id.hongbao_btn);
            // Dims the button while pressed and restores it on release; returning false lets the
            // click listener still receive the tap.
            hongbao_btn.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hongbao_btn.setAlpha(150);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        hongbao_btn.setAlpha(255);
                    }
                    return false;
                }
            });
            // The tag records whether the reward has been claimed; it starts false and is set true
            // only on a successful claim, after which a tap just closes the dialog.
            hongbao_btn.setTag(false);
            hongbao_btnOnClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unclaimed path: without a saved user id the user is sent to bind first (or
                    // told there is no network), otherwise the claim request is posted.
                    if ((Boolean) hongbao_btn.getTag()) {
                        hongbaoDialog.dismiss();
                    } else {
                        TCUserInfo userInfo = TCUserInfo.getSavedUserInfo(cmApplication);
                        // The bind result returns through onActivityResult, which re-invokes this
                        // listener so the claim continues with the newly saved user.
                        if (userInfo == null || userInfo.getUID() == null) {
                            if (!TCUtil.isNetAvailable(getActivity())) {
                                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("暂无网络连接，请稍后再试").setPositiveButton("朕知道了", null).show();
                            } else {
                                startActivityForResult(new Intent(getActivity(), CMBindActivity.class)
                                        .putExtra("BIND_TYPE", "WEIXIN"), CALL_BIND_WEIXIN);
                                getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                            }
                        } else {
                            // Posts the claim on a background thread while the host's progress
                            // dialog is shown, then updates the dialog on the UI thread.
                            new AsyncTask<TCUserInfo, Void, String>() {

                                @Override
                                protected void onPreExecute() {
                                    CMProgressDialog progressDialog = ((CMFragmentActivity) getActivity()).getCMProgressDialog();
                                    progressDialog.setMessage("领取中...");
                                    progressDialog.show();
                                }

                                @Override
                                protected String doInBackground(TCUserInfo... params) {
                                    Map<String, Object> parameters = new HashMap<String, Object>();
                                    parameters.put("uid", params[0].getUID());
                                    // The request is signed with the uppercase MD5 of the user id
                                    // concatenated with the openid, e.g. uid "u1" and openid "o1"
                                    // hash the string "u1o1".
                                    parameters.put("sign", TCNetUtil.toMd5(params[0].getUID() + params[0].getOpenid()).toUpperCase());
                                    InputStream inputStream = TCNetUtil.httpPost2InputStream("https://b2b.metroapp.example/shop/goods/baidu5", parameters, false);
                                    String result = inputStream == null ? null : TCUtil.inputStream2String(inputStream);
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    ((CMFragmentActivity) getActivity()).getCMProgressDialog().dismiss();
                                    // errno 0 switches the dialog to its claimed state, errno 1003
                                    // means already claimed and closes the dialog after
                                    // confirmation; any other errno, a null response or bad JSON
                                    // falls through to the network toast.
                                    if (result != null) {
                                        System.out.println(result);
                                        try {
                                            // The claimed layout hides the dialog's action bar and
                                            // grows the artwork to a 640:920 ratio, e.g. 720 / 640
                                            // * 920 = 1035 pixels on a 720-pixel-wide screen.
                                            int errno = new JSONObject(result).getInt("errno");
                                            if (errno == 0) {
                                                hongbao_btn.setTag(true);

                                                hongbao_actionbar.setVisibility(View.GONE);
                                                hongbao_pic.getLayoutParams().height = (int) (TCApplication.screenWidth / 640d * 920d);
                                                hongbao_pic.setBackgroundResource(R.drawable.cm_hongbao_bg1);

                                                hongbao_btn.setImageResource(R.drawable.cm_hongbao_btn1);

                                                return;
                                            } else if (errno == 1003) {
                                                new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("您已经领取过一次，不可以再领咯。").setCancelable(false)
                                                        .setPositiveButton("朕知道了", new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                hongbaoDialog.dismiss();
                                                            }
                                                        }).show();
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Toast.makeText(cmApplication, "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
                                }
                            }.execute(userInfo);
                        }
                    }
                }
            };
            hongbao_btn.setOnClickListener(hongbao_btnOnClickListener);

            hongbaoDialog.show();
        }
    }

    /**
     * Only a successful bind resumes the claim; a cancelled bind leaves the dialog open and
     * unclaimed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALL_BIND_WEIXIN) {
            if (resultCode == Activity.RESULT_OK) {
                // hongbao_btnOnClickListener is assigned before the bind screen can be started,
                // since that request is only issued from inside the listener.
                hongbao_btnOnClickListener.onClick(hongbao_btn);
            }
        }
    }

    /**
     * mainSlideData and mainListData feed the on-screen pager and list; the sale lists are filled
     * in parallel from the same items but are not bound to any view in this class.
     */
    private ArrayList<MainPageData> mainSlideData;
    private ArrayList<MainPageData> mainListData;
    private ArrayList<MainPageData> saleSlideData;
    private ArrayList<MainPageData> saleListData;
    private MainListAdapter listAdapter;
    private MainSlideAdapter slideAdapter;

    /**
     * Inflates and wires the list header once per view; the pager and its adapter are attached
     * here, so mainSlideData must already exist before this runs.
     */
    private void initHead(LayoutInflater inflater) {
        main_list_head = inflater.inflate(R.layout.layout_main_list_head, null);

        main_list_head_map = (TCTileMapView) main_list_head.findViewById(R.id.main_list_head_map);
        // The preview map ignores touch gestures; taps reach onClick through the view's own click
        // listener and open the full map screen.
        main_list_head_map.disableTouch();
        main_list_head_map.setTCTileMapViewListener(new TCTileMapViewListener() {

            @Override
            public void onSingleTouchDown(int x, int y) {
            }

            @Override
            public void onMapMove() {
            }

            // Centres the preview once tiles are loaded, e.g. a 2000 by 1600 map is centred at
            // (1000, 800).
            @Override
            public void onMapLoaded() {
                main_list_head_map.setCenter(metro.mapWidth / 2, metro.mapHeight / 2, false);
            }

            @Override
            public void onDoubleClick(int x, int y) {
            }

            @Override
            public void onClick(int x, int y) {
            }

            @Override
            public void onZoom() {
            }
        });
        main_list_head_map.setOnClickListener(this);

        main_list_head_notification = main_list_head.findViewById(R.id.main_list_head_notification);
        main_list_head_notification.setOnClickListener(this);
        main_list_head_notification_title = (TextView) main_list_head.findViewById(R.id.main_list_head_notification_title);
        main_list_head_notification_content = (TextView) main_list_head.findViewById(R.id.main_list_head_notification_content);
        main_list_head_notification_clear = main_list_head.findViewById(R.id.main_list_head_notification_clear);
        main_list_head_notification_clear.setOnClickListener(this);

        main_list_head_icons = main_list_head.findViewById(R.id.main_list_head_icons);
        main_list_head_city_name = (TextView) main_list_head.findViewById(R.id.main_list_head_city_name);
        main_list_head_title_tip = main_list_head.findViewById(R.id.main_list_head_title_tip);
        main_list_head.findViewById(R.id.main_list_head_city).setOnClickListener(this);
        main_list_head.findViewById(R.id.main_list_head_goto_metro_area).setOnClickListener(this);
        main_list_head_goto_metro_subscript = (ImageView) main_list_head.findViewById(R.id.main_list_head_goto_metro_subscript);
        TCUtil.measureView(main_list_head_goto_metro_subscript);
        View main_list_head_goto_metro_icon = main_list_head.findViewById(R.id.main_list_head_goto_metro_icon);
        // Pads the icons by a quarter of the badge size on the top and right so the badge overlaps
        // their corner, e.g. a 40 by 40 badge gives 10 pixels of padding on each side.
        main_list_head_goto_metro_icon.setPadding(0, main_list_head_goto_metro_subscript.getMeasuredHeight() / 4, main_list_head_goto_metro_subscript.getMeasuredWidth() / 4, 0);
        View main_list_head_goto_2container_hotel_icon = main_list_head.findViewById(R.id.main_list_head_goto_2container_hotel_icon);
        main_list_head_goto_2container_hotel_icon.setPadding(0, main_list_head_goto_metro_subscript.getMeasuredHeight() / 4, main_list_head_goto_metro_subscript.getMeasuredWidth() / 4, 0);

        main_list_head.findViewById(R.id.main_list_head_goto_broadcast_area).setOnClickListener(this);
        main_list_head_goto_broadcast_subscript = (TextView) main_list_head.findViewById(R.id.main_list_head_goto_broadcast_subscript);
        TCUtil.measureView(main_list_head_goto_broadcast_subscript);
        View main_list_head_goto_broadcast_icon = main_list_head.findViewById(R.id.main_list_head_goto_broadcast_icon);
        main_list_head_goto_broadcast_icon.setPadding(0, main_list_head_goto_broadcast_subscript.getMeasuredHeight() / 4, main_list_head_goto_broadcast_subscript.getMeasuredWidth() / 4, 0);
        View main_list_head_goto_2container_food_icon = main_list_head.findViewById(R.id.main_list_head_goto_2container_food_icon);
        main_list_head_goto_2container_food_icon.setPadding(0, main_list_head_goto_broadcast_subscript.getMeasuredHeight() / 4, main_list_head_goto_broadcast_subscript.getMeasuredWidth() / 4, 0);

        main_list_head_goto_4container = main_list_head.findViewById(R.id.main_list_head_goto_4container);
        main_list_head_goto_2container = main_list_head.findViewById(R.id.main_list_head_goto_2container);
        main_list_head_viewpager_container = main_list_head.findViewById(R.id.main_list_head_viewpager_container);
        main_list_head.findViewById(R.id.main_list_head_goto_4container_hotel).setOnClickListener(this);
        main_list_head.findViewById(R.id.main_list_head_goto_4container_food).setOnClickListener(this);
        main_list_head.findViewById(R.id.main_list_head_goto_4container_chidaobao).setOnClickListener(this);
        main_list_head.findViewById(R.id.main_list_head_goto_4container_unkown).setOnClickListener(this);
        main_list_head.findViewById(R.id.main_list_head_goto_2container_hotel).setOnClickListener(this);
        main_list_head.findViewById(R.id.main_list_head_goto_2container_food).setOnClickListener(this);

        main_list_head_viewpager = (ViewPager) main_list_head.findViewById(R.id.main_list_head_viewpager);
        // Gives the ad pager an 8:3 height-to-width band, e.g. a 1080-pixel-wide screen gets a
        // 405-pixel-high pager.
        main_list_head_viewpager.getLayoutParams().height = (int) (CMApplication.screenWidth * 0.375);
        main_list_head_viewpager.setOnPageChangeListener(new MainSlideOnPageChangeListener(main_list_head_viewpager));
        slideAdapter = new MainSlideAdapter(getActivity(), mainSlideData);
        main_list_head_viewpager.setAdapter(slideAdapter);
        main_list_head_viewpager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch cancels the pending auto-advance; auto-sliding resumes only when
                // parseMainPageData schedules a new message.
                slideHandler.removeMessages(0);
                return false;
            }
        });

        // Added as non-selectable, so tapping the header does not trigger the list item handler,
        // but it still shifts every list position by one.
        main_list.addHeaderView(main_list_head, null, false);
    }

    /**
     * Resets the whole screen for the current city: header layout, map, lists, notice banner, then
     * home-page and business data fetches. It reads cmDownloadService, so it runs only from the
     * download service connection or from onResume after that service is bound.
     */
    private void reLoad() {
        metro = CMData.getInstance().getMetro();

        // businessEntrance 4 shows the four-shortcut row and 2 shows the two-shortcut row; any
        // other value leaves both rows as they were.
        switch (((CMDownloadData) cmDownloadService.downloadDataHashMap.get(metro.metroAppId)).businessEntrance) {
        case 4:
            main_list_head_goto_4container.setVisibility(View.VISIBLE);
            main_list_head_goto_2container.setVisibility(View.GONE);
            break;
        case 2:
            main_list_head_goto_4container.setVisibility(View.GONE);
            main_list_head_goto_2container.setVisibility(View.VISIBLE);
            break;
        }
        
        main_list_head_city_name.setText(metro.cityName);
        TCUtil.measureView(main_list_head_icons);
        // Sizes the preview map to fill the screen below the icons and action bar, e.g. 1920 - 400
        // - 150 = 1370 pixels, and on pre-KitKat devices the status bar is subtracted too, e.g.
        // 1370 - 75 = 1295.
        int mapHeight = CMApplication.screenHeight - main_list_head_icons.getMeasuredHeight() - getTCActionbarHeight();
        if (!TCUtil.isKitkatOrHigher()) {
            mapHeight -= CMApplication.statusBarHeight;
        }
        main_list_head_map.getLayoutParams().height = mapHeight;
        main_list_head_map.init(metro.mapWidth, metro.mapHeight, metro.getTilesPrefix(), metro.getTilesRoot(), metro.isTileJpgOrPng, false, Color.parseColor("#EFEFEF"));
        // The map starts hidden; getMainPageData shows it again only for cities without a home
        // page.
        main_list_head_map.setVisibility(View.GONE);

        // Clearing and refreshing both adapters before fetching stops the previous city's ads and
        // promotions from showing while the new data loads.
        mainSlideData.clear();
        saleSlideData.clear();
        mainListData.clear();
        saleListData.clear();
        slideAdapter.refresh();
        listAdapter.notifyDataSetChanged();

        getMainPageData();

        // The notice banner is hidden first and only re-shown by the callback below when a new
        // notice arrives.
        cmOperationsNotice.setCurrentMetroId(metro.metroAppId);
        main_list_head_notification.setVisibility(View.GONE);
        cmOperationsNotice.refresh(new TCStatusListener() {

            @Override
            public void onTCStatus(boolean readyOrFinished, Object obj) {
                updateLiveCount();
                // Only the first notice is considered; if its id equals the stored one the banner
                // stays hidden, so a notice is shown in one reLoad only.
                if (readyOrFinished && !cmOperationsNotice.operationsNoticeDatas.isEmpty()) {
                    OperationsNoticeData operationsNoticeData = cmOperationsNotice.operationsNoticeDatas.get(0);
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
                        int id = sharedPreferences.getInt(KEY_MAINPAGE_BROEADCAST_ID, 0);
                        // The id is stored as soon as the banner is shown, not when it is
                        // dismissed, so leaving the screen without tapping still counts as seen.
                        if (id != operationsNoticeData.id) {
                            Editor editor = sharedPreferences.edit();
                            editor.putInt(KEY_MAINPAGE_BROEADCAST_ID, operationsNoticeData.id);
                            editor.commit();

                            main_list_head_notification.setTag(operationsNoticeData);

                            main_list_head_notification_title.setText(operationsNoticeData.title);
                            main_list_head_notification_content.setText(operationsNoticeData.content.trim());
                            main_list_head_notification.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    main_list_head_notification.setVisibility(View.GONE);
                }
            }
        });

        getBusinessDatas();
        // Cleared after all requests are started; the background tasks may still finish later and
        // update the screen.
        needReLoad = false;
    }

    /**
     * Once CMService binds, the metro badge reflects its notice state; onResume repeats this later
     * when the service reference is set.
     */
    private TCServiceConnection cmServiceConnection = new TCServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, TCService.TCServiceBinder service) {
            cmService = (CMService) service.getTCService();
            refreshCellNoticeBtn();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * The first reLoad of the screen happens here, because every data path depends on this
     * service's download map.
     */
    private TCServiceConnection cmDownloadServiceConnection = new TCServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, TCService.TCServiceBinder service) {
            cmDownloadService = (CMDownloadService) service.getTCService();
            reLoad();
            // After the download list is updated, the title tip and the update prompt are
            // recomputed from the fresh map.
            cmDownloadService.updateList(new TCStatusListener() {

                @Override
                public void onTCStatus(boolean readyOrFinished, Object obj) {
                    refreshUpdateTip();
                    checkUpdateDialog();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Shows the title tip if any downloaded city has an update; INVISIBLE rather than GONE keeps
     * the header layout stable.
     */
    private void refreshUpdateTip() {
        boolean hasUpdate = false;
        for (Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
            if (entry.getValue().hasUpdate()) {
                hasUpdate = true;
                break;
            }
        }
        main_list_head_title_tip.setVisibility(hasUpdate ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Prompts for at most one update: the loop breaks at the first entry that both has an update
     * and is the current city, so other cities' updates never raise this dialog.
     */
    private void checkUpdateDialog() {
        for (Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
            final CMDownloadData cmDownloadData = (CMDownloadData) entry.getValue();
            if (cmDownloadData.hasUpdate()) {
                if (cmDownloadData.id == CMData.getInstance().getMetro().metroAppId) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    if (!TextUtils.isEmpty(cmDownloadData.publishNote)) {
                        builder.setTitle(cmDownloadData.name + "数据更新");

                        StringBuilder stringBuilder = new StringBuilder();
                        // Paragraphs are separated by blank lines; each paragraph's first line
                        // becomes a heading and the following lines are numbered from 1, e.g.
                        // "v2\nfix A\nfix B" becomes the heading "v2" with the suffix, then "1、fix
                        // A" and "2、fix B", each followed by a blank line.
                        String[] paragraphs = cmDownloadData.publishNote.split("\n\n");
                        for (String s : paragraphs) {
                            String[] lines = s.split("\n");
                            for (int i = 0; i < lines.length; i++) {
                                if (i == 0) {
                                    stringBuilder.append(lines[i] + "更新内容：\n\n");
                                } else {
                                    stringBuilder.append(i + "、" + lines[i] + "\n\n");
                                }
                            }
                            stringBuilder.append('\n');
                        }
                        builder.setMessage(stringBuilder);
                    } else {
                        builder.setMessage(cmDownloadData.name + "有新的数据，是否更新？");
                    }
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cmDownloadData.start();
                            startActivity(new Intent(cmApplication, CMDownloadActivity.class).putExtra("KEY_IS_FROM_MAINPAGE", true));
                            getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                        }
                    }).show();
                    break;
                }
            }
        }
    }

    /**
     * Drives the auto-advance loop: each message moves the pager one page forward with animation
     * and schedules the next after SLIDE_TIME, so exactly one message should be pending at a time.
     */
    private Handler slideHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (slideAdapter.getCount() == 0) {
                return;
            }
            // Moving past the last real page lands on the trailing copy, and
            // MainSlideOnPageChangeListener then jumps back to page 1 when scrolling settles.
            int currentItem = main_list_head_viewpager.getCurrentItem() + 1;
            main_list_head_viewpager.setCurrentItem(currentItem, true);
            sendEmptyMessageDelayed(0, SLIDE_TIME);
        }
    };

    /**
     * Only cities whose download entry has the mainPage flag get ads and promotions; others show
     * the preview map instead.
     */
    private void getMainPageData() {
        main_list_head_viewpager_container.setVisibility(View.GONE);
        if (((CMDownloadData) cmDownloadService.downloadDataHashMap.get(metro.metroAppId)).mainPage) {
            main_list_head_map.setVisibility(View.GONE);

            // The cached file is parsed first so its content shows immediately, and its modified
            // stamp (0 when missing or unreadable) is sent to the service to ask only for newer
            // data.
            final int modified = parseMainPageData(metro.getMetroRoot() + "mainPageDataFile");

            new AsyncTask<String, Void, String>() {

                // Set by doInBackground when a newer file was written, and read by onPostExecute
                // to decide whether to re-parse.
                boolean status;
                // The city the cache path belongs to, read before a city switch can change metro.
                int metroAppId = metro.metroAppId;

                @Override
                protected void onPreExecute() {
                    main_swipe_refresh_layout.setRefreshing(true);
                    status = false;
                }

                @Override
                protected String doInBackground(String... params) {
                    int modified = Integer.parseInt(params[0]);
                    // params[0] is the cached modified stamp and params[1] the cache file path, as
                    // passed to execute below.
                    String newDataString = TCNetUtil.httpGet2String(String.format(MAINPAGE_URL, metroAppId, modified), null, true);

                    if (newDataString != null) {
                        try {
                            JSONObject newJSONObj = new JSONObject(newDataString);
                            if ("OK".equals(newJSONObj.getString("status"))) {
                                int newModified = newJSONObj.getInt("modified");
                                // A newModified of 0 or any stamp different from the cached one is
                                // treated as new data; an equal nonzero stamp leaves the cache
                                // untouched.
                                if (newModified == 0 || modified != newModified) {
                                    JSONObject updateJson = new JSONObject();
                                    updateJson.put("modified", newModified);
                                    updateJson.put("status", "OK");

                                    JSONObject existingDataJson = null;
                                    try {
                                        existingDataJson = new JSONObject(TCUtil.file2String(params[1])).getJSONObject("data");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    JSONObject updateDataJson = new JSONObject();
                                    JSONObject newDataJSON = newJSONObj.getJSONObject("data");

                                    JSONArray newSlide = newDataJSON.getJSONArray("slide");
                                    // An empty slide array in the response keeps the cached
                                    // slides, so the service can send only the section that
                                    // changed; the promotions block below follows the same rule.
                                    if (newSlide.length() == 0 && existingDataJson != null && existingDataJson.has("slide")) {
                                        updateDataJson.put("slide", existingDataJson.getJSONArray("slide"));
                                    } else {
                                        updateDataJson.put("slide", newSlide);
                                    }

                                    JSONArray newPromotions = newDataJSON.getJSONArray("promotions");
                                    if (newPromotions.length() == 0 && existingDataJson != null && existingDataJson.has("promotions")) {
                                        updateDataJson.put("promotions", existingDataJson.getJSONArray("promotions"));
                                    } else {
                                        updateDataJson.put("promotions", newPromotions);
                                    }

                                    updateJson.put("data", updateDataJson);

                                    // The merged JSON is written back with the same status,
                                    // modified and data layout that parseMainPageData expects.
                                    TCUtil.inputStream2File(new ByteArrayInputStream(updateJson.toString().getBytes()), params[1]);
                                    status = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns the path the task wrote to, so onPostExecute can compare it with the
                    // path of the now-current city.
                    return params[1];
                }

                @Override
                protected void onPostExecute(String result) {
                    main_swipe_refresh_layout.setRefreshing(false);
                    // If the user switched cities while the request ran, the path no longer
                    // matches and the result is not parsed into the new city's screen.
                    if (status && result.equals(metro.getMetroRoot() + "mainPageDataFile")) {
                        if (parseMainPageData(result) == 0) {
                            if (cmApplication.isEditorVersion()) {
                                Toast.makeText(getActivity(), "抱歉，这个城市暂时没有数据", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "首页已更新", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }.execute(String.valueOf(modified), metro.getMetroRoot() + "mainPageDataFile");
        } else {
            main_swipe_refresh_layout.setRefreshing(false);
            main_list_head_map.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the cached home-page JSON into the four lists, refreshes both adapters and restarts
     * auto-sliding; returns the file's modified stamp, or 0 when the file is missing, not OK or
     * fails to parse.
     */
    private int parseMainPageData(String mainPageDataFile) {
        slideHandler.removeMessages(0);

        String fileContent = TCUtil.file2String(mainPageDataFile);
        int modified = 0;
        try {
            JSONObject jsonObject = new JSONObject(fileContent);
            if ("OK".equals(jsonObject.getString("status"))) {
                modified = jsonObject.getInt("modified");

                jsonObject = jsonObject.getJSONObject("data");

                JSONArray slideJsonArray = jsonObject.getJSONArray("slide");
                mainSlideData.clear();
                saleSlideData.clear();
                for (int i = 0; i < slideJsonArray.length(); i++) {
                    JSONObject slideJsonObject = slideJsonArray.getJSONObject(i);
                    MainPageData mainPageData = new MainPageData(slideJsonObject, true);
                    if (mainPageData.isTimeAvailable()) {
                        // position is a bit mask: bit 1 puts the item in the main lists and bit 4
                        // in the sale lists, e.g. position 5 goes into both and position 2 into
                        // neither.
                        if ((mainPageData.position & 1) > 0) {
                            mainSlideData.add(mainPageData);
                        }
                        if ((mainPageData.position & 4) > 0) {
                            saleSlideData.add(mainPageData);
                        }
                    }
                }
                // Collections.sort is stable, so sorting by start first and then by priority
                // yields priority descending with ties ordered by newest start first, e.g.
                // priorities [1,2,2] with starts [30,10,20] end up as (2,20), (2,10), (1,30).
                Collections.sort(mainSlideData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.start > rhs.start ? -1 : (lhs.start < rhs.start ? 1 : 0);
                    }
                });
                Collections.sort(mainSlideData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.priority > rhs.priority ? -1 : (lhs.priority < rhs.priority ? 1 : 0);
                    }
                });
                Collections.sort(saleSlideData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.start > rhs.start ? -1 : (lhs.start < rhs.start ? 1 : 0);
                    }
                });
                Collections.sort(saleSlideData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.priority > rhs.priority ? -1 : (lhs.priority < rhs.priority ? 1 : 0);
                    }
                });
                // Rebuilds the pager's image views for the new slide list before the list adapter
                // is refreshed.
                slideAdapter.refresh();

                JSONArray listJsonArray = jsonObject.getJSONArray("promotions");
                mainListData.clear();
                saleListData.clear();
                for (int i = 0; i < listJsonArray.length(); i++) {
                    JSONObject listJsonObject = listJsonArray.getJSONObject(i);
                    MainPageData mainPageData = new MainPageData(listJsonObject, false);
                    if (mainPageData.isTimeAvailable()) {
                        if ((mainPageData.position & 1) > 0) {
                            mainListData.add(mainPageData);
                        }
                        if ((mainPageData.position & 4) > 0) {
                            saleListData.add(mainPageData);
                        }
                    }
                }
                Collections.sort(mainListData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.start > rhs.start ? -1 : (lhs.start < rhs.start ? 1 : 0);
                    }
                });
                Collections.sort(mainListData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.priority > rhs.priority ? -1 : (lhs.priority < rhs.priority ? 1 : 0);
                    }
                });
                Collections.sort(saleListData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.start > rhs.start ? -1 : (lhs.start < rhs.start ? 1 : 0);
                    }
                });
                Collections.sort(saleListData, new Comparator<CMMainFragment.MainPageData>() {

                    @Override
                    public int compare(MainPageData lhs, MainPageData rhs) {
                        return lhs.priority > rhs.priority ? -1 : (lhs.priority < rhs.priority ? 1 : 0);
                    }
                });
                listAdapter.notifyDataSetChanged();
                // Only reached on a successful parse; the removeMessages call at the top keeps
                // this from stacking a second timer.
                slideHandler.sendEmptyMessageDelayed(0, SLIDE_TIME);
            }
        } catch (Exception e) {
            e.printStackTrace();
            modified = 0;
        }

        // Evaluated even after a parse failure, so the pager container follows whatever is left in
        // mainSlideData.
        if (mainSlideData.isEmpty()) {
            main_list_head_viewpager_container.setVisibility(View.GONE);
        } else {
            main_list_head_viewpager_container.setVisibility(View.VISIBLE);
            // Page 1 is the first real slide, since page 0 is the wrap-around copy of the last
            // one.
            main_list_head_viewpager.setCurrentItem(1, true);
        }
        main_list.smoothScrollToPosition(0);

        return modified;
    }

    /**
     * Parses the cached business file immediately, then asks the service for a newer build on a
     * background thread and re-parses only if the city is unchanged when it finishes.
     */
    private void getBusinessDatas() {
        final int build = parseBusinessData(metro.getMetroRoot() + "businessDataFile");

        new AsyncTask<String, Void, String>() {

            boolean status;
            // The city the cache path belongs to, read before a city switch can change metro.
            int metroAppId = metro.metroAppId;

            {
                status = false;
            }

            @Override
            protected String doInBackground(String... params) {
                int build = Integer.parseInt(params[0]);
                // The cached build number is sent with the city id; a newBuild of 0 or one
                // differing from the cached build makes the raw response overwrite the cache.
                String response = TCNetUtil.httpGet2String(String.format(BLIST_URL, metroAppId, build), null, true);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if ("OK".equals(jsonObject.getString("status"))) {
                            int newBuild = jsonObject.getInt("build");
                            if (newBuild == 0 || build != newBuild) {
                                TCUtil.inputStream2File(new ByteArrayInputStream(response.getBytes()), params[1]);
                                status = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return params[1];
            }

            @Override
            protected void onPostExecute(String result) {
                // Same city-switch guard as in getMainPageData: the result is ignored unless its
                // path is still the current city's file.
                if (status && result.equals(metro.getMetroRoot() + "businessDataFile")) {
                    if (parseBusinessData(result) == 0) {
                        if (cmApplication.isEditorVersion()) {
                            Toast.makeText(cmApplication, "抱歉，这个城市暂时没有数据", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(cmApplication, "地铁生活详情已更新", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(String.valueOf(build), metro.getMetroRoot() + "businessDataFile");
    }

    /**
     * Refills cmApplication.businessDatas from the cache: index 0 with hotels and index 1 with
     * foods, each keyed by station id. Returns the file's build number, or 0 when the file is
     * missing or fails to parse.
     */
    private int parseBusinessData(String businessDataFile) {
        cmApplication.clearBusinessData();
        int build = 0;
        // With no cached file the business lists stay cleared, and the shortcut handlers in
        // onClick then show their no-recommendation toasts.
        if (TCUtil.isFileExist(businessDataFile)) {
            String fileContent = TCUtil.file2String(businessDataFile);
            try {
                JSONObject jsonObject = new JSONObject(fileContent);
                JSONObject poiJsonObject = jsonObject.getJSONObject("pois");
                if (poiJsonObject.has("hotels")) {
                    JSONObject hotelsJsonObject = poiJsonObject.getJSONObject("hotels");
                    // Each key in the hotels object is a station id, parsed with Integer.parseInt,
                    // and becomes the entry's stationId.
                    Iterator<String> iterator = hotelsJsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject hotelJsonObject = hotelsJsonObject.getJSONObject(key);
                        cmApplication.businessDatas[0].add(new Hotel(Integer.parseInt(key), 0, hotelJsonObject.getInt("total"), hotelJsonObject
                                .getString("hotel"), hotelJsonObject.getInt("lowestPrice"), hotelJsonObject.optInt("listPrice"), hotelJsonObject
                                .optString("currency")));
                    }
                    // Orders entries by their station's position on the map: top to bottom by
                    // dotY, then left to right by dotX; a station id missing from metro.stations
                    // would make the comparator throw.
                    Collections.sort(cmApplication.businessDatas[0], new Comparator<BusinessData>() {

                        @Override
                        public int compare(BusinessData lhs, BusinessData rhs) {
                            Station stationLhs = metro.stations.get(lhs.stationId);
                            Station stationRhs = metro.stations.get(rhs.stationId);
                            return stationLhs.dotY > stationRhs.dotY ? 1 : (stationLhs.dotY < stationRhs.dotY ? -1 : (stationLhs.dotX > stationRhs.dotX ? 1
                                    : (stationLhs.dotX < stationRhs.dotX ? -1 : 0)));
                        }
                    });
                }
                if (poiJsonObject.has("foods")) {
                    JSONObject foodsJsonObject = poiJsonObject.getJSONObject("foods");
                    Iterator<String> iterator = foodsJsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject foodJsonObject = foodsJsonObject.getJSONObject(key);
                        cmApplication.businessDatas[1].add(new Food(Integer.parseInt(key), 0, foodJsonObject.getInt("total"), foodJsonObject
                                .getString("title"), (float) foodJsonObject.getDouble("price")));
                    }
                    Collections.sort(cmApplication.businessDatas[1], new Comparator<BusinessData>() {

                        @Override
                        public int compare(BusinessData lhs, BusinessData rhs) {
                            Station stationLhs = metro.stations.get(lhs.stationId);
                            Station stationRhs = metro.stations.get(rhs.stationId);
                            return stationLhs.dotY > stationRhs.dotY ? 1 : (stationLhs.dotY < stationRhs.dotY ? -1 : (stationLhs.dotX > stationRhs.dotX ? 1
                                    : (stationLhs.dotX < stationRhs.dotX ? -1 : 0)));
                        }
                    });
                }

                // Read last, so an exception anywhere above leaves build at 0 and forces a full
                // fetch next time.
                build = jsonObject.getInt("build");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return build;
    }

    /**
     * Shows the unread notice count as a badge, e.g. 3 unread shows "3"; zero or fewer hides it
     * while keeping its space.
     */
    private void updateLiveCount() {
        if (cmOperationsNotice.unReadCount > 0) {
            main_list_head_goto_broadcast_subscript.setText(String.valueOf(cmOperationsNotice.unReadCount));
            main_list_head_goto_broadcast_subscript.setVisibility(View.VISIBLE);
        } else {
            main_list_head_goto_broadcast_subscript.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pulses the metro badge while CMService has an automatic notice route; a warning image is
     * used when the service's notice colour equals the red notice colour resource, otherwise the
     * normal notice image.
     */
    private void refreshCellNoticeBtn() {
        if (cmService.autoNoticeRoute == null) {
            main_list_head_goto_metro_subscript.setAnimation(null);
            main_list_head_goto_metro_subscript.setVisibility(View.INVISIBLE);
        } else {
            if (noticeAnimation == null) {
                noticeAnimation = getNoticeAnimation(cmApplication);
            }
            main_list_head_goto_metro_subscript.startAnimation(noticeAnimation);
            if (cmService.noticeBgColor == getResources().getColor(R.color.cm_notice_red)) {
                main_list_head_goto_metro_subscript.setImageResource(R.drawable.main_list_head_subscript_warnning);
            } else {
                main_list_head_goto_metro_subscript.setImageResource(R.drawable.main_list_head_subscript_notice);
            }
            main_list_head_goto_metro_subscript.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload only when another screen has set needReLoad and the download service is bound
        // (else its connection reloads). Otherwise just refresh the badges, and only for services
        // that are already connected.
        if (needReLoad && cmDownloadService != null) {
            reLoad();
            TCTrackAgent.onGoogleAgentScreen(String.format("首页屏幕<%1$s>", metro.cityName));
        }
        updateLiveCount();
        if (cmService != null) {
            refreshCellNoticeBtn();
        }
        if (cmDownloadService != null) {
            refreshUpdateTip();
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the pending message stops the auto-advance loop from touching the pager after
        // its views are gone.
        slideHandler.removeMessages(0);
        getHostActivty().getApplicationContext().unbindService(cmServiceConnection);
        getHostActivty().getApplicationContext().unbindService(cmDownloadServiceConnection);
        super.onDestroyView();
    }

    @Override
    public int getLeftBtnWidth() {
        // The button is measured explicitly because it may not have been laid out yet when the
        // width is asked for.
        TCUtil.measureView(tc_action_bar_left_btn);
        return tc_action_bar_left_btn.getMeasuredWidth();
    }

    @Override
    public int getRightBtnWidth() {
        TCUtil.measureView(tc_action_bar_right_btn);
        return tc_action_bar_right_btn.getMeasuredWidth();
    }

    @Override
    public void onClick(View v) {
        // Handles every header view that initHead registered with this fragment as its click
        // listener.
        switch (v.getId()) {
        case R.id.main_list_head_map:
            startActivity(new Intent(getActivity(), CMMainMapActivity.class));
            break;
        case R.id.main_list_head_notification:
        case R.id.main_list_head_notification_clear:
            // Both the banner and its clear button store the shown notice's id and hide the
            // banner; only tapping the banner itself also opens the notice detail.
            OperationsNoticeData broadcastData = (OperationsNoticeData) main_list_head_notification.getTag();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
            Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_MAINPAGE_BROEADCAST_ID, broadcastData.id);
            editor.commit();
            if (v.getId() == R.id.main_list_head_notification) {
                startActivity(new Intent(getActivity(), CMOperationsNoticeItemActivity.class).putExtra("KEY_CM_BROADCAST_ID",
                        broadcastData.id).putExtra("KEY_CM_BROADCAST_THUMB_URL", broadcastData.thumbUrl));

                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "广播+推送", "广播浮动点击（广播气泡）");
            }
            main_list_head_notification.setVisibility(View.GONE);
            break;
        case R.id.main_list_head_city:
            startActivity(new Intent(cmApplication, CMDownloadActivity.class).putExtra("KEY_IS_FROM_MAINPAGE", true));
            getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);

            TCTrackAgent.onGoogleAgentEvent(metro.cityName + "首页", "切换城市");
            break;
        case R.id.main_list_head_goto_metro_area:
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "查地铁");

            startActivity(new Intent(getActivity(), CMMainMapActivity.class));
            break;
        case R.id.main_list_head_goto_broadcast_area:
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "站内广播");

            startActivity(new Intent(getActivity(), CMOperationsNoticeActivity.class));
            break;
        case R.id.main_list_head_goto_4container_hotel:
        case R.id.main_list_head_goto_2container_hotel:
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "开房");

            // Opens the map in business mode with array index 0 (hotels) only when the parsed list
            // is non-empty; the food case below uses index 1.
            if (!cmApplication.businessDatas[0].isEmpty()) {
                startActivity(new Intent(getActivity(), CMMainMapActivity.class).putExtra("KEY_IS_METRO_OR_BUSINESS_MODE",
                        false).putExtra("KEY_BUSINESS_ARRAY_INDEX", 0));
            } else {
                Toast.makeText(cmApplication, "抱歉，这个城市暂时没有酒店推荐", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.main_list_head_goto_4container_food:
        case R.id.main_list_head_goto_2container_food:
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "饭局");

            if (!cmApplication.businessDatas[1].isEmpty()) {
                startActivity(new Intent(getActivity(), CMMainMapActivity.class).putExtra("KEY_IS_METRO_OR_BUSINESS_MODE",
                        false).putExtra("KEY_BUSINESS_ARRAY_INDEX", 1));
            } else {
                Toast.makeText(cmApplication, "抱歉，这个城市暂时没有餐厅推荐", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.main_list_head_goto_4container_chidaobao:
            dispatchCDB();
            break;
        case R.id.main_list_head_goto_4container_unkown:
            startActivity(new Intent(cmApplication, CMWebAppActivity.class).putExtra("KEY_TITLE", "今日推荐").putExtra("WEBVIEW_URL",
                    String.format("http://testport.metroapp.example/businesssvcs/todayRecommend/cityId/%1$d/current/%2$d", metro.metroAppId, System.currentTimeMillis())));
            break;
        }
    }

    /**
     * Looks for the order of type "GuZhangXianOrder" with the latest activetime in the local
     * orders file, then opens its local detail page, or the remote home page when no such order is
     * found or reading fails.
     */
    private void dispatchCDB() {
        new AsyncTask<Void, Void, Void>() {
            String orderNumber = null;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                InputStream inputStream = TCUtil.getAssetSdcardInputStream(getActivity().getAssets(), CMApplication.appFileRoot, "myorders/myorders.json");
                Date date = null;
                try {
                    // The first 11 characters of the file are dropped before parsing, so the JSON
                    // array must start at offset 11.
                    String jsonString = TCUtil.inputStream2String(inputStream).substring(11);
                    JSONArray orderArray = new JSONArray(jsonString);
                    for (int i = 0; i < orderArray.length(); i++) {
                        JSONObject order = (JSONObject) orderArray.get(i);
                        // Orders without an activetime field make getString throw, which ends the
                        // scan through the catch blocks below; any order already chosen is kept.
                        if (order.get("orderType").equals("GuZhangXianOrder") && order.getString("activetime") != null) {
                            Log.e("orderType", order.getString("activetime"));
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                            Date activeTime = format.parse(order.getString("activetime"));
                            if (date == null) {
                                date = activeTime;
                                orderNumber = order.getString("order_no");
                            } else {
                                // Keeps the order with the latest activation time, e.g. of two
                                // matching orders the one with the later timestamp wins, and on a
                                // tie the earlier one in the array stays.
                                if (date.before(activeTime)) {
                                    date = activeTime;
                                    orderNumber = order.getString("order_no");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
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
                // orderNumber is written on the background thread and read here after
                // doInBackground returns, which AsyncTask orders for us.
                if (orderNumber != null) {
                    String url = "file://" + CMApplication.appFileRoot + "/myorders/guzhangxian.html?id=" + orderNumber;
                    startActivity(new Intent(getActivity(), CMWebAppActivity.class).putExtra("WEBVIEW_URL", url).putExtra("KEY_TC_TITLE", "订单详情"));
                } else {
                    Intent intent = new Intent(cmApplication, CMWebAppActivity.class);
                    String openUrl = "http://b2b.metroapp.example/partners/guzhangxian/home";
                    intent.putExtra("WEBVIEW_URL", openUrl);
                    startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * Renders promotion rows straight from the shared list it was given, so it sees clearing and
     * refilling without a new adapter.
     */
    public static class MainListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<MainPageData> mainPageDatas;

        public MainListAdapter(Context context, ArrayList<MainPageData> mainPageDatas) {
            this.context = context;
            this.mainPageDatas = mainPageDatas;
        }

        @Override
        public int getCount() {
            return mainPageDatas == null ? 0 : mainPageDatas.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId carry no data; the fragment's click handler reads mainListData
            // directly instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled through the ViewHolder stored in the view's tag, so each row must
            // set or hide every field it shows.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_mainpage_list_item, null);
                viewHolder = new ViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MainPageData mainPageData = mainPageDatas.get(position);

            viewHolder.mainpage_list_item_img.setImageURL(mainPageData.image);
            viewHolder.mainpage_list_item_title.setText(mainPageData.title);
            viewHolder.mainpage_list_item_price.setText(mainPageData.onSalePrice);

            viewHolder.mainpage_list_item_brief.setVisibility(View.GONE);
            // textStyle 1 shows every brief line with a bullet; any other style shows only the
            // first line, and only when it is non-empty.
            if (mainPageData.brief.length > 0) {
                if (mainPageData.textStyle == 1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < mainPageData.brief.length; i++) {
                        stringBuilder.append(" · ");
                        stringBuilder.append(mainPageData.brief[i] + '\n');
                    }
                    // Drops the trailing newline, e.g. brief ["A","B"] becomes " · A\n · B".
                    if (stringBuilder.length() > 0) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }
                    viewHolder.mainpage_list_item_brief.setText(stringBuilder);
                    viewHolder.mainpage_list_item_brief.setVisibility(View.VISIBLE);
                } else {
                    if (!TextUtils.isEmpty(mainPageData.brief[0])) {
                        viewHolder.mainpage_list_item_brief.setText(mainPageData.brief[0]);
                        viewHolder.mainpage_list_item_brief.setVisibility(View.VISIBLE);
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TCImageView mainpage_list_item_img;
            TextView mainpage_list_item_title;
            TextView mainpage_list_item_brief;
            TextView mainpage_list_item_price;

            public ViewHolder(View convertView) {
                mainpage_list_item_img = (TCImageView) convertView.findViewById(R.id.mainpage_list_item_img);
                // Image height is a third of the screen width, e.g. 360 pixels on a
                // 1080-pixel-wide screen.
                mainpage_list_item_img.getLayoutParams().height = (int) (CMApplication.screenWidth * 0.33);
                mainpage_list_item_price = (TextView) convertView.findViewById(R.id.mainpage_list_item_price);
                mainpage_list_item_title = (TextView) convertView.findViewById(R.id.mainpage_list_item_title);
                mainpage_list_item_brief = (TextView) convertView.findViewById(R.id.mainpage_list_item_brief);

                convertView.setTag(this);
            }
        }
    }

    /**
     * Pages ads in a loop by padding the real slides with a copy of the last slide in front and a
     * copy of the first at the end. refresh must be called after mainPageDatas changes so the view
     * list matches getCount.
     */
    public static class MainSlideAdapter extends PagerAdapter implements OnClickListener {

        private Context context;
        private ArrayList<MainPageData> mainPageDatas;
        private ArrayList<TCImageView> imageViews;

        public MainSlideAdapter(Context context, ArrayList<MainPageData> mainPageDatas) {
            this.context = context;
            this.mainPageDatas = mainPageDatas;
            imageViews = new ArrayList<TCImageView>();
        }

        // 首尾各多放一页，用于循环滑动
        public void refresh() {
            // For n slides this builds n + 2 views; the two edge views get no click listener, and
            // the real views carry their slide index as tag.
            imageViews.clear();
            if (!mainPageDatas.isEmpty()) {
                TCImageView imageView = new TCImageView(context);
                imageView.setScaleType(ScaleType.FIT_XY);
                imageViews.add(imageView);
            }
            for (int i = 0; i < mainPageDatas.size(); i++) {
                TCImageView imageView = new TCImageView(context);
                imageView.setScaleType(ScaleType.FIT_XY);
                imageView.setOnClickListener(this);
                imageView.setTag(i);
                imageViews.add(imageView);
            }
            if (!mainPageDatas.isEmpty()) {
                TCImageView imageView = new TCImageView(context);
                imageView.setScaleType(ScaleType.FIT_XY);
                imageViews.add(imageView);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero slides give zero pages, otherwise n + 2, e.g. 3 slides give 5 pages.
            return mainPageDatas.isEmpty() ? 0 : mainPageDatas.size() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TCImageView imageView = (TCImageView) object;
            container.removeView(imageView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps a page to a slide: with 3 slides, page 0 shows slide 2, page 4 shows slide 0,
            // and pages 1 to 3 show slides 0 to 2.
            int realPosition;
            if (position == 0) {
                realPosition = getCount() - 3;
            } else if (position == getCount() - 1) {
                realPosition = 0;
            } else {
                realPosition = position - 1;
            }
            // Reuses the view prebuilt by refresh for this page index, so refresh must have run
            // for the current data before the pager instantiates pages.
            TCImageView imageView = imageViews.get(position);
            imageView.setImageURL(mainPageDatas.get(realPosition).image);
            container.addView(imageView);

            return imageView;
        }

        @Override
        public void onClick(View v) {
            // The tag is the real slide index set in refresh, so only real pages reach this
            // handler.
            MainPageData mainPageData = mainPageDatas.get((Integer) v.getTag());

            Integer position = (Integer) v.getTag();
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "滑动广告区", "位置:" + position + ";广告name:" + mainPageData.title);

            Intent intent = getMainPageActionIntent(context, mainPageData.id, mainPageData.action, true);
            if (intent != null) {
                // The new-task flag lets the activity start from the adapter's stored context
                // regardless of what kind of context it is.
                context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * One ad slide or promotion parsed from the home-page JSON; it can be passed between screens
     * as a Parcelable.
     */
    public static class MainPageData implements Parcelable {

        public int id;
        public String action;

        int position;
        String image;
        int start;
        int end;
        int priority;
        String title;
        String[] brief;
        int textStyle;
        String onSalePrice;

        /**
         * Times are in seconds since the epoch and 0 means unbounded, e.g. start 0 with end 100 is
         * available until second 100, and start 50 with end 0 from second 50 onward.
         */
        public boolean isTimeAvailable() {
            int currentTime = (int) (System.currentTimeMillis() / 1000);
            return (start == 0 || currentTime >= start) && (end == 0 || currentTime <= end);
        }

        public MainPageData() {
        }

        /**
         * Slides read only id, position, image, action and the optional time window and priority;
         * title, brief, textStyle and onSalePrice remain null or 0 for them.
         */
        public MainPageData(JSONObject jsonObject, boolean isSlide) throws JSONException {
            id = jsonObject.getInt("id");
            position = jsonObject.getInt("position");
            image = jsonObject.getString("image");
            action = jsonObject.getString("action");
            start = jsonObject.optInt("start");
            end = jsonObject.optInt("end");
            priority = jsonObject.optInt("priority");
            // Missing title, brief or textStyle on a promotion throws JSONException, which makes
            // parseMainPageData abandon the whole parse.
            if (!isSlide) {
                title = jsonObject.getString("title");
                JSONArray briefJsonArray = jsonObject.getJSONArray("brief");
                brief = new String[briefJsonArray.length()];
                for (int i = 0; i < briefJsonArray.length(); i++) {
                    brief[i] = briefJsonArray.getString(i);
                }
                textStyle = jsonObject.getInt("textStyle");
                onSalePrice = jsonObject.optString("onSalePrice");
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written in a fixed order that createFromParcel below must read back in
         * exactly the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(position);
            dest.writeString(image);
            dest.writeString(action);
            dest.writeInt(start);
            dest.writeInt(end);
            dest.writeInt(priority);
            dest.writeString(title);
            dest.writeStringArray(brief);
            dest.writeInt(textStyle);
            dest.writeString(onSalePrice);
        }

        public static final Creator<MainPageData> CREATOR = new Creator<MainPageData>() {

            @Override
            public MainPageData[] newArray(int size) {
                return new MainPageData[size];
            }

            // Reads fields in the same order writeToParcel wrote them; reordering either side
            // corrupts every field after the change.
            @Override
            public MainPageData createFromParcel(Parcel source) {
                MainPageData mainPageData = new MainPageData();
                mainPageData.id = source.readInt();
                mainPageData.position = source.readInt();
                mainPageData.image = source.readString();
                mainPageData.action = source.readString();
                mainPageData.start = source.readInt();
                mainPageData.end = source.readInt();
                mainPageData.priority = source.readInt();
                mainPageData.title = source.readString();
                mainPageData.brief = source.createStringArray();
                mainPageData.textStyle = source.readInt();
                mainPageData.onSalePrice = source.readString();
                return mainPageData;
            }
        };
    }

    /**
     * Completes the looping pager: when scrolling settles on a padding page it jumps, without
     * animation, to the matching real page.
     */
    public static class MainSlideOnPageChangeListener implements OnPageChangeListener {

        private ViewPager viewPager;

        public MainSlideOnPageChangeListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // With 3 slides (5 pages), settling on page 0 jumps to page 3, the last real slide,
            // and settling on page 4 jumps to page 1, the first.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 2, false);
                } else if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
                    viewPager.setCurrentItem(1, false);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }
    }

    /**
     * A station's hotel summary: total count, lowest and list price, and the currency string as
     * its unit; the hotel name is stored in the shared lable field.
     */
    public static class Hotel extends BusinessData {

        public int lowestPrice;
        public int listPrice;
        public String unit;

        public Hotel(int stationId, int poiId, int total, String hotel, int lowestPrice, int listPrice, String unit) {
            super(stationId, poiId, total);
            lable = hotel;
            this.lowestPrice = lowestPrice;
            this.listPrice = listPrice;
            this.unit = unit;
        }
    }

    /**
     * A station's food summary whose title goes into the shared lable field, with a price as
     * float.
     */
    public static class Food extends BusinessData {

        public float price;

        public Food(int stationId, int poiId, int total, String title, float price) {
            super(stationId, poiId, total);
            lable = title;
            this.price = price;
        }
    }

    /**
     * Per-station business entry keyed by stationId; the parsers here always pass poiId 0 and
     * never set latitude or longitude.
     */
    public static class BusinessData {

        public int stationId;
        public int poiId;
        public int total;
        public String lable;
        public double latitude;
        public double longitude;

        public BusinessData(int stationId, int poiId, int total) {
            this.stationId = stationId;
            this.poiId = poiId;
            this.total = total;
        }
    }
}
