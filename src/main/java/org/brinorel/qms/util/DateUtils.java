package org.brinorel.qms.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates.
 */
public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * Formats a date.
	 * 
	 * @param date
	 *            the date
	 * @param pattern
	 *            a {@link SimpleDateFormat} pattern, e.g. "hh:mm:ss aa"
	 * @return the formatted date
	 */
	public static String getDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
