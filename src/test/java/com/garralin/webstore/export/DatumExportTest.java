/*
 * Integration test of datum (file package) extraction. It builds a file store, then a GeoPackage
 * holding a point layer and a table of package ids, and registers both in a catalog. It runs a
 * geometry-filtered task through addAndRun and checks per-layer results, counters, copied files
 * and log lines. A second task is stopped through the cancel callback to check partial output and
 * the failed results.
 */
package com.garralin.webstore.export;

import com.alibaba.fastjson.JSON;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTypeEnum;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.manager.ExportDatumDataHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * File packages listed by a datum dataset copied from their file storage.
 */
class DatumExportTest extends ExportTestSupport {
    @Resource
    private ExportTaskDataDao taskDataDao;

    /**
     * Builds a GeoJSON point feature whose F_DATAID links it to a package id. y is fixed at 1.
     */
    private static String point(long dataId, double x) {
        return "{\"type\":\"Feature\",\"properties\":{\"F_DATAID\":" + dataId + "},\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + x + ",1]}}";
    }

    @Test
    void copiesEachPackageBelowItsMainPathAndCountsFailures() throws IOException {
        Path storage = dir.resolve("storage");
        // Each file's content is its own relative path, so a copy can later be checked by reading
        // it.
        for (String file : new String[]{"pkgs/a/x.txt", "pkgs/a/sub/y.txt", "pkgs/b/z.txt", "pkgs/c/w.txt"}) {
            Files.createDirectories(storage.resolve(file).getParent());
            Files.write(storage.resolve(file), file.getBytes());
        }
        Path gpkg = dir.resolve("datum.gpkg");
        // Point 7 sits at x=0 and point 9 at x=5. Only point 9 lies inside the query polygon,
        // which spans x 4 to 6 and y 0 to 2.
        writeLayer(gpkg, "GEOPKG", 4490, "[" + point(7, 0) + "," + point(9, 5) + "]");
        Files.write(dir.resolve("PKG.csv"), "F_DATAID,NAME\n7,a\n8,b\n99,c\n10,d\n".getBytes());
        // Appends the CSV as table PKG to the same GeoPackage. Type detection makes F_DATAID
        // numeric, so conditions such as F_DATAID = 0 compare numbers.
        run("ogr2ogr", "-update", "-oo", "AUTODETECT_TYPE=YES", gpkg.toString(), dir.resolve("PKG.csv").toString());
        // Unique key, so catalog ids do not clash with earlier runs.
        String ds = unique("datum");
        // PKG has datumType 1 and GEOPKG has datumType 2. Package 7 lists two files and an empty
        // folder under mainPath pkgs/a, and 8 lists a file that does not exist. 9 has z.txt under
        // pkgs/b, 10 has no mainPath, and 99 has no catalog entry at all.
        writeCatalog(JSON.parseObject(("{dataSources:{'$ds':'" + gpkg + "'},fileStorages:{fs1:'" + storage + "'},datasets:["
                + "{id:'$ds:5:PKG',name:'PKG',type:5,datumType:1},{id:'$ds:5:GEOPKG',name:'GEOPKG',type:5,datumType:2}],fileDatas:["
                + "{id:7,serverId:'fs1',mainPath:'pkgs/a',catalogFiles:'[{fileLocation:\"pkgs/a/x.txt\",catalogFileType:\"SingleFile\"},"
                + "{fileLocation:\"pkgs/a/sub/y.txt\",catalogFileType:\"SingleFile\"},{fileLocation:\"pkgs/a/empty\",catalogFileType:\"SingleFolder\"}]'},"
                + "{id:8,serverId:'fs1',mainPath:'pkgs/b',catalogFiles:'[{fileLocation:\"pkgs/b/gone.txt\",catalogFileType:\"SingleFile\"}]'},"
                + "{id:9,serverId:'fs1',mainPath:'pkgs/b',catalogFiles:'[{fileLocation:\"pkgs/b/z.txt\",catalogFileType:\"SingleFile\"}]'},"
                + "{id:10,serverId:'fs1',catalogFiles:'[{fileLocation:\"pkgs/c/w.txt\",catalogFileType:\"SingleFile\"}]'}]}").replace("$ds", ds)));

        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(unique("文件"));
        params.setDataType(ExportDataTypeEnum.Datum);
        params.setExportType(ExportTypeEnum.GEOMETRY);
        params.setTargetPath(dir.resolve("out").toString());
        params.setGeometry("POLYGON((4 0,6 0,6 2,4 2,4 0))");
        params.setSrid(4490);
        params.setRelation("Intersects");
        // Defines three layers: the whole PKG table into 'all', the point layer into 'range', and
        // PKG filtered by F_DATAID = 0 into 'none', which matches no row.
        params.setLayerListStr(("[{datasetId:'$ds:5:PKG',targetName:'all'},{datasetId:'$ds:5:GEOPKG',targetName:'range'},"
                + "{datasetId:'$ds:5:PKG',targetName:'none',condition:'F_DATAID = 0'}]").replace("$ds", ds));
        ExportTask task = addAndRun(params);

        // the table lists all its packages: 7 and 10 (no main path) are copied, 8 lacks its file, 99 is unknown
        List<ExportTaskData> data = taskDataDao.queryById(task.getId());
        // 'all' fails because packages 8 and 99 fail, 'range' succeeds, and 'none' fails because
        // it has nothing to extract.
        assertEquals(Arrays.asList(0, 1, 0), data.stream().map(ExportTaskData::getResult).collect(Collectors.toList()));
        // 'all' counts 4 packages (7, 8, 99 and 10) and 2 of them copied (7 and 10).
        assertEquals(Arrays.asList(4, 2), Arrays.asList(data.get(0).getProgTotal(), data.get(0).getProgSuccess()));
        // Files land relative to their package's mainPath, so pkgs/a/x.txt becomes all/x.txt and
        // the empty folder becomes all/empty. Package 10 has no mainPath and keeps its full
        // location. range gets only z.txt, from package 9.
        assertEquals(Arrays.asList("all/empty", "all/pkgs/c/w.txt", "all/sub/y.txt", "all/x.txt", "range/z.txt"), tree(dir.resolve("out")));
        assertEquals("pkgs/a/sub/y.txt", Files.readString(dir.resolve("out/all/sub/y.txt")));
        String logs = service.getLogs(task.getId(), null, null).stream().map(ExportTaskLog::getContent).collect(Collectors.joining("\n"));
        assertTrue(logs.contains("99数据提取异常：数据包不存在！"), logs);
        assertTrue(logs.contains("8数据提取异常"), logs);
        assertTrue(logs.contains("未查询到待提取数据"), logs);

        // stopped after its first package, the data and the task fail
        params.setTaskName(unique("文件"));
        params.setTargetPath(dir.resolve("stopped").toString());
        params.setLayerListStr(("[{datasetId:'$ds:5:PKG',targetName:'all',condition:'F_DATAID in (7, 10)'}]").replace("$ds", ds));
        ExportTask stopped = service.addTask(params);
        AtomicInteger checks = new AtomicInteger();
        // Runs the handler directly and synchronously. The callback returns true from its fourth
        // call on, which, as the tree below shows, stops the run after package 7's entries and
        // before package 10's file.
        new ExportDatumDataHandler().doExecuteTask(stopped, () -> checks.incrementAndGet() > 3);
        assertEquals(Arrays.asList("all/empty", "all/sub/y.txt", "all/x.txt"), tree(dir.resolve("stopped")));
        // Stopping marks both the data item and its task as failed (result 0).
        assertEquals(0, taskDataDao.queryById(stopped.getId()).get(0).getResult());
        assertEquals(0, taskDao.selectByPrimaryKey(stopped.getId()).getResult());
    }

    /**
     * Lists files and empty directories relative to root, sorted. Non-empty directories are left
     * out, while empty copied folders still appear.
     */
    private static List<String> tree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(p -> !Files.isDirectory(p) || p.toFile().list().length == 0)
                    .map(p -> root.relativize(p).toString()).sorted().collect(Collectors.toList());
        }
    }
}
