/*
 * Counts whole calendar days between today and a date string, both in the device's default time
 * zone.
 */
package com.nortator.procalendar.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeUtil {

    /**
     * 从今天到 "yyyy-MM-dd" 日期的天数：当天为 0，已过去为负数；无法解析时返回 -1
     */
    public static int daysFromToday(String date) {
        try {
            Calendar target = Calendar.getInstance();
            target.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date));
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // 加半天再取整，避开夏令时造成的一小时误差
            long diff = target.getTimeInMillis() - today.getTimeInMillis() + TimeUnit.HOURS.toMillis(12);
            // Math.floor on a double rounds negatives down: tomorrow gives 36 h / 24 h = 1.5 → 1,
            // yesterday gives -12 h → -1, and a 23-hour DST day still gives 35 h → 1.
            return (int) Math.floor(diff / (double) TimeUnit.DAYS.toMillis(1));
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
