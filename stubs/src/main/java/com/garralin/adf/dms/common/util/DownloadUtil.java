// Stand-in for the platform's DownloadUtil (to be written).
package com.garralin.adf.dms.common.util;

import java.io.File;
import java.util.List;

public final class DownloadUtil {
    private DownloadUtil() {
    }

    public static void downloadExcelFile(String fileName, List<List<Object>> rows) {
        throw new UnsupportedOperationException();
    }

    public static void downloadFile(String path) {
        throw new UnsupportedOperationException();
    }

    public static void downloadZipFile(List<File> files, String baseDir, String zipFileName) {
        throw new UnsupportedOperationException();
    }
}
