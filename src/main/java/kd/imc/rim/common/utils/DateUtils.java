package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateUtils {
    public static String format(Date date, String pattern) {
        // SimpleDateFormat is not thread-safe, so each call builds its own instead of sharing one.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // The text that failed to parse becomes the exception message, and the ParseException
            // is kept as the cause.
            throw new IllegalArgumentException(text, e);
        }
    }

    /** That day at 00:00:00.000. */
    public static Date getDayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** That day at 23:59:59.999. */
    public static Date getDayEnd(Date date) {
        // This is the next midnight minus one millisecond, e.g. 2024-01-01 23:59:59.999.
        return new Date(addDay(getDayStart(date), 1).getTime() - 1);
    }

    /** The first day of that date's month, 00:00:00. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayStart(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** True when the time of day is 00:00:00. */
    public static boolean isTimeZero(Date date) {
        // Only whole seconds are compared, so 00:00:00.500 still counts as zero.
        return getDayStart(date).getTime() / 1000 == date.getTime() / 1000;
    }

    /**
     * Adds to list one {start, end} per month from begin's month to this month: start is the month's first day
     * (begin itself for the first month), end the month's last moment (now for this month).
     */
    public static void getMonthGroup(Date begin, List<Map<String, Date>> list) {
        Date now = new Date();
        Date start = begin;
        // When begin is after now, nothing is added. Example: with begin 2024-01-15 and now
        // 2024-03-10, the groups are {01-15, 01-31 23:59:59.999}, {02-01, 02-29 23:59:59.999} and
        // {03-01, now}.
        while (!start.after(now)) {
            Date nextMonth = addMonth(getFirstDateOfMonth(start), 1);
            // The current month ends at now, not at its last moment.
            Date end = nextMonth.after(now) ? now : new Date(nextMonth.getTime() - 1);
            Map<String, Date> group = new HashMap<>(2);
            group.put("start", start);
            group.put("end", end);
            list.add(group);
            start = nextMonth;
        }
    }
}
