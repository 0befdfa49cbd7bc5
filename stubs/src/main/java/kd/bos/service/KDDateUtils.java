package kd.bos.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stand-in of the platform's date helpers; the system time zone is the JVM's.
 */
public class KDDateUtils {

    public static Date now() {
        return new Date();
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    public static Date parseDateTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
