/*
 * Sets up process-wide state when the app starts. It chooses external storage for the data and
 * cache roots, falling back to internal storage. It reads name, version and screen size into
 * static fields, gathers device strings made fit for JavaScript, builds a bitmap cache sized by
 * memory and hands itself to CMData. The instance fields hold the route being planned, start and
 * end stations with the place next to each; choosing one end clears the other when both are the
 * same station. A preference, read by startBPush, turns push on or off.
 */
package com.tc.cm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.LruCache;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.tc.TCActivityAbstractClass;
import com.tc.TCApplication;
import com.tc.TCUserInfo;
import com.tc.cm.fragment.CMRightFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The application: storage paths, version and device facts, the route being asked for, the
 * business data of the home page, a bitmap cache and the push setting.
 */
public class CMApplication extends TCApplication {

	/** Data root (ends with "/"): the city list and one directory per city, CMData's files. */
	public static String appFileRoot;
	/** Cache directory (ends with "/"), for pictures. */
	public static String appCacheRoot;
	public static String appName;
	public static String appVersionName;
	public static int appVersionCode;
	public static boolean isPad;
	/** Action of the app's own broadcasts; the event is the int extra "BROAD_CAST_EVENT_KEY". */
	public static final String BROAD_CAST_FILTER = "com.tc.cm.BROAD_CAST";
	public static String cm_share_title;
	public static String cm_share_download;

	private static final String PREFERENCES = "CM_APPLICATION";
	private static final String KEY_PUSH_ENABLE = "KEY_PUSH_ENABLE";
	private static CMApplication cmApplication;

	/** The route asked for: its stations, and the place (POI or position) next to each. */
	public volatile CMData.Metro.Station startStation;
	public String startName;
	public String startCategory;
	public int startPoiId;
	public double startLatitude;
	public double startLongitude;
	public volatile CMData.Metro.Station endStation;
	public String endName;
	public String endCategory;
	public int endPoiId;
	public double endLatitude;
	public double endLongitude;
	/** true: the fastest route, false: the fewest transfers. */
	public boolean djisktraModeMoreEffectOrLessExchange = true;

	/** CMMainFragment.BusinessData lists: 0 hotels, 1 foods. */
	@SuppressWarnings("rawtypes")
	public ArrayList[] businessDatas = new ArrayList[] { new ArrayList(), new ArrayList() };
	/** Build.BRAND, Build.MODEL and the IMEI ("" when it can't be read). */
	public String[] brand_model_imei;

	private LruCache<String, Bitmap> tcBitmapCache;
	private TCActivityAbstractClass mainActivityAbstractClass;

	@Override
	public void onCreate() {
		super.onCreate();
		cmApplication = this;
		// If the storage check fails or the external directory is null, internal storage is used
		// instead.
		File fileRoot = isStorageAvailable() ? getExternalFilesDir(null) : null;
		appFileRoot = (fileRoot != null ? fileRoot : getFilesDir()).getAbsolutePath() + "/";
		File cacheRoot = isStorageAvailable() ? getExternalCacheDir() : null;
		appCacheRoot = (cacheRoot != null ? cacheRoot : getCacheDir()).getAbsolutePath() + "/";
		// mkdirs does nothing when the directory already exists; its result is ignored.
		new File(appFileRoot).mkdirs();
		new File(appCacheRoot).mkdirs();

		appName = getString(R.string.cm_app_name);
		cm_share_title = "【" + appName + "】";
		cm_share_download = " 下载：";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			appVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A smallest width of 600dp or more counts as a tablet.
		isPad = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		brand_model_imei = new String[] { forJs(Build.BRAND), forJs(Build.MODEL), forJs(getImei()) };

		// An eighth of the memory, counted in bytes.
		tcBitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes are counted in bytes: with maxMemory at 256 MB the limit is 32 MB, and a
				// 1000×1000 ARGB_8888 bitmap weighs 4,000,000 of them.
				return value.getByteCount();
			}
		};
		// CMData reads appFileRoot later, so the roots are set before it gets the application.
		CMData.init(this);
	}

	private String getImei() {
		try {
			// Without the phone-state permission getDeviceId throws SecurityException, which
			// becomes ""; a null id becomes "" in forJs.
			return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return "";
		}
	}

	/** Goes into a JS string literal: never null, no quotes. */
	private static String forJs(String s) {
		return s == null ? "" : s.replace("'", "").replace("\"", "");
	}

	/** Starts push unless the user turned it off. */
	public static void startBPush(Context context) {
		// Static, but it reads the preference through the instance stored in onCreate, so onCreate
		// must have run first.
		if (cmApplication.isPushEnable()) {
			// The push stand-in takes no API key.
			PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY, null);
		}
	}

	public static boolean isBPushStartWork() {
		return PushManager.isPushEnabled(cmApplication);
	}

	public boolean isPushEnable() {
		return getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(KEY_PUSH_ENABLE, true);
	}

	public void setPushEnable(boolean isPushEnable) {
		// commit writes before returning, so the value startBPush reads next is the new one.
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putBoolean(KEY_PUSH_ENABLE, isPushEnable).commit();
		if (isPushEnable) {
			startBPush(this);
		} else {
			PushManager.stopWork(this);
		}
	}

	public void setRoute(CMData.Metro.Station startStation, String startName, String startCategory, int startPoiId, double startLatitude, double startLongitude, CMData.Metro.Station endStation, String endName, String endCategory, int endPoiId, double endLatitude, double endLongitude, boolean djisktraModeMoreEffectOrLessExchange) {
		this.startStation = startStation;
		this.startName = startName;
		this.startCategory = startCategory;
		this.startPoiId = startPoiId;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		setEndStation(endStation, endName, endCategory, endPoiId, endLatitude, endLongitude);
		this.djisktraModeMoreEffectOrLessExchange = djisktraModeMoreEffectOrLessExchange;
	}

	public void setEndStation(CMData.Metro.Station endStation, String endName, String endCategory, int endPoiId, double endLatitude, double endLongitude) {
		this.endStation = endStation;
		this.endName = endName;
		this.endCategory = endCategory;
		this.endPoiId = endPoiId;
		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;
	}

	public void setStartEmpty() {
		startStation = null;
		startName = null;
		startCategory = null;
		startPoiId = 0;
		startLatitude = 0;
		startLongitude = 0;
	}

	public void setEndEmpty() {
		setEndStation(null, null, null, 0, 0, 0);
	}

	/** The station becomes the start, kept in the history; an end at the same station is cleared. */
	public void selectStart(Context context, CMData.Metro.Station station) {
		// Clearing first drops the old start's name, category, POI and position, which belonged to
		// the previous place.
		setStartEmpty();
		startStation = station;
		// station must not be null, since its id is read here.
		CMRightFragment.insertStationIntoHis(context, station.stationId);
		// Stations are compared by reference; both come from the same loaded Metro, so one station
		// is one object.
		if (startStation == endStation) {
			setEndEmpty();
		}
	}

	/** The station becomes the end, kept in the history; a start at the same station is cleared. */
	public void selectEnd(Context context, CMData.Metro.Station station) {
		setEndEmpty();
		endStation = station;
		CMRightFragment.insertStationIntoHis(context, station.stationId);
		if (endStation == startStation) {
			setStartEmpty();
		}
	}

	public void setRouteEmpty() {
		setStartEmpty();
		setEndEmpty();
	}

	public void clearBusinessData() {
		businessDatas[0].clear();
		businessDatas[1].clear();
	}

	/** The cached bitmap, or null (also for a null key). */
	public Bitmap getTCBitmap(String key) {
		// LruCache rejects null keys, hence the check.
		return key == null ? null : tcBitmapCache.get(key);
	}

	/** Caches a bitmap; a null key or bitmap is ignored. Evicted bitmaps are not recycled. */
	public void putTCBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			// Storing evicts the least recently used entries until the total is back under the
			// byte limit.
			tcBitmapCache.put(key, bitmap);
		}
	}

	public boolean isEditorVersion() {
		return false;
	}

	/** Opens the app's page in the store. */
	public void gotoAPPStore() {
		try {
			// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
			// context, not from a screen. Without a store app, the exception is caught and nothing
			// opens.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public TCUserInfo getSavedUserInfo() {
		return TCUserInfo.getSavedUserInfo(this);
	}

	/** A new picture file path in the cache directory, named by the time. */
	public String getAppCachePicByTime() {
		// The directory is created again in case it has been removed since start.
		new File(appCacheRoot).mkdirs();
		return appCacheRoot + System.currentTimeMillis() + ".png";
	}

	public void setMainActivityAbstractClass(TCActivityAbstractClass mainActivityAbstractClass) {
		this.mainActivityAbstractClass = mainActivityAbstractClass;
	}

	/** The main screen's helper while it runs, else null. */
	public TCActivityAbstractClass getMainActivityAbstractClass() {
		return mainActivityAbstractClass;
	}
}
