// Stand-in for the platform's GdbUtil (to be written).
package com.garralin.adf.dms.common.gis;

import java.util.List;
import java.util.Map;

public final class GdbUtil {
    private GdbUtil() {
    }

    public static Map<String, String> sensitiveFieldNameReName(List<String> fieldNames) {
        throw new UnsupportedOperationException();
    }
}
