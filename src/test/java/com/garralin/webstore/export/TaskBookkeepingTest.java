/*
 * Tests how the export service records tasks, units, data and logs in PostgreSQL, through the
 * service and DAOs injected into the test and the helpers inherited from ExportTestSupport. Custom
 * tasks come from addCustom, whose layers all name CountingHandler. Running them therefore goes
 * through that handler, which counts each start per data name in a static map that every test and
 * every worker thread shares. run starts a task and then waits on it with waitForTask. The stop
 * test relies on the static delay going back to 0 in its finally block, so later tasks in the same
 * JVM do not sleep.
 */
package com.garralin.webstore.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.constant.ExportTypeEnum;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;
import com.garralin.webstore.export.dto.ExportCustomTaskUnitDTO;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.dto.ExportTaskDTO;
import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.manager.BaseExportDataHandler;
import com.garralin.webstore.export.params.ExportTaskCustomParams;
import com.garralin.webstore.export.params.ExportTaskLayerParams;
import com.github.pagehelper.PageInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.io.WKTReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bookkeeping of tasks, units, data and logs in PostgreSQL.
 */
class TaskBookkeepingTest extends ExportTestSupport {
    /**
     * Injected by the Spring test context so tests can read unit and data rows directly, beside
     * what the service returns.
     */
    @Resource
    private ExportTaskUnitDao taskUnitDao;
    @Resource
    private ExportTaskDataDao taskDataDao;

    /** A handler of the test's own: logs each data, fails those named "bad", waits when asked. */
    public static class CountingHandler extends BaseExportDataHandler {
        /**
         * Counts how many times each data name has started, incremented before any failure branch.
         * It is static so the test can read counts from handler instances the service creates, and
         * concurrent because the test thread polls it while exports run.
         */
        static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<>();
        /**
         * Milliseconds each export sleeps before recording its state. It is volatile so a value
         * set on the test thread is seen by the threads that run exports.
         */
        static volatile long delay;

        /**
         * Counts and logs first, so every data gets exactly one count and one log line whatever
         * its outcome. A name starting with "boom" then throws before any state is written, which
         * leaves the failure to the service. Any other name sleeps, then marks its data FINISHED
         * with one item of progress; "bad1" ends with result 0 and progFail 1, "a" with result 1
         * and progSuccess 1.
         */
        @Override
        protected boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
            RUNS.computeIfAbsent(taskData.getDataName(), k -> new AtomicInteger()).incrementAndGet();
            // One log per data; the detail test counts three for data a, b and bad1.
            writeLog(taskData, "处理" + taskData.getDataName());
            if (taskData.getDataName().startsWith("boom")) {
                throw new IllegalStateException("写入失败");
            }
            // The sleep comes after the count, so a stop issued while a data sleeps finds it
            // already counted as started.
            sleep(delay);
            boolean ok = !taskData.getDataName().startsWith("bad");
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            taskData.setResult(ok ? 1 : 0);
            taskData.setProgTotal(1);
            taskData.setProgSuccess(ok ? 1 : 0);
            taskData.setProgFail(ok ? 0 : 1);
            // The data row is persisted here so that the detail, result and list queries see the
            // counts.
            taskDataDao.updateState(taskData);
            return ok;
        }
    }

    /**
     * Each unitData string becomes one unit named after it, and its comma-separated parts become
     * one layer (data) each. For example, "a,b" gives unit "a,b" with data a and b. Every task
     * gets type "t1", which the list test filters on.
     */
    private ExportTask addCustom(String name, String... unitData) {
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(name);
        params.setDataType(ExportDataTypeEnum.Custom);
        params.setTaskType("t1");
        List<ExportCustomTaskUnitDTO> units = new ArrayList<>();
        for (String unit : unitData) {
            ExportCustomTaskUnitDTO unitDTO = new ExportCustomTaskUnitDTO();
            unitDTO.setName(unit);
            List<ExportTaskLayerParams> layers = new ArrayList<>();
            for (String data : unit.split(",")) {
                ExportTaskCustomParams layer = new ExportTaskCustomParams();
                layer.setClassName(CountingHandler.class.getName());
                layer.setTargetName(data);
                layers.add(layer);
            }
            unitDTO.setTaskLayerParamsList(layers);
            units.add(unitDTO);
        }
        return service.addTaskCustom(params, units);
    }

    /**
     * Parameters for a Model task exporting layer city of dataset ds:6:city as geometry into dir.
     * The tests only add these tasks and never run them.
     */
    private ExportParamsDTO modelParams(String name) {
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(name);
        params.setDataType(ExportDataTypeEnum.Model);
        params.setExportType(ExportTypeEnum.GEOMETRY);
        params.setTargetPath(dir.toString());
        params.setLayerListStr("[{\"datasetId\":\"ds:6:city\",\"targetName\":\"city\"}]");
        return params;
    }

    /**
     * Starts the task, then returns the row that waitForTask yields, so assertions see the final
     * status and result.
     */
    private ExportTask run(ExportTask task) {
        service.execute(task.getId());
        return waitForTask(task.getId());
    }

    @Test
    void addTaskUnitesRangesStoresParamsWithoutThemAndRefusesSameName() throws Exception {
        ExportParamsDTO params = modelParams(unique("add"));
        // Two 2×2 squares that overlap in a 1×1 square, so their union covers 4 + 4 − 1 = 7. The
        // assertion on the data's params checks that area.
        params.setGeometryList(Arrays.asList("POLYGON((0 0,2 0,2 2,0 2,0 0))", "POLYGON((1 1,3 1,3 3,1 3,1 1))"));
        ExportTask task = service.addTask(params);

        ExportTask stored = taskDao.selectByPrimaryKey(task.getId());
        assertEquals("admin", stored.getCreateUser());
        assertEquals("0", stored.getTaskType());
        assertEquals(1, stored.getStatus());
        // The ranges are kept out of the task's own params; the unioned geometry goes into the
        // data's params as UTF-8 JSON bytes.
        assertNull(stored.getParams().get("geometry"));
        assertNull(stored.getParams().get("geometryList"));
        ExportTaskData data = taskDataDao.queryById(task.getId()).get(0);
        JSONObject dataParams = JSON.parseObject(new String(data.getParams(), StandardCharsets.UTF_8));
        assertEquals(7.0, new WKTReader().read(dataParams.getString("geometry")).getArea(), 1e-9);

        // A second task with the same name is refused, with the message checked below.
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.addTask(modelParams(params.getTaskName())));
        assertEquals("任务名称已存在", e.getMessage());
    }

    @Test
    void listFiltersByStatusKeywordTypesAndPages() throws Exception {
        // Gives the terrain layer's target name 全球地形 an entry in the catalog dictionary DIC_3Dmap.
        JSONObject catalog = JSON.parseObject("{\"dictionaries\":{\"DIC_3Dmap\":{\"code\":\"DIC_3Dmap\",\"children\":"
                + "[{\"code\":\"terrain\",\"name\":\"全球地形\",\"remark\":\"http://localhost/terrain/world/layer.json\"}]}}}");
        writeCatalog(catalog);
        String key = unique("list");
        // Four tasks sharing the keyword: ok and failed are custom tasks that have run (results 1
        // and 0), while model and terrain are only added.
        ExportTask ok = run(addCustom(key + "-ok", "a"));
        ExportTask failed = run(addCustom(key + "-failed", "bad"));
        ExportTask model = service.addTask(modelParams(key + "-model"));
        ExportParamsDTO terrainParams = modelParams(key + "-terrain");
        terrainParams.setDataType(ExportDataTypeEnum.Terrain);
        terrainParams.setLayerListStr("[{\"targetName\":\"全球地形\",\"tileLevels\":[3,1]}]");
        ExportTask terrain = service.addTask(terrainParams);

        // With status "-1" every task matches. Newest comes first by default, so page 0 of size 3
        // holds terrain, model and failed, and page 1 holds ok alone, even with status "".
        PageInfo<ExportTask> page = service.list(0, 3, null, "-1", true, key, null, null);
        assertEquals(4, page.getTotal());
        assertEquals(Arrays.asList(terrain.getId(), model.getId(), failed.getId()), ids(page));
        assertEquals(Arrays.asList(ok.getId()), ids(service.list(1, 3, null, "", true, key, null, null)));
        assertEquals(ok.getId(), service.list(0, 1, "asc", null, true, key, null, null).getList().get(0).getId());
        // With status "8", the boolean argument splits finished tasks by result: true gives ok
        // (progress 100) and false gives failed.
        assertEquals(Arrays.asList(ok.getId()), ids(service.list(0, 10, null, "8", true, key, null, null)));
        assertEquals(100, service.list(0, 10, null, "8", true, key, null, null).getList().get(0).getProgress());
        assertEquals(Arrays.asList(failed.getId()), ids(service.list(0, 10, null, "8", false, key, null, null)));
        assertEquals(Arrays.asList(terrain.getId(), model.getId()), ids(service.list(0, 10, null, "1,2", true, key, null, null)));
        // The value 7 in the seventh argument selects the model task and the terrain task.
        assertEquals(Arrays.asList(terrain.getId(), model.getId()), ids(service.list(0, 10, null, "-1", true, key, 7, null)));
        // the terrain tasks listed with the model ones are paged with them
        page = service.list(0, 1, null, "-1", true, key, 7, null);
        // The total of 2 counts both tasks while the page of size 1 holds one, so the terrain task
        // is paged together with the model one, not added after it.
        assertEquals(Arrays.asList(2L, 1), Arrays.asList(page.getTotal(), page.getList().size()));
        // The type filter "t1,t2" keeps only the two custom tasks, since model tasks are stored
        // with type "0".
        assertEquals(Arrays.asList(failed.getId(), ok.getId()), ids(service.list(0, 10, null, "-1", true, key, null, "t1,t2")));
    }

    /**
     * Task ids of a page in the order the service returned them.
     */
    private static List<Integer> ids(PageInfo<ExportTask> page) {
        return page.getList().stream().map(ExportTask::getId).collect(Collectors.toList());
    }

    @Test
    void detailUnitsResultsDataLogsAndUpdate() {
        // Unit "a,b" succeeds, while unit "bad1" fails because its one data returns false, so the
        // task finishes (8) with result 0.
        ExportTask task = run(addCustom(unique("detail"), "a,b", "bad1"));
        assertEquals(8, task.getStatus());
        assertEquals(0, task.getResult());

        ExportTaskDTO detail = service.getDetail(task.getId());
        // The summaries count units (2: 1 succeeded, 1 failed) and data (3: 2 succeeded, 1 failed)
        // separately.
        assertEquals("累计读取2个数据单元，提取成功1个，提取失败1个。", detail.getUnitImportResult());
        assertEquals("累计读取3个图层数据，其中提取成功2个，提取失败1个。", detail.getDataImportResult());
        assertEquals(2, service.getDetail(task.getId(), true, 0, 10, null, null).getUnits().getList().size());

        List<ExportTaskUnit> units = service.listDataUnit(0, 10, task.getId(), null, null).getList();
        assertEquals(Arrays.asList("a,b", "bad1"), units.stream().map(ExportTaskUnit::getUnitName).collect(Collectors.toList()));
        assertEquals(100, units.get(0).getProgress());
        // Units keep their creation order, and each unit's uuid is "unit-" followed by its id.
        assertEquals("unit-" + units.get(0).getId(), units.get(0).getUuid());
        assertEquals(Arrays.asList("a", "b"), units.get(0).getChildren().stream().map(ExportTaskData::getDataName).collect(Collectors.toList()));
        // The status filter "4" yields bad1, and "3" with keyword "a" yields "a,b".
        assertEquals("bad1", service.listDataUnit(0, 10, task.getId(), "4", null).getList().get(0).getUnitName());
        assertEquals("a,b", service.listDataUnit(0, 10, task.getId(), "3", "a").getList().get(0).getUnitName());
        // units and results come a page at a time, with the total of all
        PageList<ExportTaskUnit> unitPage = service.listDataUnit(1, 1, task.getId(), null, null);
        // Page index 1 with size 1 is the second unit; the total still counts both.
        assertEquals("2:[bad1]", unitPage.getTotal() + ":" + unitPage.getList().stream().map(ExportTaskUnit::getUnitName).collect(Collectors.toList()));
        PageInfo<ExportTaskDataResultDTO> resultPage = service.getTaskDataResults(task.getId(), 1, 1, null, null);
        assertEquals("2:[bad1]", resultPage.getTotal() + ":" + resultPage.getList().stream().map(ExportTaskDataResultDTO::getName).collect(Collectors.toList()));

        List<ExportTaskDataResultDTO> results = service.getTaskDataResults(task.getId(), 0, 10, null, null).getList();
        // Result rows are per unit: "a,b" succeeded with 2 data, and the failed one carries its
        // name as message plus its data's results.
        assertEquals("成功", results.get(0).getResult());
        assertEquals(2, results.get(0).getSuccessCount());
        assertEquals("失败", results.get(1).getResult());
        assertEquals("bad1", results.get(1).getMessage());
        assertEquals("失败", results.get(1).getDatas().get(0).getResult());

        assertEquals(2, service.listData(0, 10, units.get(0).getId()).getList().size());
        // Logs can be asked for by task, by unit or by data. A data-level log also carries its
        // data and unit names, and with no id at all the call throws.
        assertEquals(3, service.getLogs(task.getId(), null, null).size());
        assertEquals("处理bad1", service.getLogs(null, units.get(1).getId(), null).get(0).getContent());
        Integer dataB = units.get(0).getChildren().get(1).getId();
        assertEquals("b", service.getLogs(null, null, dataB).get(0).getDataName());
        assertEquals("a,b", service.getLogs(null, null, dataB).get(0).getUnitName());
        assertThrows(IllegalStateException.class, () -> service.getLogs(null, null, null));

        // An empty name leaves the name unchanged while the description is set; a new name is
        // stored on the next call.
        service.update(task.getId(), "", "描述");
        ExportTask updated = taskDao.selectByPrimaryKey(task.getId());
        assertEquals(task.getName(), updated.getName());
        assertEquals("描述", updated.getDesc());
        service.update(task.getId(), task.getName() + "-new", null);
        assertEquals(task.getName() + "-new", taskDao.selectByPrimaryKey(task.getId()).getName());
    }

    @Test
    void stopPausesAndExecuteRunsOnThenDeleteRemovesAll() {
        String key = unique("stop");
        // Four units of one data each, named key1 to key4, so counts can show how far the run got.
        ExportTask task = addCustom(key, key + "1", key + "2", key + "3", key + "4");
        // 400 ms per data leaves time to stop between data.
        CountingHandler.delay = 400;
        try {
            service.execute(task.getId());
            long end = System.currentTimeMillis() + 10_000;
            // Waits up to 10 s until the second data has started, then stops the task.
            while (!CountingHandler.RUNS.containsKey(key + "2") && System.currentTimeMillis() < end) {
                sleep(20);
            }
            service.stop(task.getId());
            ExportTask paused = waitForTask(task.getId());
            // After the stop, the task and all its units are PAUSED (status 4), deleting is
            // refused in that state, and key4 never started.
            assertEquals(4, paused.getStatus());
            assertTrue(taskUnitDao.queryByTaskId(task.getId()).stream().allMatch(u -> u.getStatus() == ExportTaskStatusEnum.PAUSED.value));
            RuntimeException e = assertThrows(RuntimeException.class, () -> service.delete(task.getId()));
            assertEquals("当前状态无法删除", e.getMessage());
            assertNull(CountingHandler.RUNS.get(key + "4"));

            // Executing again finishes the task with result 1. Each of the four names is counted
            // once, so data run before the pause are not started again.
            ExportTask finished = run(task);
            assertEquals(8, finished.getStatus());
            assertEquals(1, finished.getResult());
            for (int i = 1; i <= 4; i++) {
                assertEquals(1, CountingHandler.RUNS.get(key + i).get(), "每个数据只执行一次");
            }
        } finally {
            // Reset even if an assertion fails, so later CountingHandler tasks do not sleep.
            CountingHandler.delay = 0;
        }

        // Data ids are read before delete, since afterwards the data rows are gone and the log
        // check needs an id.
        List<Integer> dataIds = taskDataDao.queryDataIdsByTaskId(task.getId());
        service.delete(task.getId());
        assertNull(taskDao.selectByPrimaryKey(task.getId()));
        assertTrue(taskUnitDao.queryByTaskId(task.getId()).isEmpty());
        assertTrue(taskDataDao.queryById(task.getId()).isEmpty());
        // Deleting also removes the data's logs.
        assertTrue(service.getLogs(null, null, dataIds.get(0)).isEmpty());
    }

    @Test
    void vectorTaskStoppedWhileCopyingExecutesAgainWithEachFeatureOnce() throws Exception {
        // what was written before the stop holds no lock on the GeoPackage
        StringBuilder points = new StringBuilder("[");
        // 30000 points, so copying lasts long enough to stop in the middle. x cycles 0..299 and y
        // steps 0..89, and n numbers each point for the duplicate check.
        for (int i = 0; i < 30000; i++) {
            points.append(i == 0 ? "" : ",").append("{\"type\":\"Feature\",\"properties\":{\"n\":").append(i)
                    .append("},\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(i % 300).append(",").append(i / 300 % 90).append("]}}");
        }
        writeLayer(dir.resolve("src.gpkg"), "PT", 4490, points + "]");
        // A second one-point layer, so the task has a data after the one being copied.
        writeLayer(dir.resolve("src.gpkg"), "LN", 4490, "[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,1]}}]");
        String dsKey = unique("stopvec");
        // Registers src.gpkg in the catalog under dsKey, which replaces $ds in the dataset ids
        // below.
        writeCatalog(JSON.parseObject("{dataSources:{'" + dsKey + "':'" + dir.resolve("src.gpkg") + "'}}"));
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(unique("stopvec"));
        params.setDataType(ExportDataTypeEnum.Vector);
        params.setExportType(ExportTypeEnum.GEOMETRY);
        params.setTargetPath(dir.toString());
        params.setTargetFileName("out");
        params.setLayerListStr(("[{datasetId:'$ds:1:PT',targetName:'PT',format:'GeoPackage'},"
                + "{datasetId:'$ds:1:LN',targetName:'LN',format:'GeoPackage'}]").replace("$ds", dsKey));
        ExportTask task = service.addTask(params);
        service.execute(task.getId());
        long end = System.currentTimeMillis() + 60_000;
        // A progTotal of 30000 on the first data means its count is known and copying has begun;
        // the wait gives up after 60 s.
        while (!Integer.valueOf(30000).equals(taskDataDao.queryById(task.getId()).get(0).getProgTotal()) && System.currentTimeMillis() < end) {
            sleep(5);
        }
        service.stop(task.getId());
        assertEquals(4, waitForTask(task.getId()).getStatus());
        // The interrupted data ends with result 0.
        assertEquals(0, taskDataDao.queryById(task.getId()).get(0).getResult(), "中止于复制中");

        // ogrinfo must open the partly written GeoPackage while the task is paused.
        run("ogrinfo", "-so", dir.resolve("out.gpkg").toString(), "PT");

        assertEquals(1, run(task).getResult());
        JSONArray written = readLayer(dir.resolve("out.gpkg").toString(), "PT");
        assertEquals(30000, written.size());
        // After the rerun, PT holds 30000 features with 30000 distinct n, so nothing written
        // before the stop appears twice.
        assertEquals(30000, written.stream().map(f -> ((JSONObject) f).getJSONObject("properties").getIntValue("n")).distinct().count());
    }

    @Test
    void stopResetsATaskLeftProcessing() {
        ExportTask task = addCustom(unique("reset"), "a");
        // Marks the task and its unit PROCESSING in the database without running anything, as if a
        // run had been cut off.
        task.setStatus(ExportTaskStatusEnum.PROCESSING.value);
        taskDao.updateState(task);
        ExportTaskUnit unit = taskUnitDao.queryByTaskId(task.getId()).get(0);
        unit.setStatus(ExportTaskStatusEnum.PROCESSING.value);
        taskUnitDao.updateState(unit);

        // stop on such a task finishes it (8) with result 0 and sets its unit back to status 1.
        service.stop(task.getId());
        ExportTask reset = taskDao.selectByPrimaryKey(task.getId());
        assertEquals(8, reset.getStatus());
        assertEquals(0, reset.getResult());
        assertEquals(1, taskUnitDao.queryByTaskId(task.getId()).get(0).getStatus());

        // an exception out of a handler ends the task and its unit as failed
        ExportTask failed = run(addCustom(unique("boom"), "boom"));
        // A handler exception becomes the task's failMsg, and the task and its unit end 8 with
        // result 0, with the unit's end time set.
        assertEquals("8:0:写入失败", failed.getStatus() + ":" + failed.getResult() + ":" + failed.getFailMsg());
        ExportTaskUnit failedUnit = taskUnitDao.queryByTaskId(failed.getId()).get(0);
        assertEquals("8:0", failedUnit.getStatus() + ":" + failedUnit.getResult());
        assertNotNull(failedUnit.getEndTime());
    }
}
