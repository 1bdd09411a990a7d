package com.norroto.antivirus.booster.cleaner.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers in the device's time zone.
 */
public class DateUtil {

    /**
     * True when the time falls on today's calendar date. 0 (an unset time) is never today.
     */
    public static boolean isToday(long time) {
        Calendar today = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(time);
        return today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Day of the year, 1 to 366.
     */
    public static int getTodayDayInYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Midnight at the start of today, in milliseconds.
     */
    public static long getTodayZeroTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * For logs, e.g. "2017-03-08 14:05:09".
     */
    public static String getTimeString(long time) {
        return formatTimeWithStyle(time, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Today as "yyyy-MM-dd".
     */
    public static String getDateStringForToday() {
        return formatTimeWithStyle(System.currentTimeMillis(), "yyyy-MM-dd");
    }

    public static String formatTimeWithStyle(long time, String style) {
        return new SimpleDateFormat(style, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Today's day of the week in the current language, e.g. "Wednesday".
     */
    public static String getWeekString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "EEEE");
    }

    /**
     * Today's month in the current language, e.g. "March".
     */
    public static String getMonthString() {
        return formatTimeWithStyle(System.currentTimeMillis(), "MMMM");
    }

    /**
     * Day of the month, 1 to 31.
     */
    public static int getDayInMonth(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Splits a duration into whole hours and the remaining minutes: {h, m}.
     */
    public static long[] getHoursAndMinutes(long time) {
        long minutes = Math.max(time, 0) / 60000L;
        return new long[]{minutes / 60, minutes % 60};
    }
}
