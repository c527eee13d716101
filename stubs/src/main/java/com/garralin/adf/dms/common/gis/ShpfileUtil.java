// Stand-in for the platform's ShpfileUtil: Shapefile field names (at most 10 characters).
package com.garralin.adf.dms.common.gis;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ShpfileUtil {
    private static final int MAX_LENGTH = 10;

    private ShpfileUtil() {
    }

    /** Each name to a unique name of at most 10 characters: short names stay, long ones are cut (and numbered). */
    public static Map<String, String> fieldNameTruncate(List<String> fieldNames) {
        Map<String, String> result = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        for (String name : fieldNames) {
            if (name.length() <= MAX_LENGTH && used.add(name.toLowerCase())) {
                result.put(name, name);
            }
        }
        for (String name : fieldNames) {
            if (result.containsKey(name)) {
                continue;
            }
            String newName = name.substring(0, Math.min(MAX_LENGTH, name.length()));
            for (int i = 1; !used.add(newName.toLowerCase()); i++) {
                String suffix = "_" + i;
                newName = name.substring(0, Math.min(MAX_LENGTH - suffix.length(), name.length())) + suffix;
            }
            result.put(name, newName);
        }
        return result;
    }
}
