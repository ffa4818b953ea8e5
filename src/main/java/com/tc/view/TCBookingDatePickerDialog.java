/*
 * Keeps two copies of the booking choice: the committed start date and night count, and a picked
 * copy that the two lists edit while the dialog is open. show() rebuilds the date list from today,
 * copies committed into picked and scrolls both lists to it. Each list click changes picked and
 * calls refreshPicked, which redraws the summary line and both lists. Only the OK button copies
 * picked back to committed and then tells the listener; cancel drops the edits. All dates are kept
 * at midnight so that Date.equals can match them.
 */
package com.tc.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.cm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Picks the check-in day (from today on) and the number of nights of a hotel booking. It starts
 * at tomorrow for one night. Choices count only when confirmed: then the OK listener is told.
 */
public class TCBookingDatePickerDialog extends Dialog implements View.OnClickListener {

	/**
	 * Rows in the date list, starting with today: 60 gives today plus the next 59 days.
	 */
	private static final int DATE_COUNT = 60;
	/**
	 * The nights list always has rows 1 to 14.
	 */
	private static final int MAX_DAY_COUNT = 14;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to index 0.
	 */
	private static final String[] WEEK_NAMES = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	/**
	 * Index is the number of days after today; getDayName walks these in order.
	 */
	private static final String[] NEAR_DAY_NAMES = { "今天", "明天", "后天" };

	/**
	 * Committed choice, read by the getters and changed only by the setters or OK.
	 */
	private Date startDate;
	private int dayCount = 1;
	/**
	 * Working choice shown while the dialog is open; show() resets it from the committed values.
	 */
	private Date pickedStartDate;
	private int pickedDayCount;
	private TCStatusListener onOKListener;

	private TextView tc_date_picker_date;
	private TextView tc_date_picker_day_count;
	/**
	 * Midnight dates rebuilt on every show(); shared by the date adapter and its click listener.
	 */
	private ArrayList<Date> dates = new ArrayList<Date>();
	private BaseAdapter dateAdapter;
	private BaseAdapter dayCountAdapter;

	public TCBookingDatePickerDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tc_booking_date_picker);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The default check-in is tomorrow at midnight, for one night.
		Calendar calendar = today();
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		startDate = calendar.getTime();

		findViewById(R.id.tc_date_picker_cancel).setOnClickListener(this);
		findViewById(R.id.tc_date_picker_sure).setOnClickListener(this);
		tc_date_picker_date = (TextView) findViewById(R.id.tc_date_picker_date);
		tc_date_picker_day_count = (TextView) findViewById(R.id.tc_date_picker_day_count);

		ListView tc_date_picker_list_date = (ListView) findViewById(R.id.tc_date_picker_list_date);
		dateAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return dates.size();
			}

			@Override
			public Object getItem(int position) {
				return dates.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Date date = dates.get(position);
				// The row is highlighted by Date.equals, which matches only because both dates are
				// at midnight.
				return bindItem(convertView, parent, Html.fromHtml(formatMonthDay(date) + " " + getDayName(date)), date.equals(pickedStartDate));
			}
		};
		tc_date_picker_list_date.setAdapter(dateAdapter);
		tc_date_picker_list_date.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click only changes the working choice; nothing is committed until OK.
				pickedStartDate = dates.get(position);
				refreshPicked();
			}
		});

		ListView tc_date_picker_list_day_count = (ListView) findViewById(R.id.tc_date_picker_list_day_count);
		dayCountAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return MAX_DAY_COUNT;
			}

			@Override
			public Object getItem(int position) {
				return position + 1;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Row position p stands for p + 1 nights, so row 0 is one night.
				return bindItem(convertView, parent, getContext().getString(R.string.tc_booking_date_pick_d_n, position + 1), position + 1 == pickedDayCount);
			}
		};
		tc_date_picker_list_day_count.setAdapter(dayCountAdapter);
		tc_date_picker_list_day_count.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickedDayCount = position + 1;
				refreshPicked();
			}
		});
	}

	/**
	 * Told with (true, null) when the user confirms.
	 */
	public void setOnOKListener(TCStatusListener onOKListener) {
		this.onOKListener = onOKListener;
	}

	/**
	 * The check-in day, at midnight.
	 */
	public Date getStartDate() {
		return startDate;
	}

	public int getDayCount() {
		return dayCount;
	}

	/**
	 * The check-in day's name: 今天, 明天 or 后天 if it is that near, else its weekday.
	 */
	public String getStartName() {
		return getDayName(startDate);
	}

	/**
	 * Cuts the time to midnight so show() can find the day in dates; for example 15:30 on a day
	 * becomes 00:00 of that day.
	 */
	public void setStartDay(Date startDay) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDay);
		startDate = midnight(calendar).getTime();
	}

	public void setDayCount(int dayCount) {
		this.dayCount = dayCount;
	}

	/**
	 * Shows the days from today on, with the current choice picked.
	 */
	@Override
	public void show() {
		// Rebuilt on each show so the list starts at the current today even if the dialog is kept
		// for days.
		dates.clear();
		Calendar calendar = today();
		for (int i = 0; i < DATE_COUNT; i++) {
			dates.add(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		pickedStartDate = startDate;
		pickedDayCount = dayCount;
		refreshPicked();
		// Gives -1 when the start is before today or more than 59 days ahead; the max then scrolls
		// to the top, and no date row is highlighted.
		int datePosition = dates.indexOf(startDate);
		((ListView) findViewById(R.id.tc_date_picker_list_date)).setSelection(Math.max(0, datePosition));
		((ListView) findViewById(R.id.tc_date_picker_list_day_count)).setSelection(dayCount - 1);
		super.show();
	}

	@Override
	public void onClick(View v) {
		// Only OK commits; a click on cancel or any other view just closes and leaves the
		// committed values as they were.
		if (v.getId() == R.id.tc_date_picker_sure) {
			startDate = pickedStartDate;
			dayCount = pickedDayCount;
			// The listener runs after the values are committed, so it can read them through the
			// getters.
			dismiss();
			if (onOKListener != null) {
				onOKListener.onTCStatus(true, null);
			}
		} else {
			dismiss();
		}
	}

	/**
	 * Shows the picked stay, check-in to check-out, and the nights.
	 */
	private void refreshPicked() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(pickedStartDate);
		// Check-out is check-in plus the nights: check-in on June 30 for 2 nights ends on July 2,
		// since the add rolls the month over.
		calendar.add(Calendar.DAY_OF_MONTH, pickedDayCount);
		tc_date_picker_date.setText(Html.fromHtml(formatMonthDay(pickedStartDate) + " " + getDayName(pickedStartDate) + " — " + formatMonthDay(calendar.getTime())));
		tc_date_picker_day_count.setText(getContext().getString(R.string.tc_booking_date_pick_d_n, pickedDayCount));
		dateAdapter.notifyDataSetChanged();
		dayCountAdapter.notifyDataSetChanged();
	}

	private View bindItem(View convertView, ViewGroup parent, CharSequence text, boolean picked) {
		// Rows are recycled, so one item layout is reused for both lists.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.tc_booking_date_picker_list_item, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.tc_date_picker_list_item_text);
		textView.setText(text);
		// Both colors are set on every bind so a recycled row does not keep an old highlight.
		textView.setBackgroundColor(picked ? Color.parseColor("#2F8FD8") : Color.WHITE);
		textView.setTextColor(picked ? Color.WHITE : Color.parseColor("#333333"));
		return convertView;
	}

	private String formatMonthDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.MONTH counts from 0, hence the + 1.
		return getContext().getString(R.string.tc_booking_date_pick_m_d, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}

	private String getDayName(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar day = today();
		// Steps day through today, tomorrow and the day after; a date two days ahead matches on
		// the third pass and gets NEAR_DAY_NAMES[2].
		for (int i = 0; i < NEAR_DAY_NAMES.length; i++) {
			// Year and day of year are compared, so the time of day does not matter.
			if (day.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
				return NEAR_DAY_NAMES[i];
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Farther dates use the weekday: a Saturday gives DAY_OF_WEEK 7 and WEEK_NAMES[6].
		return WEEK_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	private static Calendar today() {
		return midnight(Calendar.getInstance());
	}

	/**
	 * Changes the given calendar in place and returns it, so callers can chain getTime().
	 */
	private static Calendar midnight(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
}
