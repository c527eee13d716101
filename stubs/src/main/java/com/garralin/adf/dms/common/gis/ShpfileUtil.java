// Stand-in for the platform's ShpfileUtil (to be written).
package com.garralin.adf.dms.common.gis;

import java.util.List;
import java.util.Map;

public final class ShpfileUtil {
    private ShpfileUtil() {
    }

    public static Map<String, String> fieldNameTruncate(List<String> fieldNames) {
        throw new UnsupportedOperationException();
    }
}
