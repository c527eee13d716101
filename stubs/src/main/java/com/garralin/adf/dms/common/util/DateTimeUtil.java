// Stand-in for the platform's DateTimeUtil.
package com.garralin.adf.dms.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtil {
    private DateTimeUtil() {
    }

    public static String dateString(String pattern) {
        return dateString(new Date(), pattern);
    }

    public static String dateString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** The time between two dates, as 1小时2分3秒, or in 毫秒 under a second. */
    public static String getTimeIntervalStr(Date start, Date end) {
        long millis = end.getTime() - start.getTime();
        if (millis < 1000) {
            return millis + "毫秒";
        }
        long seconds = millis / 1000;
        StringBuilder text = new StringBuilder();
        if (seconds >= 3600) {
            text.append(seconds / 3600).append("小时");
        }
        if (seconds >= 60) {
            text.append(seconds % 3600 / 60).append("分");
        }
        return text.append(seconds % 60).append("秒").toString();
    }
}
