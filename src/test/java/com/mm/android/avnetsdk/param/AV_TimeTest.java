/*
 * Checks AV_Time's text form, both directly and after a round trip through ProtocolDefine's
 * seconds conversion, parsing it back with SimpleDateFormat and comparing the texts as numbers.
 */
package com.mm.android.avnetsdk.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Downloaded files are named with AV_Time.toString(), sorted as numbers and parsed back with
 * the pattern yyyyMMddHHmmss.
 */
public class AV_TimeTest {

	@Test
	public void textFormIsPaddedYyyyMMddHHmmss() {
		// Every field shorter than four digits is zero-padded to two, giving a fixed 14
		// characters.
		assertEquals("20130102030405", new AV_Time(2013, 1, 2, 3, 4, 5, 0).toString());
	}

	@Test
	public void nameParsesBackToTheSameTime() throws Exception {
		// getSeconds followed by getAV_Time must give back the same fields, or the parsed name
		// would differ.
		AV_Time time = ProtocolDefine.getAV_Time(ProtocolDefine.getSeconds(new AV_Time(2014, 11, 30, 23, 59, 7, 0)));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(time.toString()));

		assertEquals(2014, calendar.get(Calendar.YEAR));
		// Calendar months count from 0.
		assertEquals(11, calendar.get(Calendar.MONTH) + 1);
		assertEquals(30, calendar.get(Calendar.DAY_OF_MONTH));
		assertEquals(23, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, calendar.get(Calendar.MINUTE));
		assertEquals(7, calendar.get(Calendar.SECOND));
	}

	@Test
	public void namesSortAsNumbersInTimeOrder() {
		long nine = Long.parseLong(new AV_Time(2013, 12, 31, 9, 0, 0, 0).toString());
		long ten = Long.parseLong(new AV_Time(2013, 12, 31, 10, 0, 0, 0).toString());
		long nextYear = Long.parseLong(new AV_Time(2014, 1, 1, 0, 0, 0, 0).toString());

		// The fixed width makes numeric order match time order, across an hour boundary and a year
		// boundary alike.
		assertTrue(nine < ten);
		assertTrue(ten < nextYear);
	}
}
