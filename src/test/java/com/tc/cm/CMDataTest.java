/*
 * Checks CMData's train-time conversion: with the flag true "00:10" becomes 24*60+10 = 1450 and
 * sorts after "23:45" (1425); with false it stays 10, and timeInt2String turns 1450 back into
 * "00:10".
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Train times: last trains after midnight count on the next day. */
public class CMDataTest {

	/**
	 * LineStationDest is an inner class, so it is created through a Metro instance.
	 */
	private final CMData.Metro.LineStationDest times = new CMData.Metro().new LineStationDest();

	@Test
	public void lastTrainAfterMidnightCountsOnTheNextDay() {
		assertEquals(23 * 60 + 45, times.timeString2Int("23:45", true));
		assertEquals(24 * 60 + 10, times.timeString2Int("00:10", true));
		assertTrue(times.timeString2Int("00:10", true) > times.timeString2Int("23:45", true));
		assertEquals(10, times.timeString2Int("00:10", false));
		assertEquals("00:10", times.timeInt2String(24 * 60 + 10));
		assertEquals("23:35", times.timeInt2String(24 * 60 + 10 - 35));
	}
}
