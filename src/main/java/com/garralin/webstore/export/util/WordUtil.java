/*
 * Renders a FreeMarker template found at the classpath root with a data map and writes the text as
 * UTF-8 to filePath/fileName. It is used to produce Word documents from templates.
 */
package com.garralin.webstore.export.util;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 根据FreeMarker模板（classpath根目录下）生成Word文档
 */
public final class WordUtil {
    private WordUtil() {
    }

    public static void createWord(Map<String, Object> dataMap, String templateName, String filePath, String fileName) {
        // Each call builds its own Configuration, so nothing is shared or cached between calls.
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_31);
        configuration.setDefaultEncoding("UTF-8");
        configuration.setClassForTemplateLoading(WordUtil.class, "/");
        File outFile = new File(filePath, fileName);
        // Creates any missing parent directories first. The result of mkdirs is ignored, so an
        // existing directory is fine.
        outFile.getParentFile().mkdirs();
        // The output file is opened before the template is loaded, so a missing template still
        // leaves an empty file behind.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(outFile), StandardCharsets.UTF_8)) {
            Template template = configuration.getTemplate(templateName);
            template.process(dataMap, writer);
        } catch (Exception e) {
            throw new RuntimeException("生成Word文档失败：" + e.getMessage(), e);
        }
    }
}
