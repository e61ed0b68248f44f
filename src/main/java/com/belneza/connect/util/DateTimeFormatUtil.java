/*
 * Converts between epoch milliseconds, Date objects and date-time strings using SimpleDateFormat
 * patterns held in static fields. Display helpers choose a US or EU pattern by comparing
 * RADialer.mCurrentOSDateFormatType with the type constants, and getCurrentOSDateFormatType can
 * derive that type from the system date pattern. updateAllTimePatternsFor24hOr12h swaps the
 * 12-hour and 24-hour variants of several patterns in place, so results depend on which calls ran
 * earlier. The conversions go through the private dateToString and stringToDate pair, which build
 * a new formatter per call and use the device time zone unless told to use UTC.
 */
package com.belneza.connect.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeFormatUtil {

	/**
	 * ISO-style parsing patterns; the quoted 'T' and 'Z' are matched as literal characters, not as
	 * time-zone fields.
	 */
	private static String DATETIME_FORMAT_ISO8601_1 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static String DATETIME_FORMAT_ISO8601_2 = "yyyyMMdd'T'HH:mm:ss";
	private static String DATETIME_FORMAT_ISO8601_3 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Seven fraction digits. stringToDate cuts input to three digits before parsing with this,
	 * because SimpleDateFormat reads the S field as a count of milliseconds.
	 */
	private static String DATETIME_FORMAT_MS_GRAPH = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS";
	
	/**
	 * Default pattern for the one-argument conversions and for the local and UTC helpers.
	 */
	private static String FULL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Not final: updateAllTimePatternsFor24hOr12h rewrites this and the other hour-bearing
	 * patterns below.
	 */
	private static String IM_DATETIME_FORMAT = "MMM dd hh:mm a"; //Month, day, time
	private static String IM_TIME_FORMAT = "hh:mm a";            //time
	private static String IM_DATETIME_FORMAT_EU = "dd MMM hh:mm a"; //Day, month, time
	
	private static String IM_TIME_SINGLE_HOUR_FORMAT = "h:mm a";   //single hour time
	
	private static String CONNECTION_STATUS_DATETIME_FORMAT = "MM/dd/yyyy, hh:mm:ss";
	private static String CONNECTION_STATUS_DATETIME_FORMAT_EU = "dd/MM/yyyy, hh:mm:ss";
	
	private static String EVENT_DATE_MONTH_FORMAT = "EEE, MMM dd";
	private static String EVENT_DATE_MONTH_FORMAT_EU = "EEE, dd MMM";
	
	private static String EVENT_SECTION_MONTH_YEAR_FORMAT = "MMMM, yyyy";
	
	private static String EVENT_DETAIl_DATE_FORMAT = "EEEE, MMMM dd, yyyy";
	private static String EVENT_DETAIl_DATE_FORMAT_EU = "EEEE, dd MMMM, yyyy";
	
	private static String VM_FULL_DATETIME_FORMAT = "MMMM dd, yyyy 'at' h:mm a"; //Month, day, year
	private static String VM_FULL_DATETIME_FORMAT_EU = "dd MMMM, yyyy 'at' h:mm a"; //Day, month, year
	
	private static String MONTH_DAY_YEAR_FORMAT = "MM/dd/yy";
	private static String MONTH_DAY_YEAR_FORMAT_EU = "dd/MM/yy";
	
	/**
	 * Values returned by getCurrentOSDateFormatType and compared against
	 * RADialer.mCurrentOSDateFormatType.
	 */
	public static final int DATE_FORMAT_TYPE_US = 1;
	public static final int DATE_FORMAT_TYPE_EU = 2;
	
	/**
	 * Both branches reassign the same eight static patterns, so the last call decides the hour
	 * style for every later formatting call. The voicemail patterns come from string resources,
	 * with the word_at_for_vm_date_time resource passed as the format argument.
	 */
	public static void updateAllTimePatternsFor24hOr12h(Context context, boolean is24hFormat) {
		if (is24hFormat) {
			IM_DATETIME_FORMAT = "MMM dd HH:mm";
			IM_TIME_FORMAT = "HH:mm";
			IM_TIME_SINGLE_HOUR_FORMAT = "H:mm";
			CONNECTION_STATUS_DATETIME_FORMAT = "MM/dd/yyyy, HH:mm:ss";
			IM_DATETIME_FORMAT_EU = "dd MMM HH:mm";
			CONNECTION_STATUS_DATETIME_FORMAT_EU = "dd/MM/yyyy, HH:mm:ss";
			VM_FULL_DATETIME_FORMAT = context.getString(R.string.vm_full_date_time_format_for_24h, context.getString(R.string.word_at_for_vm_date_time));
			VM_FULL_DATETIME_FORMAT_EU = context.getString(R.string.vm_full_date_time_format_eu_for_24h, context.getString(R.string.word_at_for_vm_date_time));
		}
		else {
			IM_DATETIME_FORMAT = "MMM dd hh:mm a";
			IM_TIME_FORMAT = "hh:mm a";
			IM_TIME_SINGLE_HOUR_FORMAT = "h:mm a";
			CONNECTION_STATUS_DATETIME_FORMAT = "MM/dd/yyyy, hh:mm:ss";
			IM_DATETIME_FORMAT_EU = "dd MMM hh:mm a";
			CONNECTION_STATUS_DATETIME_FORMAT_EU = "dd/MM/yyyy, hh:mm:ss";
			VM_FULL_DATETIME_FORMAT = context.getString(R.string.vm_full_date_time_format_for_12h, context.getString(R.string.word_at_for_vm_date_time));
			VM_FULL_DATETIME_FORMAT_EU = context.getString(R.string.vm_full_date_time_format_eu_for_12h, context.getString(R.string.word_at_for_vm_date_time));
		}
	}
	
	/**
	 * Reads the device's localized short date pattern, and only a pattern beginning with 'd'
	 * yields DATE_FORMAT_TYPE_EU. For example, "dd/MM/yyyy" gives EU, while "M/d/yyyy" or
	 * "yyyy-MM-dd" give US.
	 */
	public static int getCurrentOSDateFormatType(Context context) {
		int mCurrentOSDateFormatType = DATE_FORMAT_TYPE_US;
		SimpleDateFormat mDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
		String current_pattern = mDateFormat.toLocalizedPattern();
		AxLog.d("DateTimeFormatUtil.getCurrentOSDateFormatType: "+current_pattern+"\n");
			// Patterns that begin with the day are treated as EU ordering
			if(current_pattern != null && (current_pattern.startsWith("d"))) {
				mCurrentOSDateFormatType = DATE_FORMAT_TYPE_EU;
			} else {
				mCurrentOSDateFormatType = DATE_FORMAT_TYPE_US;
			}
		return mCurrentOSDateFormatType;
	}
	
	/**
	 * Returns a pattern string, not a formatted date, chosen by the cached OS date type.
	 */
	public static String getConnectionStatusDatetimeFormatStr() {
		return (RADialer.mCurrentOSDateFormatType == DateTimeFormatUtil.DATE_FORMAT_TYPE_EU) 
				? CONNECTION_STATUS_DATETIME_FORMAT_EU : CONNECTION_STATUS_DATETIME_FORMAT;
	}
	
	public static String millisecondsToString(long timeInMillis) {
		return dateToString(new Date(timeInMillis));
	}
	
	public static String millisecondsToString(long timeInMillis, String datetimeFormat, boolean isUTCTimezone) {
		return dateToString(new Date(timeInMillis), datetimeFormat, isUTCTimezone);
	}

	public static String dateToString(Date date) {
		return dateToString(date, FULL_DATETIME_FORMAT, false);
	}
	
	/**
	 * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
	 * callers. Without the UTC flag the default time zone applies.
	 */
	private static String dateToString(Date date, String datetimeFormat, boolean isUTCTimezone) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(datetimeFormat);
		if(isUTCTimezone) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		String datetimeStr = dateFormat.format(date);

		return datetimeStr;
	}
	
	public static long stringToMilliseconds(String dateString) {
		return stringToDate(dateString).getTime();
	}
	
	public static Date stringToDate(String dateString) {
		return stringToDate(dateString, FULL_DATETIME_FORMAT, false);
	}
	
	/**
	 * A parse failure is reported as null rather than thrown. stringInISOFormatToLocalTime relies
	 * on that to fall through to the next pattern.
	 */
	private static Date stringToDate(String dateString, String dateFormat, boolean isUTCTimezone) {
		// MS Graph strings have their fraction normalised to milliseconds first; see
		// fractionToMillis.
		if (DATETIME_FORMAT_MS_GRAPH.equals(dateFormat)) {
			dateString = fractionToMillis(dateString);
		}
		SimpleDateFormat dateFormater = new SimpleDateFormat(dateFormat);
		if (isUTCTimezone) {
			dateFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		Date date;
		try {
            date = dateFormater.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
		
        return date;
	}
	
	/**
	 * Rewrites the digits after the last '.' to exactly three and keeps any text after them. For
	 * example, "10:15:30.1234567Z" becomes "10:15:30.123Z" and "10:15:30.5" becomes
	 * "10:15:30.500". A string with no dot, or with a dot not followed by digits, is returned
	 * unchanged.
	 */
	private static String fractionToMillis(String dateString) {
		int dot = dateString.lastIndexOf('.');
		if (dot < 0) {
			return dateString;
		}
		int end = dot + 1;
		while (end < dateString.length() && Character.isDigit(dateString.charAt(end))) {
			end++;
		}
		if (end == dot + 1) {
			return dateString;
		}
		// Appending "000" before taking three characters both pads short fractions and truncates
		// long ones.
		String fraction = (dateString.substring(dot + 1, end) + "000").substring(0, 3);
		return dateString.substring(0, dot + 1) + fraction + dateString.substring(end);
	}
	
	/**
	 * Voicemail timestamp in local time, in EU or US order. Its hour style follows the last
	 * updateAllTimePatternsFor24hOr12h call.
	 */
	public static String millisecondsToVMFullDateTimeString(long milliseconds) {
		String formatString = ((RADialer.mCurrentOSDateFormatType == DATE_FORMAT_TYPE_EU) 
				? VM_FULL_DATETIME_FORMAT_EU : VM_FULL_DATETIME_FORMAT);

		return millisecondsToString(milliseconds, formatString, false);
	}
	
	/**
	 * Short numeric date with a two-digit year; the day comes first for the EU type.
	 */
	public static String millisecondsToRecentMonthDayYearString(long milliseconds) {
		String formatString = ((RADialer.mCurrentOSDateFormatType == DATE_FORMAT_TYPE_EU) 
				? MONTH_DAY_YEAR_FORMAT_EU : MONTH_DAY_YEAR_FORMAT);
		
		return millisecondsToString(milliseconds, formatString, false);
	}
	
	/**
	 * Time only, with no leading zero on the hour in either hour style.
	 */
	public static String millisecondsToRecentInTodayDateTimeString(long milliseconds){
		return millisecondsToString(milliseconds, IM_TIME_SINGLE_HOUR_FORMAT, false);
	}
	
	/**
	 * Month name and year, the same for both date-format types.
	 */
	public static String millisecondsToEventMonthYearDateString(long milliseconds) {
		return millisecondsToString(milliseconds, EVENT_SECTION_MONTH_YEAR_FORMAT, false);
	}
	
	public static String millisecondsToEventDetailDateString(long milliseconds) {
		String formatString = ((RADialer.mCurrentOSDateFormatType == DATE_FORMAT_TYPE_EU) 
				? EVENT_DETAIl_DATE_FORMAT_EU : EVENT_DETAIl_DATE_FORMAT);
		
		return millisecondsToString(milliseconds, formatString, false);
	}
	
	public static String millisecondsToEventDateMonthString(long milliseconds) {
		String formatString = ((RADialer.mCurrentOSDateFormatType == DATE_FORMAT_TYPE_EU) 
				? EVENT_DATE_MONTH_FORMAT_EU : EVENT_DATE_MONTH_FORMAT);
		
		return millisecondsToString(milliseconds, formatString, false);
	}
	
	/**
	 * Formats in UTC with millisecond precision and a literal 'Z' suffix.
	 */
	public static String millisecondsToUTCInISOFormat(long milliseconds) {
		return millisecondsToString(milliseconds, DATETIME_FORMAT_ISO8601_3, true);
	}
	
	/**
	 * Parses the string as device-local time and reformats the same instant in UTC, both in
	 * FULL_DATETIME_FORMAT.
	 */
	public static String localTimeToUTC(String localTimeStr) {
		Date date = stringToDate(localTimeStr, FULL_DATETIME_FORMAT, false);

		return dateToString(date, FULL_DATETIME_FORMAT, true);
	}
	
	/**
	 * Reverse of localTimeToUTC: parses as UTC and formats in the device time zone.
	 */
	public static String stringUTCToLocalTime(String utcTimeStr) {
		Date date = stringToDate(utcTimeStr, FULL_DATETIME_FORMAT, true);
		
		return dateToString(date, FULL_DATETIME_FORMAT, false);
	}
	
	/**
	 * Tries the MS Graph pattern, then ISO8601_1, then ISO8601_2, and stops at the first that
	 * parses. A string without a fraction fails the first pattern where it expects '.', so it
	 * falls through. The result is in FULL_DATETIME_FORMAT, or null if no pattern matches.
	 */
	public static String stringInISOFormatToLocalTime(String isoTimeStr) {
		Date date = stringToDate(isoTimeStr, DATETIME_FORMAT_MS_GRAPH, false);
		if (date==null) {
			date = stringToDate(isoTimeStr, DATETIME_FORMAT_ISO8601_1, false);
		}
		if (date==null) {
			date = stringToDate(isoTimeStr, DATETIME_FORMAT_ISO8601_2, false);
		}
		
		if(date==null) {
			return null;
		}

		return dateToString(date);
	}
	
	/**
	 * Compares day, month and year through the deprecated Date getters, which use the default time
	 * zone. A null neighbour always gets the full date-and-time form.
	 */
	public static String dateToRAIMMessageDateTimeString(Date appearDate, Date neibItemDate) {
		SimpleDateFormat dateFormat;
		
		// Same day as the neighbouring item: show only the time
		if (neibItemDate != null && neibItemDate.getDate()==appearDate.getDate() 
				&& neibItemDate.getMonth()==appearDate.getMonth() && neibItemDate.getYear()==appearDate.getYear()) {
			dateFormat = new SimpleDateFormat(IM_TIME_FORMAT);
		} else {
			boolean osDateFormatEU = (RADialer.mCurrentOSDateFormatType == DATE_FORMAT_TYPE_EU);
			dateFormat = osDateFormatEU ? new SimpleDateFormat(IM_DATETIME_FORMAT_EU) : new SimpleDateFormat(IM_DATETIME_FORMAT);
		}
		
		return dateFormat.format(appearDate);
	}
	
	/**
	 * An empty or null initialFormat falls back to FULL_DATETIME_FORMAT. Both the parse and the
	 * format use the device time zone.
	 */
	public static String stringToOtherFormat(String dateString, String initialFormat, String finalFormat){
		if(TextUtils.isEmpty(initialFormat)){
			initialFormat = FULL_DATETIME_FORMAT;
		}
		Date date = DateTimeFormatUtil.stringToDate(dateString, initialFormat, false);
		String result = DateTimeFormatUtil.dateToString(date, finalFormat, false);
		return result;
	}
	
	/**
	 * Formats the instant in UTC with the MS Graph pattern.
	 */
	public static String milisecondsToMSGraphFormatString(long milliseconds) {
		String result = millisecondsToString(milliseconds, DATETIME_FORMAT_MS_GRAPH, true);

		return result;
	}
	
	/**
	 * Parses an MS Graph string as device-local time.
	 */
	public static Date MSGraphStringToDate(String MSGraphDateStr) {
		Date result = stringToDate(MSGraphDateStr, DATETIME_FORMAT_MS_GRAPH, false);
		
		return result;
	}
	
	/**
	 * Same parse as MSGraphStringToDate, but reads the string as UTC. The returned Date is an
	 * instant; only later formatting shows it in local time.
	 */
	public static Date MSGraphUTCStringToLocalTime(String utcTimeStr) {
		Date date = stringToDate(utcTimeStr, DATETIME_FORMAT_MS_GRAPH, true);
		
		return date;
	}
	
	/**
	 * Parses an MS Graph string as local time and reformats it in FULL_DATETIME_FORMAT.
	 */
	public static String MSGraphStringToFullFormatString(String MSGraphDateStr) {
		Date date = MSGraphStringToDate(MSGraphDateStr);
		
		return dateToString(date);
	}
	
}
