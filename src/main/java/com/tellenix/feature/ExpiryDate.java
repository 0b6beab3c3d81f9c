package com.tellenix.feature;

import com.app.core.FeatureLicenseException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Represents the expiration date on a feature line. This can be either a date
 * or the word <code>permanent</code>.
 */
public final class ExpiryDate {

	/**
	 * Index matches the Calendar.MONTH value (0 = January), so getMonth and toString index this
	 * array directly with calendar.get(Calendar.MONTH).
	 */
	private static final String[]	monthNames	= { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
	private static final String[]	monthNumbers= { "01", "02", "03","04", "05", "06", "07", "08", "09", "10", "11", "12" };
	/**
	 * February always allows 29 days; the day check below does not look at the year.
	 */
	private static final int[]		daysInMonth	= { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	// Variables
	private GregorianCalendar calendar;
	private boolean permanent;
	boolean numericMonth = false;

	/*
	 *
	 * Builders
	 *
	 */

	/**
	 *
	 * Creates an expiration date object from an integer.
	 *
	 * @param value
	 */
	public ExpiryDate(int value) {
		// Bit layout: day in bits 0-4, month in bits 5-8, years since 1900 in bits 9-15. For
		// example (100 << 9) | (0 << 5) | 15 = 51215 gives year 2000, month field 0, day 15. The
		// month field goes straight to GregorianCalendar, which counts months from 0.
		int y = (value >> 9) & 0x7f;
		y += 1900;
		int m = (value >> 5) & 0xf;
		int d = value & 0x1f;
		calendar = new GregorianCalendar(y, m, d);
	}

	/**
	 * Creates an expiration date object from a string.
	 *
	 * @param value
	 * @param accept_numeric_months
	 */
	public ExpiryDate(String value, Boolean... accept_numeric_months ) {
		// Matched case-insensitively. For a permanent date, calendar stays null.
		if (value.equalsIgnoreCase("permanent")) {
			permanent = true;
			return;
		}
		permanent = false;
		// StringTokenizer skips empty tokens, so "1--jan-2020" still yields the three tokens "1",
		// "jan", "2020".
		StringTokenizer stk = new StringTokenizer(value, "-");
		if (stk.countTokens() != 3)
			throw new FeatureLicenseException(-507, 4011, null, 0, null, null);
		int day;
		try {
			day = Integer.parseInt(stk.nextToken());
		} catch (NumberFormatException e) {
			throw new FeatureLicenseException(-507, 4012, null, 0, null, null);
		}
		if (day <= 0)
			throw new FeatureLicenseException(-507, 4013, null, 0, null, null);
		value = stk.nextToken();
		// Only the first three characters are compared, so "january" and "janx" both match "jan".
		if (value.length() > 3)
			value = value.substring(0, 3);
		int month = -1;
		for (int i = 0; i < monthNames.length; i++)
			if (value.equalsIgnoreCase(monthNames[i])) {
				month = i;
				break;
			}
		// Numeric months are tried only when exactly one argument is passed and it is true. The
		// zero-padded table means "01" matches but "1" does not.
		if (month == -1 && accept_numeric_months.length == 1 && accept_numeric_months[0] == true )
			for (int i = 0; i < monthNumbers.length; i++)
				if (value.equalsIgnoreCase(monthNumbers[i])) {
					month = i;
					this.numericMonth = true;
					break;
				}
		if (month == -1)
			throw new FeatureLicenseException(-507, 4014, null, 0, null, null);
		if (day > daysInMonth[month])
			throw new FeatureLicenseException(-507, 4015, null, 0, null, null);
		int year;
		try {
			year = Integer.parseInt(stk.nextToken());
		} catch (NumberFormatException e) {
			throw new FeatureLicenseException(-507, 4016, null, 0, null, null);
		}
		if (year < 0)
			throw new FeatureLicenseException(-507, 4017, null, 0, null, null);
		// Year 0 marks a permanent date, as in "1-jan-0". Years 1 to 99 are taken as 19xx, so
		// "1-jan-99" is 1999 and "1-jan-05" is 1905.
		if (year == 0)
			permanent = true;
		else if (year < 100)
			year += 1900;
		if (!permanent)
			calendar = new GregorianCalendar(year, month, day);
	}

	/**
	 * Determines if the expiration date has passed.
	 */
	public final boolean isExpired() {
		if (permanent)
			return false;
		GregorianCalendar currentDate = new GregorianCalendar();
		// Today is cut to midnight so a date expires only once its whole day has passed. On the
		// expiry day itself both values are equal and after() is false.
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
		return currentDate.after(calendar);
	}

	/**
	 * Determines if the expiration date has not yet come.
	 */
	public final boolean isNotYetValid() {
		if (permanent)
			return false;
		// True only while midnight today is earlier than the stored date.
		GregorianCalendar currentDate = new GregorianCalendar();
		currentDate.set(Calendar.HOUR_OF_DAY, 0);
		currentDate.set(Calendar.MINUTE, 0);
		currentDate.set(Calendar.SECOND, 0);
		currentDate.set(Calendar.MILLISECOND, 0);
		return currentDate.before(calendar);
	}

	/**
	 * Determines whether this expiration date comes after the specified date.
	 *
	 * @param other
	 */
	public final boolean isAfter(ExpiryDate other) {
		// Reads calendar without checking permanent.
		return calendar.after(other.calendar);
	}

	/**
	 * Returns the day in which the date expires.
	 */
	public final int getDay() {
		// A permanent date reports 1-jan-0, the same triple that parses as permanent.
		if (permanent)
			return 1;
		return calendar.get(Calendar.DATE);
	}

	/**
	 * Returns the three-letter month name in which the date expires.
	 */
	public final String getMonth() {
		if (permanent)
			return "jan";
		return monthNames[calendar.get(Calendar.MONTH)];
	}

	/**
	 * Returns the year in which the date expires.
	 */
	public final int getYear() {
		if (permanent)
			return 0;
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Determines whether this expiration date is the same as the one specified.
	 *
	 * @param expiration_date
	 */
	@Override
	public final boolean equals(Object expiration_date) {
		ExpiryDate other = (ExpiryDate) expiration_date;
		// A null argument passes the cast and returns false here.
		if (other == null)
			return false;
		if (permanent && other.permanent)
			return true;
		return calendar.equals(other.calendar);
	}

	/**
	 * Returns a textual representation of the expiration date.
	 */
	@Override
	public final String toString() {
		if (permanent)
			return "permanent";
		// The month is written in the style it was parsed in, so numeric input comes back as
		// numbers.
		if( this.numericMonth )
			return calendar.get(Calendar.DATE) + "-" + monthNumbers[calendar.get(Calendar.MONTH)] + "-" + calendar.get(Calendar.YEAR);
		else
			return calendar.get(Calendar.DATE) + "-" + monthNames[calendar.get(Calendar.MONTH)] + "-" + calendar.get(Calendar.YEAR);
	}

	/**
	 * Two-digit month followed by a NUL character; March gives "03\0". Reads calendar without
	 * checking permanent.
	 */
	final String getMonthNumber() {
		String n = monthNumbers[calendar.get(Calendar.MONTH)];
		return n+"\0";
	}
}
