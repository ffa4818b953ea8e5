package com.tc.cm;

import android.content.Context;

import com.tc.TCService;

/**
 * The app's service: the line marked on the map and, while an arrival reminder runs, its route
 * and the route request it came from.
 */
public class CMService extends TCService {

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
	public boolean djisktraModeMoreEffectOrLessExchange = true;

	/** Whether arrival reminders also sound. */
	public static boolean isCellNoticeWithVoice(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_CELL_NOTICE_WITH_VOICE, true);
	}

	public static void setCellNoticeWithVoice(Context context, boolean isCellNoticeWithVoice) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_CELL_NOTICE_WITH_VOICE, isCellNoticeWithVoice).commit();
	}
}
