// Stand-in for the platform's SystemUtil.
package com.garralin.adf.dms.common.util;

public final class SystemUtil {
    private SystemUtil() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
