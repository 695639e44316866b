/*
 * Static date helpers built on Calendar and SimpleDateFormat in the default locale and time zone.
 * Times are formatted as "yyyy-MM-dd HH:mm", and the month and day helpers return plain numbers,
 * which the time picker uses to limit its wheels.
 */
package com.yb.loc.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /** 获取指定年月的某月里的天数 */
    public static int getMaxDayOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        // Resetting to day 1 stops a current day such as the 31st from rolling a shorter target
        // month over into the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getActualMaximum(Calendar.DATE);
    }

    /** 获取当前时间减去3个小时的时间 */
    public static String getThreeHoursAgoString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Subtracts three from the HOUR field and lets Calendar normalise the result before
        // formatting.
        calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - 3);
        return formatDate(calendar.getTime(), "yyyy-MM-dd HH:mm");
    }

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    public static Date parseDate(String input, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date date;
        try {
            date = format.parse(input);
        } catch (Exception e) {
            // Unparseable input gives the current time instead of an exception.
            date = new Date();
        }
        return date;
    }

    /** null、空白串或 "null" 均视为空 */
    public static boolean isEmpty(String str) {
        // Any letter case of "null", with surrounding whitespace, also counts as empty.
        return (str == null || (str.trim().length() == 0) || "null".equals(str.trim().toLowerCase()));
    }

    public static String getCurrentTime() {
        return formatDate(new Date(), "yyyy-MM-dd HH:mm");
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static int getCurrentMonth() {
        String sMonth = formatDate(new Date(), "MM");
        // Strips the zero padding, so "03" becomes 3.
        if (sMonth.startsWith("0")) sMonth = sMonth.substring(1);

        return Integer.parseInt(sMonth);
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static int getCurrentDay() {
        String sDay = formatDate(new Date(), "dd");
        if (sDay.startsWith("0")) sDay = sDay.substring(1);

        return Integer.parseInt(sDay);
    }
}
