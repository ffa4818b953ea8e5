/*
 * Turns each push payload into a system notification. The JSON string in the intent's extra
 * decides the screen to open: the notice screen when it has noticeId, the web page screen
 * otherwise. That intent is wrapped in a PendingIntent. A static counter gives every notification
 * its own id and request code, so earlier notifications stay and each keeps its own target. A
 * payload that is not valid JSON, or that lacks url when noticeId is absent, is dropped after its
 * stack trace is printed.
 */
package com.tc.cm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.baidu.android.pushservice.PushConstants;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebAppActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's messages: {"title","description"} and either "noticeId" (an
 * operator notice) or "url" (a page). Each shows a notification whose tap opens the notice or
 * the page, marked KEY_IS_COME_FROM_PUSH.
 */
public class CMPushMessageReceiver extends BroadcastReceiver {

	private static final String NOTIFICATION_CHANNEL = "push";
	/**
	 * This counter supplies notification ids and request codes. It is static, so it starts again
	 * at 1000 each time the process starts.
	 */
	private static int notificationId = 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject message = new JSONObject(intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING));
			Intent open;
			if (message.has("noticeId")) {
				// getInt throws JSONException when noticeId is neither a number nor a numeric
				// string, and the message is then dropped.
				open = new Intent(context, CMOperationsNoticeItemActivity.class).putExtra("KEY_CM_BROADCAST_ID", message.getInt("noticeId"));
			} else {
				open = new Intent(context, CMWebAppActivity.class).putExtra("WEBVIEW_URL", message.getString("url"));
			}
			// NEW_TASK is needed because the activity is started from a receiver's context, not
			// from an activity.
			open.putExtra("KEY_IS_COME_FROM_PUSH", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The first push after the process starts gets 1000, the next 1001.
			int id = notificationId++;
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The channel is made on the first push; later pushes find it and reuse it.
				if (nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
					nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "推送", NotificationManager.IMPORTANCE_DEFAULT));
				}
				builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
			} else {
				builder = new Notification.Builder(context);
			}
			// Without a title the app name is used, and without a description the text is
			// optString's empty default. Using the id as request code keeps the PendingIntents
			// distinct, so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras
			// with this one's.
			builder.setSmallIcon(R.drawable.cm_icon).setContentTitle(message.optString("title", CMApplication.appName))
					.setContentText(message.optString("description")).setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			nm.notify(id, builder.build());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
