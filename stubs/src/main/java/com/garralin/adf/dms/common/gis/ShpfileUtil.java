// Stand-in for the platform's ShpfileUtil: Shapefile field names (at most 10 bytes in UTF-8, the DBF's encoding here).
package com.garralin.adf.dms.common.gis;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ShpfileUtil {
    private static final int MAX_BYTES = 10;

    private ShpfileUtil() {
    }

    /** Each name to a unique name of at most 10 bytes: short names stay, long ones are cut on whole characters (and numbered). */
    public static Map<String, String> fieldNameTruncate(List<String> fieldNames) {
        Map<String, String> result = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        for (String name : fieldNames) {
            if (cut(name, MAX_BYTES).equals(name) && used.add(name.toLowerCase())) {
                result.put(name, name);
            }
        }
        for (String name : fieldNames) {
            if (result.containsKey(name)) {
                continue;
            }
            String newName = cut(name, MAX_BYTES);
            for (int i = 1; !used.add(newName.toLowerCase()); i++) {
                String suffix = "_" + i;
                newName = cut(name, MAX_BYTES - suffix.length()) + suffix;
            }
            result.put(name, newName);
        }
        return result;
    }

    /** The longest start of the name of at most maxBytes bytes in UTF-8. */
    private static String cut(String name, int maxBytes) {
        int end = 0;
        for (int bytes = 0; end < name.length(); end += Character.charCount(name.codePointAt(end))) {
            bytes += new String(Character.toChars(name.codePointAt(end))).getBytes(StandardCharsets.UTF_8).length;
            if (bytes > maxBytes) {
                break;
            }
        }
        return name.substring(0, end);
    }
}
