/*
 * Application subclass that records screen size and status bar height once at start for the TC
 * helpers, creates the three posting helpers on first request and keeps each for reuse, and shows
 * progress notifications. Unzip and send each own a fixed notification id, so their in-progress,
 * success and failure notices replace one another, while showANotification gives every call a new
 * id.
 */
package com.tc;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.tc.cm.R;

/** Application base: screen metrics, storage state, the sharing services and notifications. */
public class TCApplication extends Application {

	/** Screen size and status bar height in px, set in onCreate. */
	public static int screenWidth;
	/**
	 * Zero until onCreate runs; statusBarHeight also stays 0 when the system has no
	 * status_bar_height dimension.
	 */
	public static int screenHeight;
	public static int statusBarHeight;

	private static final String NOTIFICATION_CHANNEL = "tc";
	private static final int NOTIFICATION_UNZIP = 1;
	private static final int NOTIFICATION_SEND = 2;

	/**
	 * Starts at 100, above the fixed ids 1 and 2, and grows by one per showANotification call, so
	 * such notices pile up instead of replacing each other.
	 */
	private int nextNotificationId = 100;
	private TCWeiXin tcWeiXin;
	private TCSinaWeibo tcSinaWeibo;
	private TCTencentWeibo tcTencentWeibo;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 for a missing resource, hence the id > 0 test before reading the
		// size.
		statusBarHeight = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
	}

	/** Whether external storage is mounted and writable. */
	public boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public TCWeiXin getTCWeiXin() {
		// Built on first use and kept, so every caller shares one instance.
		if (tcWeiXin == null) {
			tcWeiXin = new TCWeiXin(this);
		}
		return tcWeiXin;
	}

	public TCSinaWeibo getTCSinaWeibo() {
		if (tcSinaWeibo == null) {
			tcSinaWeibo = new TCSinaWeibo(this);
		}
		return tcSinaWeibo;
	}

	public TCTencentWeibo getTCTencentWeibo() {
		if (tcTencentWeibo == null) {
			tcTencentWeibo = new TCTencentWeibo(this);
		}
		return tcTencentWeibo;
	}

	public void showUnzippingNotification() {
		notify(NOTIFICATION_UNZIP, R.drawable.tc_notification_ing, getString(R.string.tc_notification_unzip_ing), true);
	}

	public void showUnzipSuccessNotification() {
		notify(NOTIFICATION_UNZIP, R.drawable.tc_notification_success, getString(R.string.tc_notification_unzip_success), false);
	}

	public void showUnzipFailedNotification() {
		notify(NOTIFICATION_UNZIP, R.drawable.tc_notification_failed, getString(R.string.tc_notification_unzip_failed), false);
	}

	public void showSendingNotification() {
		notify(NOTIFICATION_SEND, R.drawable.tc_notification_ing, getString(R.string.tc_notification_send_ing), true);
	}

	public void showSendSuccessNotification() {
		notify(NOTIFICATION_SEND, R.drawable.tc_notification_success, getString(R.string.tc_notification_send_success), false);
	}

	/** A failed send; isSaved says the post was kept to be sent again. */
	public void showSendFailedNotification(boolean isSaved) {
		notify(NOTIFICATION_SEND, R.drawable.tc_notification_failed,
				getString(isSaved ? R.string.tc_notification_send_failed_and_save : R.string.tc_notification_send_failed), false);
	}

	/** A notification of its own with this icon and text. */
	public void showANotification(int iconRes, String text) {
		notify(nextNotificationId++, iconRes, text, false);
	}

	private void notify(int id, int iconRes, String text, boolean ongoing) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later need a channel; it is created once, with low importance and the
			// app label as its name, and later calls reuse it.
			if (nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
				nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
						getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(iconRes).setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(text).setTicker(text).setOngoing(ongoing).setAutoCancel(!ongoing);
		// Posting under an id that is already showing replaces that notification.
		nm.notify(id, builder.build());
	}
}
