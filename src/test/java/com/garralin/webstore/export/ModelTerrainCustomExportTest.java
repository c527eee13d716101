/*
 * Tests model, terrain and custom exports by running real tasks through the service, then reading
 * back the task's units and data rows. The model test serves a two-level tileset from a local HTTP
 * server and points the catalog at it. It then checks that only tiles whose regions meet the range
 * are copied byte for byte, and that the rewritten tileset keeps the chain of kept contents. The
 * terrain test picks a dictionary child by target name, and another test checks that failing data
 * end as failed. The custom test sends units through MarkHandler, whose static UNITS list records
 * what each unit exported.
 */
package com.garralin.webstore.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;
import com.garralin.webstore.export.dto.ExportCustomTaskUnitDTO;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.manager.BaseExportDataHandler;
import com.garralin.webstore.export.params.ExportTaskCustomParams;
import com.garralin.webstore.export.params.ExportTaskTerrainParams;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ModelTerrainCustomExportTest extends ExportTestSupport {
    /** Made up, in the ipMap only: put back to 127.0.0.1, never called. */
    private static final String MAPPED = "192.0.2.10";

    /**
     * Lists a task's units; their ids key the data lookups in units().
     */
    @Resource
    private ExportTaskUnitDao unitDao;
    @Resource
    private ExportTaskDataDao dataDao;

    @Test
    void modelKeepsTheTilesMeetingTheRange() throws IOException {
        // The site folder is served under /city/, so every tile uri below resolves against it.
        Path site = dir.resolve("site/city");
        Files.createDirectories(site.resolve("sub"));
        Files.createDirectories(site.resolve("tiles"));
        // Against the range 0.1..0.9, b (1.5..2) misses, so both b and its child b1 are left out
        // even though b1 (0.2..0.4) lies inside. sub/tileset.json is an external tileset: its c
        // meets the range, and its c1 (1.2..1.4) misses.
        tileset(site.resolve("tileset.json"), tile(0, 0, 2, 2, "root.b3dm",
                tile(0, 0, 1, 1, "a.b3dm", tile(0, 0, 0.5, 0.5, "tiles/a1.b3dm")),
                tile(1.5, 1.5, 2, 2, "b.b3dm", tile(0.2, 0.2, 0.4, 0.4, "b1.b3dm")),
                tile(0, 0, 1, 1, "sub/tileset.json")));
        tileset(site.resolve("sub/tileset.json"), tile(0, 0, 1, 1, "c.b3dm", tile(1.2, 1.2, 1.4, 1.4, "c1.b3dm")));
        // Paths are relative to the site; c's path carries sub/ because the external tileset's
        // uris resolve against its own folder.
        List<String> kept = Arrays.asList("root.b3dm", "a.b3dm", "tiles/a1.b3dm", "sub/c.b3dm");
        List<String> skipped = Arrays.asList("b.b3dm", "b1.b3dm", "sub/c1.b3dm");
        for (List<String> names : Arrays.asList(kept, skipped)) {
            for (String name : names) {
                // ISO-8859-1 writes each char as one byte, and every tile holds its own name, so
                // the byte comparisons below catch any swapped or altered tile.
                Files.write(site.resolve(name), ("b3dm\0\1\u00ff" + name).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // Port 0 lets the system choose a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/city/", exchange -> {
            Path file = site.resolve(exchange.getRequestURI().getPath().substring("/city/".length()));
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing file gets 404; the length -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Both datasets share this url: the type 6 one through render.url, the type 7 one
            // through serviceUrl. This is why their outputs must match below.
            String url = "http://" + MAPPED + ":" + server.getAddress().getPort() + "/city/tileset.json";
            writeCatalog(JSON.parseObject("{ipMap:{'127.0.0.1':'" + MAPPED + "'},datasets:[{id:'ds3:6:city',name:'city',type:6,"
                    + "render:{serviceType:5,url:'" + url + "'}},{id:'ds3:7:svc',name:'svc',type:7,serviceUrl:'" + url + "'}]}"));
            ExportParamsDTO params = params(ExportDataTypeEnum.Model);
            // The range is in degrees (srid 4326), the same units tile() uses before turning them
            // into radians.
            params.setGeometry("POLYGON((0.1 0.1,0.9 0.1,0.9 0.9,0.1 0.9,0.1 0.1))");
            params.setSrid(4326);
            params.setLayerListStr("[{datasetId:'ds3:6:city',targetName:'city'},{datasetId:'ds3:7:svc',targetName:'svc'}]");
            ExportTask task = addAndRun(params);

            // One unit named after the task, holding one data per layer; each is expected at
            // status 8 and result 1.
            assertEquals("[" + task.getName() + "[8:1, 8:1]]", units(task));
            Path out = dir.resolve("out/city");
            for (String name : kept) {
                assertArrayEquals(Files.readAllBytes(site.resolve(name)), Files.readAllBytes(out.resolve(name)), name);
            }
            skipped.forEach(name -> assertFalse(Files.exists(out.resolve(name)), name));
            JSONObject tileset = JSON.parseObject(Files.readString(out.resolve("tileset.json")));
            assertEquals("1.0", tileset.getJSONObject("asset").getString("version"));
            assertEquals("ADD", tileset.getJSONObject("root").getString("refine"));
            Set<String> chains = new HashSet<>();
            collect(tileset.getJSONObject("root"), "", chains);
            // "root.b3dm>-" is the node that referenced sub/tileset.json. It is kept without
            // content, and the external tile's content sits below it as sub/c.b3dm, so the
            // external tileset is merged in.
            assertEquals(new HashSet<>(Arrays.asList("root.b3dm", "root.b3dm>a.b3dm", "root.b3dm>a.b3dm>tiles/a1.b3dm",
                    "root.b3dm>-", "root.b3dm>->sub/c.b3dm")), chains);
            assertEquals(Files.readString(out.resolve("tileset.json")), Files.readString(dir.resolve("out/svc/tileset.json")));

            // a tile that cannot be read (404) fails its data, its unit and the task
            Files.delete(site.resolve("tiles/a1.b3dm"));
            // A fresh name and target folder keep this run from colliding with the first one's
            // task and output.
            params.setTaskName(unique("Model"));
            params.setLayerListStr("[{datasetId:'ds3:6:city',targetName:'city2'}]");
            task = addAndRun(params);
            // With a1 gone (404), the task ends at status 8, result 0, with one failed progress
            // count.
            assertEquals("8:0:1", task.getStatus() + ":" + task.getResult() + ":" + task.getProgFail());
            assertEquals(0, unitDao.queryByTaskId(task.getId()).get(0).getResult());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void terrainIsRecordedForTheTerrainChildNamed() throws IOException {
        // Both children share the target name; the unit is expected to be named world, which
        // appears only in the terrain-coded child's remark url.
        writeCatalog(JSON.parseObject("{dictionaries:{DIC_3Dmap:{code:'DIC_3Dmap',name:'三维',children:[{code:'image',name:'全球地形',"
                + "remark:'http://x/image/earth/layer.json'},{code:'terrain',name:'全球地形',remark:'http://" + MAPPED + "/terrain/world/layer.json'}]}}}"));
        ExportParamsDTO params = params(ExportDataTypeEnum.Terrain);
        // tileLevels are given out of order. The second target matches no child and is expected to
        // add no unit at all.
        params.setLayerListStr("[{targetName:'全球地形',tileLevels:[3,1,2]},{targetName:'无此地形'}]");
        ExportTask task = addAndRun(params);

        assertEquals("8:1", task.getStatus() + ":" + task.getResult());
        assertEquals("[world[8:1]]", units(task));
    }

    @Test
    void modelWithAnEmptyRangeAndTerrainWithoutServiceFailTheirData() {
        // both end their data as failed, none is left processing
        ExportParamsDTO params = params(ExportDataTypeEnum.Model);
        // The catalog here is still the empty one written in setup.
        params.setGeometry("POLYGON EMPTY");
        params.setLayerListStr("[{datasetId:'ds3:6:city',targetName:'city'}]");
        // One unit named after the task, whose single data ends with status 8 and result 0.
        assertEquals("[" + params.getTaskName() + "[8:0]]", units(addAndRun(params)));

        // A terrain unit is built by hand through addTaskCustom, with a target that no dictionary
        // holds, so the unit exists and its data must fail.
        ExportCustomTaskUnitDTO unit = new ExportCustomTaskUnitDTO();
        unit.setName("t");
        ExportTaskTerrainParams terrain = new ExportTaskTerrainParams();
        terrain.setTargetName("无服务");
        unit.setTaskLayerParamsList(Arrays.asList(terrain));
        ExportTask task = service.addTaskCustom(params(ExportDataTypeEnum.Terrain), Arrays.asList(unit));
        service.execute(task.getId());
        assertEquals("[t[8:0]]", units(waitForTask(task.getId())));
    }

    @Test
    void customUnitsRunThroughTheirOwnHandler() {
        // UNITS is static and outlives each test, so it is emptied before the run.
        MarkHandler.UNITS.clear();
        ExportTask task = service.addTaskCustom(params(ExportDataTypeEnum.Custom), Arrays.asList(unit("u1", "a", "b"), unit("u2", "c")));
        service.execute(task.getId());
        task = waitForTask(task.getId());

        assertEquals("8:1", task.getStatus() + ":" + task.getResult());
        // "u2:c" rather than "u2:a,b,c" holds only if each unit gets its own handler, since names
        // is per instance and never cleared.
        assertEquals(Arrays.asList("u1:a,b", "u2:c"), MarkHandler.UNITS);
    }

    /** The test's handler: at its unit's end, writes the unit and the data it exported to UNITS. */
    public static class MarkHandler extends BaseExportDataHandler {
        /**
         * Written from the export's side and read by the test thread after waitForTask.
         */
        static final List<String> UNITS = new CopyOnWriteArrayList<>();
        /**
         * Data names exported by this instance, in the order export() saw them.
         */
        private final List<String> names = new ArrayList<>();

        @Override
        protected boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
            names.add(taskData.getDataName());
            return true;
        }

        @Override
        protected void finishDataUnit(ExportTaskUnit taskUnit) {
            UNITS.add(taskUnit.getUnitName() + ":" + String.join(",", names));
        }
    }

    /** Units as name[status:result of each data]. */
    private String units(ExportTask task) {
        // List.toString gives e.g. "[u1[8:1, 8:1]]": each unit's name followed by the
        // status:result of its data.
        return unitDao.queryByTaskId(task.getId()).stream().map(unit -> unit.getUnitName() + dataDao.queryByTaskUnitId(unit.getId()).stream()
                .map(data -> data.getStatus() + ":" + data.getResult()).collect(Collectors.toList())).collect(Collectors.toList()).toString();
    }

    private ExportParamsDTO params(ExportDataTypeEnum dataType) {
        ExportParamsDTO params = new ExportParamsDTO();
        // unique() gives each task a distinct name, such as Model-<millis>-<n>.
        params.setTaskName(unique(dataType.name()));
        params.setDataType(dataType);
        // Outputs go under the test's own folder, as out/<targetName>.
        params.setTargetPath(dir.resolve("out").toString());
        return params;
    }

    /** A custom unit of data so named, each for the test's handler. */
    private ExportCustomTaskUnitDTO unit(String name, String... targetNames) {
        ExportCustomTaskUnitDTO unit = new ExportCustomTaskUnitDTO();
        unit.setName(name);
        // The list is set first because the loop adds to it through the getter.
        unit.setTaskLayerParamsList(new ArrayList<>());
        for (String targetName : targetNames) {
            ExportTaskCustomParams params = new ExportTaskCustomParams();
            // Each data names MarkHandler by class name, which is how the custom unit reaches the
            // test's handler.
            params.setClassName(MarkHandler.class.getName());
            params.setTargetName(targetName);
            unit.getTaskLayerParamsList().add(params);
        }
        return unit;
    }

    private static void tileset(Path file, String root) throws IOException {
        // Wraps a root tile into a minimal tileset with asset version 1.0.
        Files.writeString(file, "{\"asset\":{\"version\":\"1.0\"},\"geometricError\":500,\"root\":" + root + "}");
    }

    /** A tile: region from degrees (west, south, east, north), content and children. */
    private static String tile(double west, double south, double east, double north, String uri, String... children) {
        // 3D Tiles region order is west, south, east, north in radians, then heights 0 and 100 m.
        double[] region = {Math.toRadians(west), Math.toRadians(south), Math.toRadians(east), Math.toRadians(north), 0, 100};
        // Arrays.toString yields "[a, b]", which is a valid JSON array for both the region numbers
        // and the child tile strings.
        return "{\"boundingVolume\":{\"region\":" + Arrays.toString(region) + "},\"geometricError\":10,\"refine\":\"ADD\","
                + "\"content\":{\"uri\":\"" + uri + "\"}" + (children.length > 0 ? ",\"children\":" + Arrays.toString(children) : "") + "}";
    }

    /** Content uri chains from the root ("-": none); every node has a region and an error. */
    private static void collect(JSONObject node, String chain, Set<String> chains) {
        assertNotNull(node.getJSONObject("boundingVolume").getJSONArray("region"));
        assertNotNull(node.getDouble("geometricError"));
        JSONObject content = node.getJSONObject("content");
        String path = chain + (content == null ? "-" : content.getString("uri"));
        chains.add(path);
        JSONArray children = node.getJSONArray("children");
        // A node without children gives null, which ends the loop at once.
        for (int i = 0; children != null && i < children.size(); i++) {
            collect(children.getJSONObject(i), path + ">", chains);
        }
    }
}
