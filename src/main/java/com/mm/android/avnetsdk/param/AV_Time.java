package com.mm.android.avnetsdk.param;

import java.util.Locale;

/**
 * A local date and time to the second. The month runs from 1 to 12.
 */
public class AV_Time {
	public int nYear;
	public int nMonth;
	public int nDay;
	public int nHour;
	public int nMinute;
	public int nSecond;

	public AV_Time() {
	}

	/**
	 * nMillisecond is not kept: the devices count in whole seconds.
	 */
	public AV_Time(int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond, int nMillisecond) {
		this.nYear = nYear;
		this.nMonth = nMonth;
		this.nDay = nDay;
		this.nHour = nHour;
		this.nMinute = nMinute;
		this.nSecond = nSecond;
	}

	/**
	 * Gives yyyyMMddHHmmss in ASCII digits. Downloaded files are named with it and the names are
	 * parsed back with that pattern, so the form must not change.
	 */
	@Override
	public String toString() {
		return String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", nYear, nMonth, nDay, nHour, nMinute, nSecond);
	}
}
