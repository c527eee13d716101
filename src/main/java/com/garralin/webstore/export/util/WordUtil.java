package com.garralin.webstore.export.util;

import java.util.Map;

/**
 * Word文档生成（待实现）
 */
public final class WordUtil {
    private WordUtil() {
    }

    public static void createWord(Map<String, Object> dataMap, String templateName, String filePath, String fileName) {
        throw new UnsupportedOperationException();
    }
}
