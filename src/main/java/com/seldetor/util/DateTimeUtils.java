/*
 * Converts between epoch milliseconds, Date objects and formatted strings, builds a localized
 * phrase for a time relative to now, and reshapes PDF date text. Every parse or format call builds
 * a new SimpleDateFormat with the default locale and time zone, so callers share no formatter
 * state. Parse failures are logged and return null or 0 instead of throwing. configDateString and
 * reconfigDateString undo each other for text shaped like D:digits with a zone written +05'30'.
 */
package com.seldetor.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mbr.camellia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * DateTime utility class.
 */
public class DateTimeUtils {

    /**
     * Uses a 12-hour clock (hh) with an am/pm marker (a). It is a non-final static field, so a
     * change to it is seen by every caller.
     */
    public static String formatDateStamp = "hh:mm a, MMM dd, yyyy";

    /**
     * Describes a time (in milliseconds) relative to now, e.g. "2 hours ago"
     * or "3 days later".
     */
    public static String getRelativeTimeString(Context context, long timedate) {
        // Each resource string except justNow is a format pattern that takes the count as its
        // argument.
        String ago = context.getResources().getString(R.string.timestamp_about) + " ";
        String later = context.getResources().getString(R.string.timestamp_later);
        String ago1 = context.getResources().getString(R.string.timestamp_ago);
        String justNow = context.getResources().getString(R.string.timestamp_just_now);
        String minutesAgo = context.getResources().getString(R.string.timestamp_minutes_ago);
        String minuteAgo = context.getResources().getString(R.string.timestamp_minute_ago);
        String hoursAgo = context.getResources().getString(R.string.timestamp_hours_ago);
        String hourAgo = context.getResources().getString(R.string.timestamp_hour_ago);
        String daysAgo = context.getResources().getString(R.string.timestamp_days_ago);
        String dayAgo = context.getResources().getString(R.string.timestamp_day_ago);
        String yearsAgo = context.getResources().getString(R.string.timestamp_years_ago);
        String yearAgo = context.getResources().getString(R.string.timestamp_year_ago);
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(timedate);

        // Works in whole seconds, since integer division drops the milliseconds. A future time
        // gives a negative value, which switches the suffix to the later text and is then made
        // positive.
        long different = (startDate.getTimeInMillis() - endDate.getTimeInMillis()) / 1000;
        String suffix;
        if (different < 0) {
            suffix = " " + later;
            different = Math.abs(different);
        } else
            suffix = " " + ago1;

        // Despite the names, these are unit sizes in seconds: 60, 3600, 86400 and 31,536,000. The
        // last one is a 365-day year.
        final long secondsInMilli = 1;
        final long minutesInMilli = secondsInMilli * 60;
        final long hoursInMilli = minutesInMilli * 60;
        final long daysInMilli = hoursInMilli * 24;
        final long yearsInMilli = daysInMilli * 365;
        // Units are taken off largest first. For example, 90,061 seconds gives 0 years, 1 day with
        // 3,661 left over, then 1 hour and 1 minute.
        long elapsedYears = different / yearsInMilli;
        different = different % yearsInMilli;
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;
        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;
        long elapsedMinutes = different / minutesInMilli;
        String d;
        // Only the largest units are shown: a year count alone, days with any hours, or hours or
        // minutes alone. For 90,061 seconds the text is the day string, a space, the hour string
        // and the suffix, and the minute is dropped.
        if (elapsedYears > 1)
            d = String.format(yearsAgo, elapsedYears) + suffix;
        else {
            if (elapsedYears == 1)
                d = String.format(yearAgo, elapsedYears) + suffix;
            else {
                if (elapsedDays > 0) {
                    String day;
                    if (elapsedDays == 1)
                        day = String.format(dayAgo, elapsedDays);
                    else
                        day = String.format(daysAgo, elapsedDays);
                    if (elapsedHours == 0)
                        d = day + suffix;
                    else {
                        String hour;
                        if (elapsedHours == 1)
                            hour = String.format(hourAgo, elapsedHours);
                        else
                            hour = String.format(hoursAgo, elapsedHours);
                        d = day + " " + hour + suffix;
                    }
                } else {
                    // Under one minute, the just-now text is used, still followed by the suffix.
                    // Only the single-hour case gets the about text as a prefix.
                    if (elapsedHours == 0) {
                        if (elapsedMinutes == 0)
                            d = String.format(justNow) + suffix;
                        else
                            d = (elapsedMinutes == 1 ?
                                    String.format(minuteAgo, elapsedMinutes) :
                                    String.format(minutesAgo, elapsedMinutes)) + suffix;
                    } else
                        d = elapsedHours == 1 ?
                                ago +
                                        String.format(hourAgo, elapsedHours) + suffix :
                                String.format(hoursAgo, elapsedHours) + suffix;
                }
            }
        }
        return d;
    }

    /**
     * Returns null for a null or empty string, or for text that does not match formatDate.
     */
    public static Date getDateFromString(String date, String formatDate) {
        if (!TextUtils.isEmpty(date)) {
            SimpleDateFormat formater = new SimpleDateFormat(formatDate);
            try {
                Date d = formater.parse(date);
                return d;
            } catch (ParseException e) {
                Log.e("info", e.getLocalizedMessage());
            }
        }
        return null;
    }

    public static Long getLongTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Converts a clock time to seconds since midnight. For example, 1 and 30 give 90 minutes,
     * returned as 5400.
     */
    public static int getTime(int hour, int minute) {
        int time = hour * 60 + minute;
        return time * 60;
    }

    /**
     * Formats in the default time zone.
     */
    public static String getStringTime(long date, String formatDate) {
        SimpleDateFormat formater = new SimpleDateFormat(formatDate);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return formater.format(cal.getTime());
    }

    /**
     * Parses like getDateFromString but returns epoch milliseconds, with 0 for empty or unparsable
     * input.
     */
    public static Long getLongFromString(String date, String formatDate) {
        if (!TextUtils.isEmpty(date)) {
            SimpleDateFormat formater = new SimpleDateFormat(formatDate);
            try {
                Date d = formater.parse(date);
                return d.getTime();
            } catch (ParseException e) {
                Log.e("info", e.getLocalizedMessage());
            }
        }
        return 0l;
    }

    public static String getStringTime(Date date, String formatDate) {
        SimpleDateFormat formater = new SimpleDateFormat(formatDate);
        return formater.format(date);
    }

    /**
     * Removes the D: prefix and every apostrophe, so a zone written +05'30' becomes +0530, which
     * the Z of DATE_FORMAT_PDF can parse.
     */
    public static String configDateString(String _dateString) {
        String dateString = _dateString;
        dateString = dateString.replace("D:", "");
        dateString = dateString.replace("\'", "");
        return dateString;
    }

    /**
     * Treats the last two characters as zone minutes, wraps them in apostrophes and adds the D:
     * prefix, so text ending +0530 comes out ending +05'30'. Input shorter than two characters
     * makes substring throw.
     */
    public static String reconfigDateString(String _dateString) {
        String dateString = _dateString;
        String subString = dateString.substring(dateString.length() - 2);
        dateString = dateString.substring(0, dateString.length() - 2) + "\'" + subString + "\'";
        return "D:" + dateString;
    }
}
