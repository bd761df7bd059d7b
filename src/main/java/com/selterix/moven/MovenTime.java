package com.selterix.moven;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Day arithmetic on dates truncated to midnight in the default time zone and locale.
 */
public class MovenTime {
    /**
     * Returns today's date with the time part truncated to midnight
     **/
    public static Date getToday() {
        return getDay(new Date());
    }

    /**
     * Converts a date to the same day with the time part truncated to midnight
     *
     * @param date Date to convert
     * @return date without a time part, or null if it could not be parsed
     */
    @Nullable
    public static Date getDay(Date date) {

        // Formatting then parsing MM/dd/yyyy drops the time. For example, 08/16/2016 16:46 becomes
        // 08/16/2016 00:00 local time. A new formatter per call avoids sharing SimpleDateFormat,
        // which is not thread-safe.
        SimpleDateFormat dateWithOutTime = new SimpleDateFormat("MM/dd/yyyy");
        String dateWithOutTimeString = dateWithOutTime.format(date);

        Date date_noTime = null;
        try {
            date_noTime = dateWithOutTime.parse(dateWithOutTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date_noTime;
    }

    /**
     * Checks if a given date is today
     *
     * @param date Date to check
     * @return Returns if date is today
     */
    public static Boolean isToday(Date date) {
        // Only the same calendar day counts as today.
        return numDaysInPast(date) == 0;
    }

    /**
     * Checks if a given date is yesterday
     *
     * @param date Date to check
     * @return Returns if date is yesterday
     */
    public static Boolean isYesterday(Date date) {
        // True only for exactly one day back. Future dates give negative values.
        return numDaysInPast(date) == 1;
    }

    /**
     * Method returns if date is between one and six days in the past
     *
     * @param date Date to check
     */
    public static Boolean isLessThanSevenDays(Date date) {
        long diffDays = numDaysInPast(date);

        // Covers 1 to 6 days back. Today (0) and future dates (negative) are excluded, so 3 days
        // back is true and 10 is false.
        return diffDays > 0 && diffDays <= 6;
    }

    /**
     * Return number of days in the past of a given day
     *
     * @param date Date to check
     * @return Returns number of days in the past of date
     */
    @NonNull
    public static Long numDaysInPast(Date date) {
        Date today = getToday();
        Date compareDate = getDay(date);

        long diffTime = today.getTime() - compareDate.getTime();

        // Negative for future dates; for example, tomorrow gives -1. Rounded to whole days, since
        // the day of a DST change lasts 23 or 25 hours: 86,400,000 ms and 82,800,000 ms both give 1.
        return Math.round(diffTime / (double) (1000 * 60 * 60 * 24));
    }

    /**
     * returns a date represented by string
     *
     * @param date The date to be represented as a string
     * @return Returns 'Today', 'Yesterday', 'day of week', 'MM/dd/yyyy'
     */
    public static String formattedDate(Date date) {
        String stringSocialDate;

        // Order matters: isLessThanSevenDays also matches yesterday, so the Yesterday check has to
        // come first. Days 2 to 6 get a weekday name; older and future dates get MM/dd/yyyy.
        if (isToday(date)) {
            stringSocialDate = "Today";
        } else if (isYesterday(date)) {
            stringSocialDate = "Yesterday";
        } else if (isLessThanSevenDays(date)) {
            // EEEE gives the full weekday name in the default locale, for example "Tuesday".
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            stringSocialDate = sdf.format(date);
        } else {
            SimpleDateFormat dateWithOutTime = new SimpleDateFormat("MM/dd/yyyy");
            stringSocialDate = dateWithOutTime.format(date);
        }
        return stringSocialDate;
    }
}
