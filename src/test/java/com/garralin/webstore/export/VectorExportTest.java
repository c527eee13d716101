/*
 * Checks vector, work, extract and table export from a GeoPackage registered in the catalog.
 * source() rewrites src.gpkg and the catalog before every test, with three buildings and four Work
 * changes under a fresh dsKey. Each test builds parameters with params, replacing $ds in the layer
 * JSON, and runs the task with addAndRun. It then checks the bookkeeping with assertFinished and
 * the output by reading the written layers, usually through features, which keys features by MC or
 * name and adds their bounding boxes.
 */
package com.garralin.webstore.export;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTypeEnum;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;
import com.garralin.webstore.export.constant.ExportVectorFormatEnum;
import com.garralin.webstore.export.dto.ExportCustomTaskUnitDTO;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.params.ExportTaskLayerParams;
import com.garralin.webstore.export.params.ExportTaskVectorParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Vector and incremental ("Work") export from a GeoPackage of the catalog to GeoPackage, Shapefile,
 * FileGDB and the system spatial database, checked on the written layers.
 */
class VectorExportTest extends ExportTestSupport {
    @Resource
    private ExportTaskUnitDao taskUnitDao;
    @Resource
    private ExportTaskDataDao taskDataDao;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Key of src.gpkg in the catalog; params substitutes it for $ds in dataset ids.
     */
    private String dsKey;
    /**
     * Kept so a test can add a data source and write the catalog again.
     */
    private JSONObject catalog;

    /** Buildings in EPSG:4490: a (0,0)-(1,1) H50, b (2,0)-(3,1) H51, c (0.5,2)-(2.5,3) H50; and their Work layer. */
    @BeforeEach
    void source() throws IOException {
        Path gpkg = dir.resolve("src.gpkg");
        writeLayer(gpkg, "DLG.BLD", 4490, "[" + box("{name:'a',code:'c1',F_FRAME:'H50',buildingheight:10.5,order:1}", 0, 0, 1, 1)
                + "," + box("{name:'b',code:'c2',F_FRAME:'H51',buildingheight:20,order:2}", 2, 0, 3, 1)
                + "," + box("{name:'c',code:'c1',F_FRAME:'H50',buildingheight:5,order:3}", 0.5, 2, 2.5, 3) + "]");
        // Work changes: w1 added on 03-10, w2 deleted on 03-12, w3 changed in attributes on 03-11,
        // and w4 added on 02-01. They let the work test pick by date and kind.
        writeLayer(gpkg, "DLG.BLD_Work", 4490, "[" + box("{name:'w1',F_UPDATETYPE:'新增',F_UPDATETIME:'2024-03-10T08:00:00'}", 0, 0, 1, 1)
                + "," + box("{name:'w2',F_UPDATETYPE:'删除',F_UPDATETIME:'2024-03-12T10:00:00'}", 1, 0, 2, 1)
                + "," + box("{name:'w3',F_UPDATETYPE:'属性变化',F_UPDATETIME:'2024-03-11T10:00:00'}", 2, 0, 3, 1)
                + "," + box("{name:'w4',F_UPDATETYPE:'新增',F_UPDATETIME:'2024-02-01T10:00:00'}", 3, 0, 4, 1) + "]");
        dsKey = unique("vec");
        // The DIC_BLD dictionary maps code c1 to 住宅 and c2 to 商业 for codeMapDic fields.
        catalog = JSON.parseObject("{dataSources:{'" + dsKey + "':'" + gpkg + "'},dictionaries:{DIC_BLD:{code:'DIC_BLD',name:'建筑',"
                + "children:[{code:'c1',name:'住宅'},{code:'c2',name:'商业'}]}}}");
        writeCatalog(catalog);
    }

    /**
     * A GeoJSON feature with a closed rectangular ring. The lenient properties JSON (single
     * quotes, bare keys) is parsed and written again as strict JSON.
     */
    private static String box(String properties, double x0, double y0, double x1, double y1) {
        return String.format("{\"type\":\"Feature\",\"properties\":%s,\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[%s,%s],[%s,%s],[%s,%s],[%s,%s],[%s,%s]]]}}", JSON.parseObject(properties).toJSONString(),
                x0, y0, x1, y0, x1, y1, x0, y1, x0, y0);
    }

    private ExportParamsDTO params(ExportTypeEnum type, String layers) {
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(unique("矢量"));
        params.setDataType(ExportDataTypeEnum.Vector);
        params.setExportType(type);
        params.setTargetPath(dir.resolve("out").toString());
        // Parsing and re-serialising turns the lenient layer JSON into the strict JSON the service
        // receives.
        params.setLayerListStr(JSON.parseArray(layers.replace("$ds", dsKey)).toJSONString());
        return params;
    }

    /** Task, units and data FINISHED with the result; for each data in order, the features written. */
    private void assertFinished(ExportTask task, int result, int... written) {
        assertEquals(8, task.getStatus());
        assertEquals(result, task.getResult());
        for (ExportTaskUnit unit : taskUnitDao.queryByTaskId(task.getId())) {
            assertEquals(8, unit.getStatus());
            assertEquals(result, unit.getResult());
        }
        List<ExportTaskData> data = taskDataDao.queryById(task.getId());
        assertEquals(written.length, data.size());
        for (int i = 0; i < written.length; i++) {
            assertEquals(8, data.get(i).getStatus());
            if (written[i] >= 0) {
                assertEquals(1, data.get(i).getResult());
                assertEquals(written[i], data.get(i).getProgSuccess());
                assertEquals(written[i], data.get(i).getProgTotal());
            } else {
                assertEquals(0, data.get(i).getResult());
            }
        }
    }

    /**
     * All log lines of the task, joined by newlines, for substring checks.
     */
    private String logs(ExportTask task) {
        return service.getLogs(task.getId(), null, null).stream().map(ExportTaskLog::getContent).collect(Collectors.joining("\n"));
    }

    /** The features of a layer by name, each with its bounding box under "bbox". */
    private static Map<String, JSONObject> features(String source, String layer) {
        Map<String, JSONObject> result = new TreeMap<>();
        for (Object item : readLayer(source, layer)) {
            JSONObject feature = (JSONObject) item;
            // The box starts inverted (min at MAX_VALUE, max at −MAX_VALUE), so the first position
            // sets all four bounds.
            double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            extend(box, feature.getJSONObject("geometry").getJSONArray("coordinates"));
            JSONObject properties = feature.getJSONObject("properties");
            properties.put("bbox", box);
            result.put(properties.getString(properties.containsKey("MC") ? "MC" : "name"), properties);
        }
        return result;
    }

    private static void extend(double[] box, JSONArray coordinates) {
        // A number at index 0 marks a single [x, y] position; anything else is an array of deeper
        // arrays, searched recursively.
        if (coordinates.get(0) instanceof Number) {
            double x = coordinates.getDoubleValue(0);
            double y = coordinates.getDoubleValue(1);
            box[0] = Math.min(box[0], x);
            box[1] = Math.min(box[1], y);
            box[2] = Math.max(box[2], x);
            box[3] = Math.max(box[3], y);
        } else {
            coordinates.forEach(item -> extend(box, (JSONArray) item));
        }
    }

    private static void assertBox(JSONObject feature, double... expected) {
        double[] box = (double[]) feature.get("bbox");
        for (int i = 0; i < 4; i++) {
            // The tolerance is relative 1e-6 plus 1e-6, so expected zeros still get a margin.
            assertEquals(expected[i], box[i], Math.abs(expected[i]) * 1e-6 + 1e-6, Arrays.toString(box));
        }
    }

    @Test
    void rangeToGeoPackageFiltersClipsMapsFieldsAndReprojects() {
        // the range in EPSG:3857, x 0.8..2.2 in EPSG:4490; condition drops b; output in EPSG:3857
        String range = GeometryFunc.createGeometry(wkt(0.8, -1, 2.2, 4)).projectToCopy(
                SpatialReferenceSystemFunc.createSpatialReference(4490), SpatialReferenceSystemFunc.createSpatialReference(3857)).toWkt();
        // The condition drops b. Source field NAME is written as MC from name, code passes through
        // DIC_BLD, and F_FRAME, which is not listed, is left out.
        ExportParamsDTO params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:1:DLG.BLD',targetName:'JZ',format:'GeoPackage',"
                + "condition:\"name <> 'b'\",exportFields:[{sourceField:'NAME',targetField:'MC'},{sourceField:'code',codeMapDic:'DIC_BLD'}]}]");
        params.setTargetFileName("range");
        params.setGeometry(range);
        params.setSrid(3857);
        params.setRelation("Intersects");
        // Intersects with clip cuts a (0..1) to x 0.8..1 and c (0.5..2.5) to x 0.8..2.2. Output is
        // reprojected to EPSG:3857.
        params.setClip(true);
        params.setTargetSrid(3857);
        ExportTask task = addAndRun(params);

        assertFinished(task, 1, 2);
        Map<String, JSONObject> out = features(dir.resolve("out/range.gpkg").toString(), "JZ");
        assertEquals(Arrays.asList("a", "c"), List.copyOf(out.keySet()));
        assertEquals("住宅", out.get("a").getString("code"));
        assertFalse(out.get("a").containsKey("F_FRAME"));
        // Metres per degree of longitude in web mercator; 111325.142866385 is the web mercator y
        // of latitude 1°.
        double m = 20037508.342789244 / 180;
        assertBox(out.get("a"), 0.8 * m, 0, 1 * m, 111325.142866385);
        assertEquals(2.2 * m, ((double[]) out.get("c").get("bbox"))[2], 1e-3);
        assertTrue(run("ogrinfo", "-so", dir.resolve("out/range.gpkg").toString(), "JZ").contains("EPSG\",3857"));
        assertTrue(logs(task).contains("提取完成，成功导出要素2个，共2个要素"));
    }

    @Test
    void rangeToShapefileKeepsFeaturesInsideAndCutsNames() {
        // Contains: the features inside the range; no file name, so the folder is named after the task
        // names cut to 10 bytes on whole characters, numbered when repeated
        ExportParamsDTO params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:1:DLG.BLD',targetName:'JZ',format:'SHAPEFILE',"
                + "exportFields:[{sourceField:'name'},{sourceField:'code',targetField:'建筑物名称'},{sourceField:'F_FRAME',targetField:'建筑物名称甲'},"
                + "{sourceField:'buildingheight'}]}]");
        // Contains with −0.1..3.1 × −0.1..1.1 holds a and b, but not c, which lies at y 2..3.
        params.setGeometry(wkt(-0.1, -0.1, 3.1, 1.1));
        params.setSrid(4490);
        params.setRelation("Contains");
        ExportTask task = addAndRun(params);

        assertFinished(task, 1, 2);
        Map<String, JSONObject> out = features(dir.resolve("out").resolve(params.getTaskName()).toString(), "JZ");
        assertEquals(Arrays.asList("a", "b"), List.copyOf(out.keySet()));
        // buildingheight is cut to buildinghe, 10 bytes. 建筑物名称 (15 bytes in UTF-8) is cut to 建筑物
        // (9 bytes), since one more character would need 12. 建筑物名称甲 cuts to the same name, so it
        // is renumbered 建筑_1.
        assertEquals(20.0, out.get("b").getDoubleValue("buildinghe"));
        assertEquals("c2", out.get("b").getString("建筑物"));
        assertEquals("H51", out.get("b").getString("建筑_1"));
        assertBox(out.get("b"), 2, 0, 3, 1);
    }

    @Test
    void framesToGeoPackageWithTheirMetadata() throws IOException {
        // H50's metadata file exists; H51's does not, so it is written from its record in the metadata table
        Path meta = Files.createDirectories(dir.resolve("meta"));
        Files.write(meta.resolve("H50.txt"), "H50元数据".getBytes("UTF-8"));
        writeLayer(dir.resolve("src.gpkg"), "DLG_META", 4490, "[{\"type\":\"Feature\",\"properties\":{\"作者\":\"张三\"},\"geometry\":null}]");
        // Metadata rows for dsKey. H50 points to an existing text file. H51 has two rows, xlsx and
        // txt, both naming table DLG_META, field fid and id 1, and neither file exists yet.
        String sql = "insert into tbdm_inputspatialdata (ds_key, dataset_name, map_no, metadata_path, meta_table_name, oid_field_name, meta_data_id) values (?,?,?,?,?,?,?)";
        jdbcTemplate.update(sql, dsKey, "DLG", "H50", meta.resolve("H50.txt").toString(), null, null, null);
        jdbcTemplate.update(sql, dsKey, "DLG", "H51", meta.resolve("H51.xlsx").toString(), "DLG_META", "fid", "1");
        jdbcTemplate.update(sql, dsKey, "DLG", "H51", meta.resolve("H51.txt").toString(), "DLG_META", "fid", "1");
        ExportParamsDTO params = params(ExportTypeEnum.FRAME, "[{datasetId:'$ds:1:DLG.BLD',targetName:'JZ',format:'GeoPackage'}]");
        params.setFrames(Arrays.asList("h50", "h51"));
        params.setWithMetaData(true);
        ExportTask task = addAndRun(params);

        // One data per frame: h50 holds a and c and h51 holds b, each picked by F_FRAME, with
        // metadata written under 元数据.
        assertFinished(task, 1, 2, 1);
        assertEquals(Arrays.asList("a", "c"), List.copyOf(features(dir.resolve("out/h50.gpkg").toString(), "JZ").keySet()));
        assertEquals(Arrays.asList("b"), List.copyOf(features(dir.resolve("out/h51.gpkg").toString(), "JZ").keySet()));
        assertEquals("H50元数据", Files.readString(dir.resolve("out/元数据/H50.txt")));
        assertTrue(run("ogrinfo", "-al", dir.resolve("out/元数据/H51.xlsx").toString()).contains("张三"));
        assertEquals(Arrays.asList("文件:H51", "datamark : Metadata", "", "fid\t1", "作者\t张三"), Files.readAllLines(dir.resolve("out/元数据/H51.txt")));
        assertTrue(logs(task).contains("H50元数据提取成功"));
        // Removes this test's metadata rows, which are keyed by dsKey.
        jdbcTemplate.update("delete from tbdm_inputspatialdata where ds_key = ?", dsKey);

        // the zip of the output holds the metadata written beside it
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The download writes to the response held in the request attributes; these are reset in
        // finally so later tests run with no request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(), response));
        try {
            service.downloadExportData(task.getId());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The zip holds both GeoPackages and all three metadata files; entries are sorted because
        // zip order is not checked.
        assertEquals(Arrays.asList("h50.gpkg", "h51.gpkg", "元数据/H50.txt", "元数据/H51.txt", "元数据/H51.xlsx"), entries.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void frameGeometriesToFileGdbClipAndRenameReservedFields() {
        ExportParamsDTO params = params(ExportTypeEnum.FRAME, "[{datasetId:'$ds:1:DLG.BLD',targetName:'JZ',format:'FGDB'}]");
        // Frame T1 is given with its own geometry 0.5..2.5 × 0..0.5 in place of a frame name.
        params.setFrameAndGeometrys(JSON.parseArray("[{mapNumber:'T1',geometry:'" + wkt(0.5, 0, 2.5, 0.5) + "'}]",
                com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO.class));
        params.setSrid(4490);
        params.setRelation("Intersects");
        ExportTask task = addAndRun(params);

        assertFinished(task, 1, 2);
        Map<String, JSONObject> out = features(dir.resolve("out/T1.gdb").toString(), "JZ");
        assertEquals(Arrays.asList("a", "b"), List.copyOf(out.keySet()));
        // a and b are clipped to the frame geometry, and field order comes out as order_.
        assertBox(out.get("a"), 0.5, 0, 1, 0.5);
        assertBox(out.get("b"), 2, 0, 2.5, 0.5);
        assertEquals(2, out.get("b").getIntValue("order_"));
        assertFalse(out.get("b").containsKey("order"));
    }

    @Test
    void workIncrementsIntoExistingLayerOfSpatialDb() throws IOException {
        // added and deleted changes between 03-10 and 03-12 go into a layer (EPSG:3857) of a registered GeoPackage
        Path target = dir.resolve("target.gpkg");
        // The target layer is already in EPSG:3857 and holds one feature, "old".
        writeLayer(target, "BLD_ALL", 3857, "[" + box("{name:'old',F_UPDATETYPE:'新增'}", 0, 0, 10, 10) + "]");
        String targetKey = unique("sdb");
        catalog.getJSONObject("dataSources").put(targetKey, target.toString());
        writeCatalog(catalog);
        ExportParamsDTO params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:1:DLG.BLD',targetName:'BLD_ALL',format:'SPATIALDB'}]");
        params.setDataType(ExportDataTypeEnum.Work);
        params.setTargetPath(targetKey);
        params.setTargetFileName("inc");
        // Between 03-10 and 03-12 with add and delete, only w1 (added 03-10) and w2 (deleted
        // 03-12) qualify. w3 is a modification and w4 is dated 02-01.
        params.setUpdateParam("{dateStart:'2024-03-10',dateEnd:'2024-03-12',add:true,modify:false,delete:true}");
        ExportTask task = addAndRun(params);

        assertFinished(task, 1, 2);
        Map<String, JSONObject> out = features(target.toString(), "BLD_ALL");
        // Features are appended to the existing layer, and w2's longitudes 1..2 are reprojected to
        // 111319.49..222638.98 m.
        assertEquals(Arrays.asList("old", "w1", "w2"), List.copyOf(out.keySet()));
        assertEquals("删除", out.get("w2").getString("F_UPDATETYPE"));
        assertBox(out.get("w2"), 111319.49079327357, 0, 222638.98158654713, 111325.142866385);

        // the kinds left out are not asked, so only the added w1 goes in again
        params.setTaskName(unique("矢量"));
        // Kinds left out of updateParam are not asked, so only w1 is written again. readLayer is
        // used because features would merge the two w1.
        params.setUpdateParam("{dateStart:'2024-03-10',dateEnd:'2024-03-12',add:true}");
        assertFinished(addAndRun(params), 1, 1);
        assertEquals(Arrays.asList("old", "w1", "w2", "w1"), readLayer(target.toString(), "BLD_ALL").stream()
                .map(f -> ((JSONObject) f).getJSONObject("properties").getString("name")).collect(Collectors.toList()));
    }

    @Test
    void missingLayerBadGeometryAndUnknownRelationFailOnlyTheirData() {
        ExportParamsDTO params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:1:DLG.NONE',targetName:'X',format:'GeoPackage'},"
                + "{datasetId:'$ds:1:DLG.BLD',targetName:'JZ',format:'GeoPackage'}]");
        params.setTargetFileName("all");
        ExportTask task = addAndRun(params);
        // The missing layer DLG.NONE fails only its own data, while the second layer still writes
        // its 3 features.
        assertFinished(task, 0, -1, 3);
        assertTrue(logs(task).contains("源数据打开失败"));
        assertEquals(3, readLayer(dir.resolve("out/all.gpkg").toString(), "JZ").size());

        // An unreadable WKT and the unknown relation "Near" each fail their single data with the
        // log message given. Each uses a target file named after its relation so the outputs do
        // not collide.
        for (String[] bad : new String[][]{{"POLYGON((0 0,1", "Intersects", "几何图形错误"}, {wkt(0, 0, 1, 1), "Near", "数据提取异常"}}) {
            params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:1:DLG.BLD',targetName:'JZ',format:'GeoPackage'}]");
            params.setTargetFileName(bad[1]);
            params.setGeometry(bad[0]);
            params.setSrid(4490);
            params.setRelation(bad[1]);
            task = addAndRun(params);
            assertFinished(task, 0, -1);
            assertTrue(logs(task).contains(bad[2]), logs(task));
        }
    }

    @Test
    void customUnitOfVectorLayersWritesItsShapefilesWhenTheUnitEnds() {
        // a custom task whose unit holds vector layers
        ExportCustomTaskUnitDTO unit = new ExportCustomTaskUnitDTO();
        unit.setName("cust");
        List<ExportTaskLayerParams> layers = new ArrayList<>();
        // Two shapefile layers of one unit in out/cust: JZ with every building, and JZ_B with only
        // b.
        for (String condition : new String[]{null, "name = 'b'"}) {
            ExportTaskVectorParams layer = new ExportTaskVectorParams();
            layer.setDatasetId(dsKey + ":1:DLG.BLD");
            layer.setTargetName(condition == null ? "JZ" : "JZ_B");
            layer.setCondition(condition);
            layer.setFormat(ExportVectorFormatEnum.SHAPEFILE);
            layer.setTargetPath(dir.resolve("out/cust").toString());
            layers.add(layer);
        }
        unit.setTaskLayerParamsList(layers);
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(unique("自定义"));
        params.setDataType(ExportDataTypeEnum.Custom);
        ExportTask task = service.addTaskCustom(params, Collections.singletonList(unit));
        service.execute(task.getId());

        assertFinished(waitForTask(task.getId()), 1, 3, 1);
        assertEquals(3, readLayer(dir.resolve("out/cust").toString(), "JZ").size());
        assertEquals(Arrays.asList("b"), List.copyOf(features(dir.resolve("out/cust").toString(), "JZ_B").keySet()));
    }

    private void template(String id, String dataPhase, String targetName, String... fields) {
        // The generated "id" of the template layer links its fields. Every layer gets condition
        // name <> 'b'.
        KeyHolder key = new GeneratedKeyHolder();
        jdbcTemplate.update(c -> {
            PreparedStatement ps = c.prepareStatement("insert into tbdm_extracttemplatelayer (template_id, dataset_id, target_name, "
                    + "condition, data_phase) values (?,?,?,?,?)", new String[]{"id"});
            ps.setString(1, id);
            ps.setString(2, dsKey + ":1:DLG.BLD");
            ps.setString(3, targetName);
            ps.setString(4, "name <> 'b'");
            ps.setString(5, dataPhase);
            return ps;
        }, key);
        // fields come in triples of source field, target field and mapping code; for example,
        // "code","DM","DIC_BLD" maps code through DIC_BLD into DM.
        for (int i = 0; i < fields.length; i += 3) {
            jdbcTemplate.update("insert into tbdm_extracttemplatefield (layer_id, src_field_name, target_field_name, mapping_code) values (?,?,?,?)",
                    key.getKey().intValue(), fields[i], fields[i + 1], fields[i + 2]);
        }
    }

    @Test
    void extractByTemplateWritesMappedFieldsOfThePhases() {
        String id = unique("tpl");
        jdbcTemplate.update("insert into tbdm_extracttemplate (id, name) values (?, ?)", id, "模板");
        // Three template layers: JZ for 2024 with two field mappings, OLD for 2023, and NOMAP for
        // 2024 with none.
        template(id, "2024", "JZ", "NAME", "MC", null, "code", "DM", "DIC_BLD");
        template(id, "2023", "OLD", "name", "MC", null);
        template(id, "2024", "NOMAP");
        ExportParamsDTO params = params(ExportTypeEnum.GEOMETRY, "[]");
        params.setDataType(ExportDataTypeEnum.Extract);
        params.setExtractTemplateId(id);
        params.setDataPhaseArray(new String[]{"2024"});
        params.setGeometry(wkt(-1, -1, 4, 4));
        params.setSrid(4490);
        params.setRelation("Intersects");

        // Without extractFormat addTask refuses the task, and with phase 1999 no template layer
        // matches.
        assertEquals("请设置extractFormat参数", assertThrows(RuntimeException.class, () -> service.addTask(params)).getMessage());
        params.setExtractFormat(ExportVectorFormatEnum.SHAPEFILE);
        params.setTaskName(unique("抽取"));
        params.setDataPhaseArray(new String[]{"1999"});
        assertEquals("图层数量为0，请检查模板与时相！", assertThrows(RuntimeException.class, () -> service.addTask(params)).getMessage());
        params.setDataPhaseArray(new String[]{"2024"});
        // The colon in the task name is dropped from the output folder name, as the path used
        // below shows.
        params.setTaskName(unique("抽取:"));
        ExportTask task = addAndRun(params);

        // Phase 2024 picks JZ and NOMAP. JZ writes a and c, since the condition drops b, while
        // NOMAP fails for lack of field mappings.
        assertFinished(task, 0, 2, -1);
        Map<String, JSONObject> out = features(dir.resolve("out").resolve(params.getTaskName().replace(":", "")).toString(), "JZ");
        assertEquals(Arrays.asList("a", "c"), List.copyOf(out.keySet()));
        // Only mapped fields are written: name as MC and code as DM through DIC_BLD.
        assertEquals(new TreeMap<>(Map.of("MC", "a", "DM", "住宅", "bbox", out.get("a").get("bbox"))), new TreeMap<>(out.get("a")));
        assertTrue(logs(task).contains("未配置字段映射！"));
    }

    @Test
    void tableExportWritesRowsToXlsxXlsAndCsv() throws IOException {
        // Dataset type 2 reads DLG.BLD as a table. T1 renames name and maps code, T2 keeps only
        // code c2, T3 writes CSV, and T4 has no field list.
        ExportParamsDTO params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:2:DLG.BLD',targetName:'T1',format:'xlsx',"
                + "exportFields:[{sourceField:'name',targetField:'名称'},{sourceField:'code',codeMapDic:'DIC_BLD'}]},"
                + "{datasetId:'$ds:2:DLG.BLD',targetName:'T2',format:'xls',condition:\"code = 'c2'\",exportFields:[{sourceField:'name'}]},"
                + "{datasetId:'$ds:2:DLG.BLD',targetName:'T3',format:'csv',exportFields:[{sourceField:'name'},{sourceField:'order'}]},"
                + "{datasetId:'$ds:2:DLG.BLD',targetName:'T4',format:'xlsx'}]");
        params.setDataType(ExportDataTypeEnum.Table);
        params.setTargetFileName("tables");
        ExportTask task = addAndRun(params);

        assertFinished(task, 1, 3, 1, 3, 3);
        Path out = dir.resolve("out/tables");
        // headRowNumber(0) returns the header as the first row, so 4 rows are one header plus the
        // 3 buildings.
        List<Map<Integer, String>> rows = EasyExcel.read(out.resolve("T1.xlsx").toFile()).sheet().headRowNumber(0).doReadSync();
        Map<String, String> first = new TreeMap<>();
        // Pairs each header cell with the first data row by column index.
        rows.get(0).forEach((column, name) -> first.put(name, rows.get(1).get(column)));
        assertEquals(new TreeMap<>(Map.of("名称", "a", "code", "住宅")), first);
        assertEquals(4, rows.size());
        List<Map<Integer, String>> xls = EasyExcel.read(out.resolve("T2.xls").toFile()).sheet().headRowNumber(0).doReadSync();
        assertEquals(Arrays.asList("name", "b"), Arrays.asList(xls.get(0).get(0), xls.get(1).get(0)));
        assertEquals(2, xls.size());
        assertEquals(Arrays.asList("name,order", "a,1", "b,2", "c,3"), Files.readAllLines(out.resolve("T3.csv")));
        // a feature class with no field list keeps its geometries as WKT
        List<Map<Integer, String>> all = EasyExcel.read(out.resolve("T4.xlsx").toFile()).sheet().headRowNumber(0).doReadSync();
        assertEquals("geom", all.get(0).get(0));
        // Row 2 is the second feature, b, whose geometry is written as WKT in the first column.
        assertEquals("POLYGON ((2 0, 3 0, 3 1, 2 1, 2 0))", all.get(2).get(0));
    }
}
