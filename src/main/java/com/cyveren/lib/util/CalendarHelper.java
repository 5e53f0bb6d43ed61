/*
 * Formats a Calendar's time as a 24-hour, US-locale timestamp, building a new SimpleDateFormat on
 * every call.
 */
package com.cyveren.lib.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarHelper {

	/**
	 * For example "2012-05-01 08:30:00".
	 */
	public static String getCalendarFormatString(Calendar calendar) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
	}
}
