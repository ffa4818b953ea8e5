/*
 * Holds shared state: the marked line and its direction, and, for at most one running arrival
 * reminder, its route, a copy of the route request taken from the application, its colour and its
 * arrival time. startAutoNotice posts two timed runnables on one handler. One turns the colour red
 * near the end; the other posts the arrival notification and then calls stopAutoNotice. Starting
 * again, stopping and onDestroy all remove both runnables first, so only one reminder's timers are
 * ever pending. The voice setting lives in its own preferences file and is read each time an
 * arrival notification is built.
 */
package com.tc.cm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.tc.TCService;
import com.tc.cm.fragment.CMTileMapFragment;

/**
 * The app's service: the line marked on the map and, while an arrival reminder runs, its route
 * and the route request it came from.
 */
public class CMService extends TCService {

	/**
	 * This private preferences file holds only the voice setting.
	 */
	private static final String PREFERENCES = "CM_SERVICE";
	private static final String KEY_CELL_NOTICE_WITH_VOICE = "KEY_CELL_NOTICE_WITH_VOICE";

	/** The line whose stations are marked on the map; 0: none. */
	public int currentLineId;
	/** true: the line's node order, false: reversed. */
	public boolean direction = true;
	/** The route of the running arrival reminder; null: none. */
	public Object autoNoticeRoute;
	/** The reminder's state colour (R.color.cm_notice_*). */
	public int noticeBgColor;

	/** The route request behind the reminder, as CMApplication.setRoute takes it. */
	public CMData.Metro.Station startStation;
	public String startName;
	public String startCategory;
	public int startPoiId;
	public double startLatitude;
	public double startLongitude;
	public CMData.Metro.Station endStation;
	public String endName;
	public String endCategory;
	public int endPoiId;
	public double endLatitude;
	public double endLongitude;
	/**
	 * Copied from the request along with the rest; its default true stands until the first
	 * reminder starts.
	 */
	public boolean djisktraModeMoreEffectOrLessExchange = true;
	/** When the reminder's ride ends, on the SystemClock.elapsedRealtime() clock. */
	public long autoNoticeArriveTime;

	/** Minutes before the arrival from which the reminder is red. */
	private static final int NOTICE_DUE_MINUTES = 2;
	/**
	 * The id is fixed, so a later arrival notification replaces an earlier one that is still
	 * showing.
	 */
	private static final int NOTIFICATION_ARRIVE = 7;
	/**
	 * There are two channel ids, one with sound and one silent; notifyArrival picks one per
	 * notification.
	 */
	private static final String CHANNEL_NOTICE = "cm_notice";
	private static final String CHANNEL_NOTICE_VOICE = "cm_notice_voice";

	/**
	 * Both runnables go through this handler, so removeCallbacks can cancel them by identity.
	 */
	private Handler noticeHandler = new Handler();

	private Runnable noticeDue = new Runnable() {

		@Override
		public void run() {
			// Only the field changes; whatever shows the colour must read noticeBgColor again to
			// see red.
			noticeBgColor = getResources().getColor(R.color.cm_notice_red);
		}
	};

	private Runnable noticeArrive = new Runnable() {

		@Override
		public void run() {
			// endStation was copied from the request in startAutoNotice. After the notification
			// the reminder ends, which clears the route and the arrival time.
			notifyArrival(getString(R.string.cm_auto_notice_txt0_2, endStation.stationName));
			stopAutoNotice();
		}
	};

	/**
	 * Starts the arrival reminder of the route, in place of a running one. The route request is
	 * taken from the application. The ride starts now and takes route.during minutes: green until
	 * NOTICE_DUE_MINUTES before the arrival, red then, and at the arrival a notification (with
	 * sound when isCellNoticeWithVoice) and the reminder ends.
	 */
	public void startAutoNotice(CMTileMapFragment.Route route, CMApplication request) {
		// Cancelling first means a replaced reminder never fires its own red or arrival.
		noticeHandler.removeCallbacks(noticeDue);
		noticeHandler.removeCallbacks(noticeArrive);
		autoNoticeRoute = route;
		startStation = request.startStation;
		startName = request.startName;
		startCategory = request.startCategory;
		startPoiId = request.startPoiId;
		startLatitude = request.startLatitude;
		startLongitude = request.startLongitude;
		endStation = request.endStation;
		endName = request.endName;
		endCategory = request.endCategory;
		endPoiId = request.endPoiId;
		endLatitude = request.endLatitude;
		endLongitude = request.endLongitude;
		djisktraModeMoreEffectOrLessExchange = request.djisktraModeMoreEffectOrLessExchange;
		noticeBgColor = getResources().getColor(R.color.cm_notice_green);
		// The ride's minutes become milliseconds as a long. A 10-minute ride is 600000 ms: it
		// turns red after 480000 ms, 8 minutes, and arrives at 600000.
		long during = route.during * 60000L;
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so changing
		// the clock does not move the arrival.
		autoNoticeArriveTime = SystemClock.elapsedRealtime() + during;
		// A ride of 2 minutes or less turns red at once: for 1 minute, max(0, 60000 − 120000) = 0.
		noticeHandler.postDelayed(noticeDue, Math.max(0, during - NOTICE_DUE_MINUTES * 60000L));
		noticeHandler.postDelayed(noticeArrive, during);
	}

	/** Ends the running reminder, without a notification. */
	public void stopAutoNotice() {
		noticeHandler.removeCallbacks(noticeDue);
		noticeHandler.removeCallbacks(noticeArrive);
		// A null route and an arrival time of 0 mean no reminder. The copied request fields keep
		// their last values.
		autoNoticeRoute = null;
		autoNoticeArriveTime = 0;
	}

	private void notifyArrival(String text) {
		// The setting is read per notification, so a change applies to the next arrival.
		boolean voice = isCellNoticeWithVoice(this);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's sound is fixed once made, so each setting has its own channel.
			String channelId = voice ? CHANNEL_NOTICE_VOICE : CHANNEL_NOTICE;
			if (nm.getNotificationChannel(channelId) == null) {
				NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.cm_app_name), NotificationManager.IMPORTANCE_HIGH);
				if (!voice) {
					// Only the silent channel loses its sound; the voice channel keeps the default
					// sound.
					channel.setSound(null, null);
				}
				nm.createNotificationChannel(channel);
			}
			builder = new Notification.Builder(this, channelId);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.cm_mainmap_notice_red).setContentTitle(getString(R.string.cm_app_name))
				.setContentText(text).setTicker(text).setAutoCancel(true);
		if (voice) {
			// This sets the sound on versions before O, which have no channels. From O on, the
			// channel decides.
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		nm.notify(NOTIFICATION_ARRIVE, builder.build());
	}

	@Override
	public void onDestroy() {
		// Both timers are removed so neither fires after the service is destroyed.
		noticeHandler.removeCallbacks(noticeDue);
		noticeHandler.removeCallbacks(noticeArrive);
		super.onDestroy();
	}

	/** Whether arrival reminders also sound. */
	public static boolean isCellNoticeWithVoice(Context context) {
		// The default is true, so reminders sound until the user turns this off.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_CELL_NOTICE_WITH_VOICE, true);
	}

	public static void setCellNoticeWithVoice(Context context, boolean isCellNoticeWithVoice) {
		// commit writes synchronously, so the next isCellNoticeWithVoice reads the new value.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_CELL_NOTICE_WITH_VOICE, isCellNoticeWithVoice).commit();
	}
}
