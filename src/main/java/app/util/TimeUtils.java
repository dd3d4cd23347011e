package app.util;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    /**
     * 86400 seconds; the half hour is 1800.
     */
    public static final int DAY_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);

    public static final int HALF_HOUR_SECONDS = (int) TimeUnit.MINUTES.toSeconds(30);

    /**
     * Convert unix epoch mills to the same day aligned calendar object.
     */
    public static Calendar startOfDay(long epochMills) {
        // Calendar.getInstance uses the default time zone, so day boundaries are local, not UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMills);
        return truncateToDay(calendar);
    }

    /**
     * Truncate time to aligned the same day and return the epoch mills object.
     */
    public static long startOfDayMillis(long epochMills) {
        return startOfDay(epochMills).getTimeInMillis();
    }

    /**
     * Truncate time to aligned the same day and return the unix epoch seconds object.
     */
    public static int startOfDaySeconds(int seconds) {
        Calendar calendar = startOfDay(TimeUnit.SECONDS.toMillis(seconds));
        return (int)TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
    }

    public static Calendar halfHourFloor(long epochMills) {
        Calendar calendar =  Calendar.getInstance();
        calendar.setTimeInMillis(epochMills);
        return truncateToHalfHour(calendar);
    }

    /**
     * Compare two seconds is on the same day or not.
     *
     * @param seconds1 The first unix epoch seconds.
     * @param seconds2 The second unix epoch seconds.
     * @return true if the first seconds and second seconds is on the same day.
     */
    public static boolean isSameDaySeconds(int seconds1, int seconds2) {
        return isSameDay(TimeUnit.SECONDS.toMillis(seconds1), TimeUnit.SECONDS.toMillis(seconds2));
    }

    public static boolean isSameDay(long epochMillis1, long epochMillis2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(epochMillis1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(epochMillis2);
        return isSameDayCalendars(calendar1, calendar2);
    }

    private static boolean isSameDayCalendars(Calendar calendar1, Calendar calendar2) {
        // Year is compared as well, because day-of-year alone would match the same date in
        // different years.
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    public static boolean isSameMinute(long epochMillis1, long epochMillis2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(epochMillis1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(epochMillis2);

        // Compares calendar fields, not a 60-second window: 10:00:59 and 10:01:00 differ.
        return calendar1.get(Calendar.MINUTE) == calendar2.get(Calendar.MINUTE)
                && calendar1.get(Calendar.HOUR_OF_DAY) == calendar2.get(Calendar.HOUR_OF_DAY)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)
                && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    public static boolean isToday(long epochMills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMills);
        // Compared against the clock at the moment of the call.
        return isSameDayCalendars(calendar, Calendar.getInstance());
    }

    public static Calendar truncateToDay(Calendar calendar) {
        // Mutates and returns the calendar passed in.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar truncateToHalfHour(Calendar calendar) {
        // For example, 14:47 becomes 14:30 and 14:12 becomes 14:00.
        int truncatedMinute = calendar.get(Calendar.MINUTE) < 30 ? 0 : 30;
        // atMinute builds a new Calendar from the millis in the default zone, so the input
        // calendar's own zone is not carried over.
        return atMinute(calendar.getTimeInMillis(), truncatedMinute);
    }

    public static Calendar atMinute(long epochMills, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochMills);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
