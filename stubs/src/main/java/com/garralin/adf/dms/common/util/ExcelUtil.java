// Stand-in for the platform's ExcelUtil (to be written).
package com.garralin.adf.dms.common.util;

public final class ExcelUtil {
    private ExcelUtil() {
    }

    public static void registerConverter() {
        throw new UnsupportedOperationException();
    }
}
