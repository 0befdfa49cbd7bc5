/*
 * Computes cleanup cut-off instants by first truncating a date to midnight in the system time
 * zone, then moving back seven days or to the first day of its month or year. Each public method
 * gets a fresh Calendar from startOfDay, so the methods share no state and every result has zero
 * hours, minutes, seconds and milliseconds.
 */
package kd.data.idi.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.service.KDDateUtils;

/**
 * 日期工具：清理任务的截止时间（系统时区）
 */
public class IDIDateUtils {

    /**
     * 一周前当天的零点
     */
    public static Date getOneWeek(Date date) {
        Calendar calendar = startOfDay(date);
        // Day 15 at 13:20 becomes day 8 at 00:00; Calendar.add carries across month and year ends,
        // so day 3 lands in the previous month.
        calendar.add(Calendar.DATE, -7);
        return calendar.getTime();
    }

    /**
     * 当月第一天的零点
     */
    public static Date getTheMonthStartTime(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 当年第一天的零点
     */
    public static Date getTheYearStartTime(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
