/*
 * Tests the three downloads: logs as an Excel sheet, logs as a Word document and output as a zip.
 * Each is written into the mock response bound to the current request. It also checks which tasks
 * each user sees in the list. Tasks are custom tasks whose items run FileHandler, so each item
 * writes one file and one log line. request() binds fresh user headers before a service call, and
 * noRequest() clears them after each test.
 */
package com.garralin.webstore.export;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.dto.ExportCustomTaskUnitDTO;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.manager.BaseExportDataHandler;
import com.garralin.webstore.export.params.ExportTaskCustomParams;
import com.garralin.webstore.export.params.ExportTaskLayerParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.w3c.dom.Document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The three downloads, each into the response of its request, and who sees which tasks.
 */
class DownloadsAndUsersTest extends ExportTestSupport {
    private MockHttpServletResponse response;

    /** A handler of the test's own: writes its data name into the file at its target path. */
    public static class FileHandler extends BaseExportDataHandler {
        /**
         * Reads the item's UTF-8 JSON as base parameters, which is enough to get targetPath.
         * Parent directories are created so nested names like sub/b.txt work. An I/O error is
         * rethrown unchecked.
         */
        @Override
        protected boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
            ExportTaskLayerParams params = JSON.parseObject(new String(taskData.getParams(), StandardCharsets.UTF_8), ExportTaskLayerParams.class);
            try {
                Files.createDirectories(Paths.get(params.getTargetPath()).getParent());
                Files.write(Paths.get(params.getTargetPath()), taskData.getDataName().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // This log line later appears in both log downloads.
            writeLog(taskData, "写入<" + taskData.getDataName() + ">");
            return true;
        }
    }

    /**
     * Binds a new mock request and response to the current thread. userId is also sent as
     * userName. With a null userId no user headers are sent, which the service rejects. A null
     * roleId only leaves out the role header.
     */
    private void request(String userId, String roleId) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (userId != null) {
            request.addHeader("userId", userId);
            request.addHeader("userName", userId);
        }
        if (roleId != null) {
            request.addHeader("roleId", roleId);
        }
        // A fresh response per call, so each download is read from its own buffer.
        response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
    }

    /**
     * Clears the bound request, so no user context leaks into the next test.
     */
    @AfterEach
    void noRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Builds a custom task with one unit named 单元1 and one FileHandler item per file name, each
     * targeting that file under the test directory.
     */
    private ExportTask addTask(String name, String... files) {
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(name);
        params.setDataType(ExportDataTypeEnum.Custom);
        ExportCustomTaskUnitDTO unit = new ExportCustomTaskUnitDTO();
        unit.setName("单元1");
        List<ExportTaskLayerParams> layers = new ArrayList<>();
        for (String file : files) {
            ExportTaskCustomParams layer = new ExportTaskCustomParams();
            layer.setClassName(FileHandler.class.getName());
            layer.setTargetName(file);
            layer.setTargetPath(dir.resolve(file).toString());
            layers.add(layer);
        }
        unit.setTaskLayerParamsList(layers);
        return service.addTaskCustom(params, Collections.singletonList(unit));
    }

    /**
     * Takes the value after UTF-8'' (7 characters) in Content-Disposition and URL-decodes it. For
     * example, UTF-8''a%3Ab.xls yields a:b.xls.
     */
    private String fileName() throws Exception {
        String header = response.getHeader("Content-Disposition");
        assertTrue(header.startsWith("attachment"));
        return URLDecoder.decode(header.substring(header.indexOf("UTF-8''") + 7), "UTF-8");
    }

    @Test
    void downloadsLogsAsXlsAndWordAndOutputAsZip() throws Exception {
        ExportTask task = addTask(unique("日志:下载"), "a.txt", "sub/b.txt");
        // Waits for the task to finish, so the downloads see every log line and output file.
        service.execute(task.getId());
        waitForTask(task.getId());

        request("admin", null);
        service.downloadLogs(task.getId());
        // The xls name keeps the colon of the task name, while the doc and zip names below have it
        // removed.
        assertEquals(task.getName() + ".xls", fileName());
        // headRowNumber(0) reads the header as data, so rows holds the header plus one row per log
        // line: 3 rows for 2 items.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).sheet().headRowNumber(0).doReadSync();
        // TreeMap orders cells by column index before the header texts are compared.
        assertEquals(Arrays.asList("数据单元名称", "数据名称", "时间", "日志信息"), new ArrayList<>(new TreeMap<>(rows.get(0)).values()));
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("单元1", "a.txt"), Arrays.asList(rows.get(1).get(0), rows.get(1).get(1)));
        assertEquals("写入<sub/b.txt>", rows.get(2).get(3));

        request("admin", null);
        service.downloadWordLogs(task.getId());
        String docName = fileName();
        assertEquals(task.getName().replace(":", "") + ".doc", docName);
        // The .doc content parses as XML. Its 3 w:tr table rows match the 3 spreadsheet rows.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.getContentAsByteArray()));
        assertEquals(3, doc.getElementsByTagName("w:tr").getLength());
        assertTrue(doc.getDocumentElement().getTextContent().contains("写入<sub/b.txt>"));
        assertFalse(new File("target/upload", docName).exists(), "生成的文件发送后删除");

        request("admin", null);
        service.downloadExportData(task.getId());
        assertEquals(task.getName().replace(":", "") + ".zip", fileName());
        List<String> entries = new ArrayList<>();
        // Reads entries in order. Each file is stored under its bare name, so sub/b.txt appears as
        // b.txt, with the data name FileHandler wrote as its content.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName() + "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Arrays.asList("a.txt=a.txt", "b.txt=sub/b.txt"), entries);

        // With one output file gone, the zip download fails rather than skipping that file.
        Files.delete(dir.resolve("a.txt"));
        request("admin", null);
        assertEquals("提取文件已不存在", assertThrows(RuntimeException.class, () -> service.downloadExportData(task.getId())).getMessage());
    }

    @Test
    void refusesLogDownloadsOfATaskWithoutLogs() {
        // The task is added but never executed, so it has no logs and both log downloads refuse.
        ExportTask task = addTask(unique("无日志"), "c.txt");
        request("admin", null);
        assertEquals("未查询到提取日志", assertThrows(RuntimeException.class, () -> service.downloadLogs(task.getId())).getMessage());
        assertEquals("未查询到提取日志", assertThrows(RuntimeException.class, () -> service.downloadWordLogs(task.getId())).getMessage());
    }

    @Test
    void usersSeeTheirOwnTasksAndAdminsAll() {
        String key = unique("user");
        // Created while no request is bound. The last lines show that the service then neither
        // refuses nor filters by user.
        ExportTask byAdmin = addTask(key + "-admin", "x.txt");
        request("u1", "r2");
        ExportTask byU1 = addTask(key + "-u1", "y.txt");
        // The creator is taken from the userId header of the bound request.
        assertEquals("u1", taskDao.selectByPrimaryKey(byU1.getId()).getCreateUser());
        // keyword limits the list to this test's tasks. u1 with role r2 sees only its own task.
        assertEquals(Collections.singletonList(byU1.getId()), ids(service.list(0, 10, null, "-1", true, key, null, null).getList()));

        request("u2", "r3,r9");
        // u2 with roles r3 and r9 sees both tasks, in the order byU1, byAdmin.
        assertEquals(Arrays.asList(byU1.getId(), byAdmin.getId()), ids(service.list(0, 10, null, "-1", true, key, null, null).getList()));
        request("admin", null);
        assertEquals(2, service.list(0, 10, null, "-1", true, key, null, null).getList().size());

        // A bound request without user headers is refused for both adding and listing.
        request(null, null);
        assertEquals("获取用户信息失败", assertThrows(RuntimeException.class, () -> addTask(key + "-none", "z.txt")).getMessage());
        assertEquals("获取用户信息失败", assertThrows(RuntimeException.class, () -> service.list(0, 10, null, "-1", true, key, null, null)).getMessage());
        // Once no request is bound at all, listing returns both tasks again.
        noRequest();
        assertEquals(2, service.list(0, 10, null, "-1", true, key, null, null).getList().size());
    }

    private static List<Integer> ids(List<ExportTask> tasks) {
        List<Integer> ids = new ArrayList<>();
        tasks.forEach(t -> ids.add(t.getId()));
        return ids;
    }
}
