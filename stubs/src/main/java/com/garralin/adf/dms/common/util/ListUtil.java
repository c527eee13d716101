// Stand-in for the platform's ListUtil.
package com.garralin.adf.dms.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ListUtil {
    private ListUtil() {
    }

    public static <T, R> List<R> convertAll(List<T> list, Function<T, R> converter) {
        return list == null ? null : list.stream().map(converter).collect(Collectors.toList());
    }

    public static <T, R> List<R> convertAll(T[] array, Function<T, R> converter) {
        return array == null ? null : convertAll(Arrays.asList(array), converter);
    }

    public static <T> List<T> findAll(List<T> list, Predicate<T> predicate) {
        return list.stream().filter(predicate).collect(Collectors.toList());
    }

    public static <T> T find(List<T> list, Predicate<T> predicate) {
        return list == null ? null : list.stream().filter(predicate).findFirst().orElse(null);
    }
}
