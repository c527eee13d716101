// Stand-in for the platform's IEnum: an enum with a stored value and a description.
package com.garralin.adf.gis.basic;

import java.util.Arrays;
import java.util.Optional;

public interface IEnum {
    int getValue();

    String getDesc();

    static <T extends IEnum> Optional<T> getByValue(Class<T> type, Integer value) {
        if (value == null || type.getEnumConstants() == null) {
            return Optional.empty();
        }
        return Arrays.stream(type.getEnumConstants()).filter(e -> e.getValue() == value).findFirst();
    }
}
