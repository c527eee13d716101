// Stand-in for the platform's DownloadUtil: writes files to the HTTP response of the current request.
package com.garralin.adf.dms.common.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class DownloadUtil {
    private DownloadUtil() {
    }

    /** Rows as an .xls sheet; the first row is the header. */
    public static void downloadExcelFile(String fileName, List<List<Object>> rows) {
        try (OutputStream out = attachment(fileName)) {
            EasyExcel.write(out).excelType(ExcelTypeEnum.XLS).sheet("sheet1").doWrite(rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void downloadFile(String path) {
        try (OutputStream out = attachment(new File(path).getName())) {
            Files.copy(new File(path).toPath(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The files and folders in one zip, named by their paths below baseDir (else below their own folder). */
    public static void downloadZipFile(List<File> files, String baseDir, String zipFileName) {
        Path base = new File(baseDir).toPath();
        try (ZipOutputStream zip = new ZipOutputStream(attachment(zipFileName), StandardCharsets.UTF_8)) {
            for (File file : files) {
                try (Stream<Path> paths = Files.walk(file.toPath())) {
                    for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                        Path from = path.startsWith(base) ? base : file.toPath().getParent();
                        String name = from.relativize(path).toString().replace(File.separatorChar, '/');
                        zip.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
                        if (!Files.isDirectory(path)) {
                            Files.copy(path, zip);
                        }
                        zip.closeEntry();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static OutputStream attachment(String fileName) throws IOException {
        HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
        String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
        return response.getOutputStream();
    }
}
