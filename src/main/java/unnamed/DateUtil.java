/*
 * Reads and builds dates through a new Calendar on each call, in the default time zone, so the
 * methods share no state between calls. format writes the year, month, day, hour and minute,
 * padding each field after the year to two digits.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Date fields on java.util.Calendar in the phone's time zone. Months are Calendar months, 0 to
 * 11, both when read and when passed to makeDate.
 */
public final class DateUtil {

	public static final int getDay(Date date) {
		return get(date, Calendar.DAY_OF_MONTH);
	}

	public static final int getMonth(Date date) {
		return get(date, Calendar.MONTH);
	}

	public static final int getYear(Date date) {
		return get(date, Calendar.YEAR);
	}

	private static int get(Date date, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(field);
	}

	/**
	 * Midnight of the given day.
	 */
	public static final Date makeDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// Starting from time 0 and then setting every field down to the millisecond keeps the
		// current time out of the result; an out-of-range day, such as 31 in month 1, rolls over
		// because a Calendar is lenient by default.
		c.setTime(new Date(0));
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * For example 2026-12-17 09:05.
	 */
	public static final String format(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		StringBuffer sb = new StringBuffer();
		sb.append(c.get(Calendar.YEAR)).append('-');
		// MONTH counts from 0, so December, which is 11, prints as 12.
		pad(sb, c.get(Calendar.MONTH) + 1).append('-');
		pad(sb, c.get(Calendar.DAY_OF_MONTH)).append(' ');
		pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
		pad(sb, c.get(Calendar.MINUTE));
		return sb.toString();
	}

	private static StringBuffer pad(StringBuffer sb, int value) {
		// Values 0 to 9 get one leading zero, so 5 becomes 05; larger values are appended
		// unchanged.
		if (value < 10) {
			sb.append('0');
		}
		return sb.append(value);
	}
}
