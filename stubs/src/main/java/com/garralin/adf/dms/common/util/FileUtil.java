// Stand-in for the platform's FileUtil: local file helpers.
package com.garralin.adf.dms.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class FileUtil {
    private FileUtil() {
    }

    public static boolean isDirExsit(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean isFileExsit(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension with its dot (".txt"); "" when there is none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    public static String getDirectoryName(String path) {
        return new File(path).getParent();
    }

    /** Copies the stream to the file, creating its folder, and closes the stream. */
    public static void copyFile(InputStream input, String targetPath) {
        try (InputStream in = input) {
            File target = new File(targetPath);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            Files.copy(in, Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
