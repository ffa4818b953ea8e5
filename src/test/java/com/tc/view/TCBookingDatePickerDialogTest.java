/*
 * Drives a booking date picker dialog under Robolectric through its two lists and its cancel and
 * sure buttons. It checks the defaults of tomorrow and one night. It checks that cancel drops taps
 * made while the dialog was open, and that sure applies them and calls the OK listener once.
 * Expected dates come from dayFromToday, so they match only when the dialog's dates are also at
 * local midnight.
 */
package com.tc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCStatusListener;
import com.tc.cm.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCBookingDatePickerDialogTest {

	/**
	 * Gives today at 00:00:00.000 in the default time zone, then moves it by days; days=1 on the
	 * last day of a month gives the 1st of the next month.
	 */
	private static Calendar dayFromToday(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar;
	}

	@Test
	public void aConfirmedChoiceSetsStartNightsAndEndDate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TCBookingDatePickerDialog dialog = new TCBookingDatePickerDialog(activity);
		// This is a one-element array because the anonymous listener may change an array slot but
		// not a local int; it counts OK calls.
		final int[] oks = new int[1];
		dialog.setOnOKListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object obj) {
				oks[0]++;
			}
		});
		assertEquals(dayFromToday(1).getTime(), dialog.getStartDate());
		assertEquals(1, dialog.getDayCount());
		assertEquals("明天", dialog.getStartName());

		ListView dates = (ListView) dialog.findViewById(R.id.tc_date_picker_list_date);
		ListView nights = (ListView) dialog.findViewById(R.id.tc_date_picker_list_day_count);
		dialog.show();
		dates.performItemClick(null, 3, 3);
		nights.performItemClick(null, 2, 2);
		// After cancel, the start date, night count and OK count must all still hold their
		// defaults.
		dialog.findViewById(R.id.tc_date_picker_cancel).performClick();
		assertEquals(dayFromToday(1).getTime(), dialog.getStartDate());
		assertEquals(1, dialog.getDayCount());
		assertEquals(0, oks[0]);

		dialog.show();
		dates.performItemClick(null, 3, 3);
		nights.performItemClick(null, 2, 2);
		// Row 3 starts the stay 3 days out and row 2 means 3 nights, so the stay ends 6 days out.
		// The header must end with that month and day; months count from 0, hence the +1.
		Calendar end = dayFromToday(6);
		String header = ((TextView) dialog.findViewById(R.id.tc_date_picker_date)).getText().toString();
		assertTrue(header.endsWith((end.get(Calendar.MONTH) + 1) + "月" + end.get(Calendar.DAY_OF_MONTH) + "日"));
		assertEquals("3晚", ((TextView) dialog.findViewById(R.id.tc_date_picker_day_count)).getText().toString());
		dialog.findViewById(R.id.tc_date_picker_sure).performClick();
		assertEquals(dayFromToday(3).getTime(), dialog.getStartDate());
		assertEquals(3, dialog.getDayCount());
		assertEquals(1, oks[0]);
	}
}
