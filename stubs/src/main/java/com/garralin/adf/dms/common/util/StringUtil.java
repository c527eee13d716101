// Stand-in for the platform's StringUtil.
package com.garralin.adf.dms.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyOrWhiteSpace(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Splits on the separator, leaves out blank parts and converts each part. */
    public static <T> List<T> split(String value, String separator, Function<String, T> converter) {
        List<T> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        for (String part : value.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                result.add(converter.apply(part.trim()));
            }
        }
        return result;
    }

    /** Removes the given characters from both ends. */
    public static String trim(String value, String chars) {
        if (value == null) {
            return null;
        }
        int start = 0;
        int end = value.length();
        while (start < end && chars.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(value.charAt(end - 1)) >= 0) {
            end--;
        }
        return value.substring(start, end);
    }
}
