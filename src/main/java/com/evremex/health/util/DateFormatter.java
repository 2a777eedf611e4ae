package com.evremex.health.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for ids, file names and log lines, and the day boundaries the message lists group by.
 * The patterns are built per call because SimpleDateFormat is not thread-safe.
 */
public class DateFormatter {

    private static String pattern(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Record ids and data file names: one per second, e.g. "20240131235959". */
    public static String format(Date date) {
        return pattern("yyyyMMddHHmmss", date);
    }

    /** Log-file names and user ids: down to the millisecond, e.g. "20240131235959123". */
    public static String formatDate(Date date) {
        return pattern("yyyyMMddHHmmssSSS", date);
    }

    /** Prefix of a log line, e.g. "2024-01-31 23:59:59.123". */
    public static String formatDateTime(Date date) {
        return pattern("yyyy-MM-dd HH:mm:ss.SSS", date);
    }

    /** Image ids: the epoch milliseconds as text. */
    public static String toTimestamp(Date date) {
        return String.valueOf(date.getTime());
    }

    /** Data file names, e.g. "20240131235959": no '_', as the record id is the text after the name's last '_'. */
    public static String formatForFileName(Date date) {
        return format(date);
    }

    /** Local midnight that starts today, in epoch ms. */
    public static long getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long getDayStart(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTodayStart());
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return calendar.getTimeInMillis();
    }

    public static long getYesterdayStart() {
        return getDayStart(1);
    }

    /** The end of yesterday (exclusive): today's start. */
    public static long getYesterdayEnd() {
        return getTodayStart();
    }

    public static long getDayBeforeYesterdayStart() {
        return getDayStart(2);
    }

    /** The end of the day before yesterday (exclusive): yesterday's start. */
    public static long getDayBeforeYesterdayEnd() {
        return getYesterdayStart();
    }

}
