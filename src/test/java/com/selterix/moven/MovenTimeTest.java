/*
 * Tests MovenTime's day arithmetic in the JVM default time zone: truncating a date to midnight,
 * classifying it as today, yesterday or within the past week, counting days back, and the label
 * formattedDate returns. The last test installs a zone with a one-hour spring-forward to check
 * that a 23-hour day still counts as a whole day. It restores the previous default afterwards.
 */
package com.selterix.moven;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

public class MovenTimeTest {

    @Test
    public void testGetToday() throws Exception {
        Date testDate = new Date();
        SimpleDateFormat dateWithOutTime = new SimpleDateFormat("MM/dd/yyyy");

        // Both sides are formatted to MM/dd/yyyy, so the check works at day level and ignores the
        // time.
        String testDateString = dateWithOutTime.format(testDate);
        String todayDateString = dateWithOutTime.format(MovenTime.getToday());

        Assert.assertEquals(testDateString, todayDateString);
    }

    @Test
    public void testIsToday() throws Exception {

        Assert.assertTrue("Date must be today", MovenTime.isToday(new Date()));

        // Set date 1 day in past
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, -1);

        Assert.assertFalse("Date should not equal today", MovenTime.isToday(gc.getTime()));

    }

    @Test
    public void testGetDay() throws Exception {

        Date today = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String dateWithOutTimeString = simpleDateFormat.format(today);
        // The expected value repeats the same format-and-parse round trip, which yields local
        // midnight of today.
        Date date_noTime = simpleDateFormat.parse(dateWithOutTimeString);

        Assert.assertEquals(date_noTime, MovenTime.getDay(today));
    }


    @Test
    public void testIsYesterday() throws Exception {

        Assert.assertFalse("Date should not equal yesterday", MovenTime.isYesterday(new Date()));

        // Set date 1 day in past
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, -1);

        Assert.assertTrue("Date should equal yesterday", MovenTime.isYesterday(gc.getTime()));

    }

    @Test
    public void testIsLessThanSevenDays() throws Exception {

        // Set date 3 days in past
        GregorianCalendar gc = new GregorianCalendar();

        // Less than 7 days
        gc.add(Calendar.DATE, -3);
        // Three days back gives 3, which is inside the range 1 to 6.
        Assert.assertTrue("Date is not less than 7 days ago", MovenTime.isLessThanSevenDays(gc.getTime()));

        // Greater than 7 days
        gc = new GregorianCalendar();
        gc.add(Calendar.DATE, -10);
        // Ten days back gives 10, which is above 6.
        Assert.assertFalse("Date is less than 7 days ago", MovenTime.isLessThanSevenDays(gc.getTime()));

        // Less than 7 days, but set in future
        gc = new GregorianCalendar();
        gc.add(Calendar.DATE, 1);
        // Tomorrow gives -1, which fails the greater-than-zero check, so future dates never count.
        Assert.assertFalse("Date is less than 7 days ago", MovenTime.isLessThanSevenDays(gc.getTime()));

    }

    @Test
    public void testNumDaysInPast() throws Exception {

        int days = 10;
        // Set date 10 days in past
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, days * -1);
        Date _10daysAgo = gc.getTime();
        // The expected value is a Long because numDaysInPast returns Long. assertEquals compares
        // objects, and an Integer 10 would not equal a Long 10.
        Long compareDays = 10L;

        Assert.assertEquals(compareDays, MovenTime.numDaysInPast(_10daysAgo));


    }

    @Test
    public void testFormattedDate() throws Exception {

        // Date is current date
        Date today = new Date();
        String socialDateString = MovenTime.formattedDate(today);
        Assert.assertEquals("Date not equal to Today", "Today", socialDateString);

        // Date is yesterday
        GregorianCalendar gc = new GregorianCalendar();
        gc.add(Calendar.DATE, -1);
        Date yesterday = gc.getTime();

        String yesterdayFormatted = MovenTime.formattedDate(yesterday);
        Assert.assertEquals("Date not equal to Yesterday", "Yesterday", yesterdayFormatted);

        // Date is 3 days in past
        gc = new GregorianCalendar();
        gc.add(Calendar.DATE, -3);
        Date _3daysAgo = gc.getTime();
        String threeDaysAgoString = MovenTime.formattedDate(_3daysAgo);

        // EEEE uses the default locale on both sides, so the weekday names match whatever the
        // locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        String testDateString = sdf.format(_3daysAgo);
        Assert.assertEquals("Date not 3 days ago", testDateString, threeDaysAgoString);

        // Date is more than a week in the past
        gc.add(Calendar.DATE, -10);
        Date dateInPast = gc.getTime();
        SimpleDateFormat dateWithOutTime = new SimpleDateFormat("MM/dd/yyyy");
        String compareDateString = dateWithOutTime.format(dateInPast);

        Assert.assertEquals("Dates are not equal", compareDateString, MovenTime.formattedDate(dateInPast));

    }

    /** A zone whose clocks spring forward one hour at 01:00 on the given day offset from today (UTC). */
    private static TimeZone springForward(int dayOffset) {
        // The day is taken in UTC, and the zone's raw offset is 0, so before the switch it names
        // the same calendar day as local time.
        Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DATE, dayOffset);
        // A day-of-week of 0 makes the start an exact day of the month, and 3600000 ms is 01:00.
        // Daylight time ends on the first of the month six months later.
        return new SimpleTimeZone(0, "SpringForward", day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0,
                3600000, (day.get(Calendar.MONTH) + 6) % 12, 1, 0, 3600000);
    }

    @Test
    public void daysAcrossASpringForwardCountWhole() throws Exception {
        // The previous default is kept and restored in finally, because setDefault changes the
        // zone for the whole JVM and for later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Midnight today to midnight tomorrow is 23 hours.
            TimeZone.setDefault(springForward(0));
            GregorianCalendar gc = new GregorianCalendar();
            gc.add(Calendar.DATE, 1);
            // Tomorrow's midnight is 82,800,000 ms after today's. -82,800,000 / 86,400,000 is
            // about -0.96, which rounds to -1, not 0.
            Assert.assertFalse("Tomorrow is not today", MovenTime.isToday(gc.getTime()));

            // Midnight yesterday to midnight today is 23 hours.
            TimeZone.setDefault(springForward(-1));
            gc = new GregorianCalendar();
            gc.add(Calendar.DATE, -1);
            Assert.assertTrue("Date should equal yesterday", MovenTime.isYesterday(gc.getTime()));
            // The boxed Long 1 matches the Long that numDaysInPast returns.
            Assert.assertEquals(Long.valueOf(1), MovenTime.numDaysInPast(gc.getTime()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
