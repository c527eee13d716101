package com.garralin.webstore.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.dao.ExportTaskDao;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.service.ExportTaskService;
import com.garralin.webstore.export.service.impl.ExportTaskServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;

/**
 * Test base: the service as Spring wires it, reached behind the licence check (the proxy's target),
 * with no HTTP request unless a test makes one, a catalog file of the test's own, and helpers that make and read data with GDAL's programs.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = {"adf.catalog=target/test-catalog.json", "upload.path=target/upload", "user-right.admin-role-id=r1,r9,"})
public abstract class ExportTestSupport {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    @Resource
    protected ExportTaskService exportTaskService;
    @Resource
    protected ExportTaskDao taskDao;

    protected ExportTaskServiceImpl service;
    /** A fresh folder of the test's own. */
    protected Path dir;

    @BeforeEach
    void setUpSupport() throws IOException {
        service = AopTestUtils.getTargetObject(exportTaskService);
        dir = Files.createTempDirectory(Paths.get("target"), getClass().getSimpleName()).toAbsolutePath();
        writeCatalog(new JSONObject());
    }

    protected static String unique(String name) {
        return name + "-" + System.currentTimeMillis() + "-" + COUNTER.incrementAndGet();
    }

    protected void writeCatalog(JSONObject catalog) throws IOException {
        Files.write(Paths.get("target/test-catalog.json"), catalog.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** Adds the task, executes it and waits until it is no longer running. */
    protected ExportTask addAndRun(ExportParamsDTO params) {
        ExportTask task = service.addTask(params);
        service.execute(task.getId());
        return waitForTask(task.getId());
    }

    protected ExportTask waitForTask(Integer taskId) {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            ExportTask task = taskDao.selectByPrimaryKey(taskId);
            if (task.getStatus() == ExportTaskStatusEnum.FINISHED.value || task.getStatus() == ExportTaskStatusEnum.PAUSED.value) {
                return task;
            }
            sleep(100);
        }
        throw new AssertionError("任务未结束：" + taskId);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs a program and returns its standard output; fails when it exits with an error. */
    protected static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new AssertionError(String.join(" ", command) + "\n" + output);
            }
            return output;
        } catch (IOException e) {
            throw new AssertionError(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }

    /** Writes GeoJSON features (in the given srid) as a layer of a GeoPackage, appending to the file. */
    protected static void writeLayer(Path gpkg, String layer, int srid, String featuresJson) throws IOException {
        Path geojson = Files.createTempFile(Paths.get("target"), layer, ".geojson");
        Files.write(geojson, ("{\"type\":\"FeatureCollection\",\"features\":" + featuresJson + "}").getBytes(StandardCharsets.UTF_8));
        List<String> command = new ArrayList<>(Arrays.asList("ogr2ogr", "-f", "GPKG", "-a_srs", "EPSG:" + srid, "-nln", layer));
        if (gpkg.toFile().exists()) {
            command.add("-update");
        }
        command.addAll(Arrays.asList(gpkg.toString(), geojson.toString()));
        run(command.toArray(new String[0]));
    }

    /** The features of a layer of any format GDAL reads, as GeoJSON features. */
    protected static JSONArray readLayer(String source, String layer) {
        String json = run("ogr2ogr", "-f", "GeoJSON", "/vsistdout/", source, layer);
        return JSON.parseObject(json).getJSONArray("features");
    }

    /** The WKT of the box (x0 y0)-(x1 y1). */
    protected static String wkt(double x0, double y0, double x1, double y1) {
        return String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", x0, y0, x1, y0, x1, y1, x0, y1, x0, y0);
    }

    protected static File file(Path base, String... parts) {
        return Paths.get(base.toString(), parts).toFile();
    }
}
