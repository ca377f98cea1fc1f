/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.lang.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateUtils extends org.apache.commons.lang3.time.DateUtils {
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 毫秒时间戳转为本地时间
     */
    public static LocalDateTime from(long epochMilli) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZoneId.systemDefault());
    }

    public static String formatDatetime(LocalDateTime datetime) {
        return datetime == null ? null : DATETIME_FORMATTER.format(datetime);
    }

    public static LocalDateTime max(LocalDateTime a, LocalDateTime b) {
        return a.isBefore(b) ? b : a;
    }
}
