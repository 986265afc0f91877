/*
 * Converts between epoch milliseconds, "yyyy-MM-dd'T'HH:mm:ss.SSS" date strings and display text
 * such as weekday names, slashed dates and day counts. Most parsers first pad a seconds-only
 * string with ".000", then parse it as UTC and read fields in the device's default zone. The
 * weekday and literal-description methods chain together: getLiteralDateDescription calls
 * getDayOfWeek, which tries formatToYesterdayOrToday before falling back to
 * parseWeekDayFromInteger. isTimeBetweenTwoTimes compares clock times only, using
 * converMillisToHmsString to turn the current instant into "HH:mm:ss".
 */
package com.callavex.utils;

import android.content.res.Resources;

import com.callavex.main.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {


	/**
	 * Formats the instant in the device's default zone, so the same millis give different strings
	 * on devices set to different zones; toUTCIsoFormatDate is the zone-independent counterpart.
	 */
	public static String toIsoFormatDate(long millisTimestamp) {
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millisTimestamp);
		Date date = calendar.getTime();
	        
		String strIsoFormatDate = isoFormatter.format(date);
		
		return strIsoFormatDate;
		
	}

	public static String toUTCIsoFormatDate(long millisTimestamp) {
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millisTimestamp);
		Date date = calendar.getTime();
	        
		String strIsoFormatDate = isoFormatter.format(date);
		
		return strIsoFormatDate;
		
	}
	
	public static int getMinuteFromIsoDate(String isoFormatDate) {
		
		int minute = 0;	
		// A 19-character string such as "2020-01-01T10:00:00" lacks milliseconds and would not
		// match the pattern, so ".000" is appended to make it 23 characters.
		if(isoFormatDate.length() < 20)
			isoFormatDate += ".000";
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		// The string is read as UTC, but the field below is taken in the default zone, so the
		// result is local time.
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
	        try {
			date = isoFormatter.parse(isoFormatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
                
        	// For example, with the default zone at UTC-3, "2020-01-01T02:30:00" yields minute 30
        	// here, while the hour and day getters give 23 and 31.
        	Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        	calendar.setTime(date);
        	minute = calendar.get(Calendar.MINUTE);		
		
		return minute;
		
	}
	public static int getHourFromIsoDate(String isoFormatDate) {
		
		int hour = 0;	
		if(isoFormatDate.length() < 20)
			isoFormatDate += ".000";
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
	        try {
			date = isoFormatter.parse(isoFormatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
                
        	Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        	calendar.setTime(date);
        	hour = calendar.get(Calendar.HOUR_OF_DAY);		
		
		return hour;
		
	}
	
	public static int getDayFromIsoDate(String isoFormatDate) {
		
		int day = 0;	
		if(isoFormatDate.length() < 20)
			isoFormatDate += ".000";
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
	        try {
			date = isoFormatter.parse(isoFormatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
                
        	Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        	calendar.setTime(date);
        	day = calendar.get(Calendar.DAY_OF_MONTH);	
		
		return day;
		
	}

	public static int getMonthFromIsoDate(String isoFormatDate) {

		int month = 0;

		if (isoFormatDate.length() < 20)
			isoFormatDate += ".000";

		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
		try {
			date = isoFormatter.parse(isoFormatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(date);
		// Calendar.MONTH counts January as 0, so 1 is added to return months 1 to 12.
		month = calendar.get(Calendar.MONTH) + 1;

		return month;

	}

	public static int getYearFromIsoDate(String isoFormatDate) {

		int year = 0;

		if (isoFormatDate.length() < 20)
			isoFormatDate += ".000";

		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
		try {
			date = isoFormatter.parse(isoFormatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.setTime(date);
		year = calendar.get(Calendar.YEAR);

		return year;

	}
	
	/**
	 * Builds "<weekday label>, dd/MM, H:mmh": day, month and minute are zero-padded, but the hour
	 * is not, e.g. 9:07 stays "9:07h". The fields come from a default-zone Calendar after parsing
	 * the string as UTC.
	 */
	public static String getLiteralDateDescription(String isoFormatDate, Resources res) {
		
		if(isoFormatDate.length() < 20)
			isoFormatDate += ".000";
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date d = null;
		try {
			d = isoFormatter.parse(isoFormatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		// Readable mode is on, so today, yesterday and the day before yesterday get their relative
		// labels instead of a weekday name.
		String strDayOfWeek = DateUtils.getDayOfWeek(isoFormatDate, true, true, res);
		
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		String strDayOfMonth = DateUtils.parseUnitaryNumber(dayOfMonth);
		
		int monthOfYear = cal.get(Calendar.MONTH) + 1;
		String strMonthOfYear = DateUtils.parseUnitaryNumber(monthOfYear);
		
		int minute = cal.get(Calendar.MINUTE);
		String strMinute = DateUtils.parseUnitaryNumber(minute);

		String strLiteralDate = strDayOfWeek +", " +strDayOfMonth +"/" +strMonthOfYear +", " +cal.get(Calendar.HOUR_OF_DAY) +":" +strMinute +"h";
		
		return strLiteralDate;
		
	}
	
	/**
	 * isViewString picks localized resource strings over fixed English names, and isReadable first
	 * tries a relative label, using the weekday name only when formatToYesterdayOrToday returns
	 * "".
	 */
	public static String getDayOfWeek(String isoFormatDate, boolean isViewString, boolean isReadable, Resources res) {
		
		// The padding must happen here because formatToYesterdayOrToday parses with the
		// millisecond pattern and does not pad on its own.
		if(isoFormatDate.length() < 20)
			isoFormatDate += ".000";
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date d = null;
		try {
			d = isoFormatter.parse(isoFormatDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		long timeMillis = System.currentTimeMillis();
		DateUtils.toUTCIsoFormatDate(timeMillis);
		
		String strDayOfWeek = "";
		
		if (isReadable) {
		
			strDayOfWeek = formatToYesterdayOrToday(isoFormatDate, res);
			
			if (strDayOfWeek.equals("")) {
				
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				strDayOfWeek = parseWeekDayFromInteger(dayOfWeek, isViewString, res);
				
			}
			
			
		} else {
			
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			strDayOfWeek = parseWeekDayFromInteger(dayOfWeek, isViewString, res);
		}
		
		return strDayOfWeek;
		
	}
	
	/**
	 * Produces "dd/MM/yyyy" by calling the day, month and year getters, so the string is parsed
	 * three times; each part is in the default zone.
	 */
	public static String getSlashedDate(String isoFormatDate) {
		
		String strDay = "";
		int day = DateUtils.getDayFromIsoDate(isoFormatDate);
		
		if (day < 10) {
			strDay = "0" +day;
		} else {
			strDay = "" +day;
		}
		
		String strMonth = "";
		int month = DateUtils.getMonthFromIsoDate(isoFormatDate);
		if (month < 10) {
			strMonth = "0" +month;
		} else {
			strMonth = "" +month;
		}
		
		String strYear = "" +DateUtils.getYearFromIsoDate(isoFormatDate);
		
		String strSlashedDate = strDay +"/" +strMonth +"/" +strYear;
		
		return strSlashedDate;
		
	}

	/**
	 * Returns the whole number of days from the first date to the second, rounded to the nearest
	 * day. The result is negative when the second date is earlier, and -1 also stands for a parse
	 * failure.
	 */
	public static long getDayCount(String strFirstDate, String strSecondDate) {
		
		long dayCount = -1;

		if(strFirstDate.length() < 20)
			strFirstDate += ".000";
		if(strSecondDate.length() < 20)
			strSecondDate += ".000";
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		// Unlike most parsers here, both strings are read in the default zone; their difference
		// does not depend on the zone, apart from daylight-saving shifts.
		isoFormatter.setTimeZone(TimeZone.getDefault());
		
		try {
			Date firstDate = isoFormatter.parse(strFirstDate);
			Date secondDate = isoFormatter.parse(strSecondDate);
			
			long difference = secondDate.getTime() - firstDate.getTime();
			
			// Dividing by 86,400,000.0 keeps the fraction before rounding, e.g. a 36-hour gap
			// gives 1.5, which rounds to 2, and a 36-hour gap the other way gives -1.5, which
			// rounds to -1.
			dayCount = Math.round(difference / (1000 * 60 * 60 * 24.0));
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dayCount;
		
	}
	
	/**
	 * Zero-pads values below 10 to two digits, e.g. 7 becomes "07". Negative values also get the
	 * prefix, e.g. -3 becomes "0-3".
	 */
	public static String parseUnitaryNumber(int unitaryNumber) {
		
		String strUnitaryNumber;
		
		if (unitaryNumber < 10) {
			strUnitaryNumber = "0" +unitaryNumber;
		} else {
			strUnitaryNumber = "" +unitaryNumber;
		}
		
		return strUnitaryNumber;
		
	}
	
	/**
	 * Expects Calendar.DAY_OF_WEEK values, where 1 is Sunday and 7 is Saturday; any other value
	 * returns "".
	 */
	public static String parseWeekDayFromInteger(int dayOfWeek, boolean isViewString, Resources res) {
		
		String literalDayOfWeek = "";
		
		switch (dayOfWeek) {
		case 1:
			if (isViewString) {
				literalDayOfWeek = res.getString(R.string.date_sunday);
			} else {
				literalDayOfWeek = "Sunday";
			}
			break;
		case 2:
			if (isViewString) {
				literalDayOfWeek = res.getString(R.string.date_monday);
			} else {
				literalDayOfWeek = "Monday";
			}
			break;
		case 3:
			if (isViewString) {
				literalDayOfWeek = res.getString(R.string.date_tuesday);
			} else {
				literalDayOfWeek = "Tuesday";
			}
			break;
		case 4:
			if (isViewString) {
				literalDayOfWeek = res.getString(R.string.date_wednesday);
			} else {
				literalDayOfWeek = "Wednesday";
			}
			break;
		case 5:
			if (isViewString) {
				literalDayOfWeek = res.getString(R.string.date_thursday);
			} else {
				literalDayOfWeek = "Thursday";
			}
			break;
		case 6:
			if (isViewString) {
				literalDayOfWeek = res.getString(R.string.date_friday);
			} else {
				literalDayOfWeek = "Friday";
			}
			break;
		case 7:
			if (isViewString) {
				literalDayOfWeek = res.getString(R.string.date_saturday);
			} else {
				literalDayOfWeek = "Saturday";
			}
			break;
			
		}
		
		return literalDayOfWeek;
		
	}
	
	/**
	 * Returns the today, yesterday or before-yesterday resource label when the parsed date falls
	 * on that calendar day in the default zone, otherwise "". The input must already carry
	 * milliseconds.
	 */
	public static String formatToYesterdayOrToday (String strDate, Resources res) {
		
		String strLiterDay = "";
		
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		Date d = null;
		try {
			d = isoFormatter.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTime(d);
		
		Calendar today = Calendar.getInstance();
		
		Calendar yesterday = Calendar.getInstance();
		// Calendar.add rolls across month and year ends, so on January 1 "yesterday" is December
		// 31 of the previous year; that is why both YEAR and DAY_OF_YEAR are compared.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		
		Calendar beforeYesterday = Calendar.getInstance();
		beforeYesterday.add(Calendar.DAY_OF_MONTH, -2);
		
		if (calendarDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) && 
			calendarDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			
			strLiterDay = res.getString(R.string.date_today);
			
		} else if (calendarDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && 
					calendarDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			
			
			strLiterDay = res.getString(R.string.date_yesterday);

		} else if (calendarDate.get(Calendar.YEAR) == beforeYesterday.get(Calendar.YEAR) && 
					calendarDate.get(Calendar.DAY_OF_YEAR) == beforeYesterday.get(Calendar.DAY_OF_YEAR)) {
			
			
			strLiterDay = res.getString(R.string.date_before_yesterday);

		} 
		
		return strLiterDay;
		
	}

	/**
	 * Takes a 1-based month where 2 is February, which has 29 days in a leap year. Any value that
	 * is not 2, 4, 6, 9 or 11 returns 31.
	 */
	public static int getLastDayOfMonth(int selectedMonth, int year) {

		int finalDay;

		if (selectedMonth == 4 ||
			selectedMonth == 6 ||
			selectedMonth == 9 ||
			selectedMonth == 11) {

			finalDay = 30;

		} else if(selectedMonth == 2) {

			// isLeapYear applies Gregorian rules, e.g. 2000 gives 29 and 1900 gives 28.
			finalDay = new GregorianCalendar().isLeapYear(year) ? 29 : 28;

		} else {

			finalDay = 31;

		}

		return finalDay;

	}

	/**
	 * The calendar starts at the current instant, so hour, minute, second and millisecond keep
	 * their present values. The month goes straight into Calendar.MONTH, which counts January as
	 * 0. Both formatter and calendar use the default zone.
	 */
	public static String getIsoFormatDateFromDayMonthAndYear(int day, int month, int year) {

		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		Date date = calendar.getTime();

		String strIsoFormatDate = isoFormatter.format(date);

		return strIsoFormatDate;

	}

	/**
	 * Method that test if current time is between two times or not.
	 *
	 * @param argStartTime
	 * 		value of initial time with pattern HH:mm:ss
	 * @param argEndTime
	 * 		value of final time with pattern HH:mm:ss
	 * @param currentTimeInMillis
	 * 		value of current time start time
	 *
	 * @return true if arguments have correct values and inside this interval or false on the contrary
	 */
	public static boolean isTimeBetweenTwoTimes(String argStartTime,
												String argEndTime,
												long currentTimeInMillis) {

		boolean validTime = false;
		String reg = "^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$";
		// Each field is zero-padded, so this string always fits the pattern checked below.
		String argCurrentTime = converMillisToHmsString(currentTimeInMillis);

		if (argStartTime.matches(reg) && argEndTime.matches(reg) && argCurrentTime.matches(reg)) {

			Date startTime;
			Date currentTime;
			Date endTime;

			try {

				// Parsed "HH:mm:ss" values all fall on the same epoch day. The shifts below move
				// times forward by a day so that intervals crossing midnight can be compared.
				startTime = new SimpleDateFormat("HH:mm:ss").parse(argStartTime);
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTime(startTime);

				currentTime = new SimpleDateFormat("HH:mm:ss").parse(argCurrentTime);
				Calendar currentCalendar = Calendar.getInstance();
				currentCalendar.setTime(currentTime);

				endTime = new SimpleDateFormat("HH:mm:ss").parse(argEndTime);
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.setTime(endTime);

				// Trace 08:00 to 18:00 at 12:00: current and start both move to day two, end is
				// later moved to day-two 18:00, so the result is true. At 20:00 current stays on
				// day one, before day-two 08:00, so the result is false.
				if (currentTime.compareTo(endTime) < 0) {

					currentCalendar.add(Calendar.DATE, 1);
					currentTime = currentCalendar.getTime();

				}

				if (startTime.compareTo(endTime) < 0) {

					startCalendar.add(Calendar.DATE, 1);
					startTime = startCalendar.getTime();

				}

				// For an overnight window such as 22:00 to 06:00, neither time is shifted at
				// 23:00. End then moves to day-two 06:00, so the result is true. At 10:00 current
				// is before 22:00, so the result is false.
				if (currentTime.before(startTime)) {

					validTime = false;

				} else {

					if (currentTime.after(endTime)) {

						endCalendar.add(Calendar.DATE, 1);
						endTime = endCalendar.getTime();

					}

					// The start is inclusive and the end exclusive: a current time equal to the
					// end stays on day one, before the shifted start, and returns false.
					if (currentTime.before(endTime)) {

						validTime = true;

					} else {

						validTime = false;

					}

				}

			} catch (ParseException e) {

				e.printStackTrace();

			}

		}

		return validTime;

	}

	/**
	 * Both strings are padded and parsed as UTC. The result is true only when the first is
	 * strictly later, so equal instants give false.
	 */
	public static boolean isFirstDateGreater(String firstDate, String secondDate) {

		boolean isFirstDateGreater = false;

		if(firstDate.length() < 20)
			firstDate += ".000";
		if(secondDate.length() < 20)
			secondDate += ".000";

		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date firstParsedDate = null;
		Date secondParsedDate = null;
		try {
			firstParsedDate = isoFormatter.parse(firstDate);
			secondParsedDate = isoFormatter.parse(secondDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (firstParsedDate.getTime() > secondParsedDate.getTime()) {

			isFirstDateGreater = true;

		} else {

			isFirstDateGreater = false;

		}

		return isFirstDateGreater;

	}

	/**
	 * Hours, minutes and seconds come from a default-zone Calendar, e.g. 9:05:03 local becomes
	 * "09:05:03".
	 */
	private static String converMillisToHmsString(long millis) {

		String strTime = "00:00";
		DateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", new Locale("pt_BR"));
		isoFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);

		strTime = DateUtils.parseUnitaryNumber(calendar.get(Calendar.HOUR_OF_DAY)) +
					":" +DateUtils.parseUnitaryNumber(calendar.get(Calendar.MINUTE)) +
					":" +DateUtils.parseUnitaryNumber(calendar.get(Calendar.SECOND));

		return strTime;

	}

}
