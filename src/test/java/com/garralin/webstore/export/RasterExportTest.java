/*
 * Builds two GeoTIFFs with gdal_create and a GeoPackage layer of footprints in setup, and points a
 * uniquely keyed data source at it in the catalog. Each footprint names its file by absolute path
 * in urihash and carries a category and a frame number. Each test then runs one export and checks
 * the written files with gdalinfo's JSON, the per-data results and the joined log text.
 */
package com.garralin.webstore.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTypeEnum;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Raster export from a mosaic dataset (footprints in a GeoPackage of the catalog) by range, by frame
 * geometries and by frame, checked on the written rasters with gdalinfo.
 */
class RasterExportTest extends ExportTestSupport {
    @Resource
    private ExportTaskDataDao taskDataDao;
    /**
     * Inserts and removes the metadata row that the frame export reads.
     */
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * A fragment of gdalinfo's WKT that matches the EPSG:4490 datum.
     */
    private static final String CGCS2000 = "DATUM[\"China 2000\"";

    /**
     * Unique per test, so each test's catalog entry and metadata rows key off a name of their own.
     */
    private String dsKey;
    private Path img;

    /** EPSG:4490 rasters of 100×100 pixels of 0.01°: img_a (116,39)-(117,40) all 10, frame H50; img_b (117,39)-(118,40) all 20, H51;
     * footprints of a non-raster: BAD (category 1) and img_c over img_a (category 2, so never read). */
    @BeforeEach
    void source() throws IOException {
        img = Files.createDirectories(dir.resolve("img"));
        raster("img_a", 10, 116);
        raster("img_b", 20, 117);
        // bad.tif gives frame BAD a footprint over a file that cannot be read as a raster.
        Files.write(img.resolve("bad.tif"), "not a raster".getBytes());
        Files.write(img.resolve("img_c.tif"), "other file".getBytes());
        Path gpkg = dir.resolve("src.gpkg");
        // The BAD footprint lies at x 120..121, away from both rasters; the failing range test
        // uses it.
        writeLayer(gpkg, "DOM", 4490, "[" + footprint("img_a.tif", 1, "H50", 116) + "," + footprint("img_b.tif", 1, "H51", 117)
                + "," + footprint("bad.tif", 1, "BAD", 120) + "," + footprint("img_c.tif", 2, "H50", 116) + "]");
        dsKey = unique("dom");
        // invalidValue 0 never occurs in the burned values 10 and 20, so band min and max stay
        // those values.
        writeCatalog(JSON.parseObject("{dataSources:{'" + dsKey + "':'" + gpkg + "'},datasets:[{id:'" + dsKey
                + ":3:DOM',name:'DOM',type:3,rasterInfo:{invalidValue:[0]}}]}"));
    }

    /** A GeoTIFF with a .tfw and, from its statistics, an .aux.xml. */
    private void raster(String name, int value, int x) {
        String tif = img.resolve(name + ".tif").toString();
        // 100 pixels over one degree gives 0.01° pixels; TFW=YES writes the .tfw side file.
        run("gdal_create", "-of", "GTiff", "-outsize", "100", "100", "-ot", "Byte", "-burn", String.valueOf(value),
                "-a_srs", "EPSG:4490", "-a_ullr", String.valueOf(x), "40", String.valueOf(x + 1), "39", "-co", "TFW=YES", tif);
        // -stats makes GDAL save the statistics in a .aux.xml beside the file, the third side file
        // the copy test compares.
        run("gdalinfo", "-stats", tif);
    }

    private String footprint(String file, int category, String frame, double x) {
        return String.format("{\"type\":\"Feature\",\"properties\":{\"urihash\":\"%s\",\"category\":%d,\"F_FRAME\":\"%s\"},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[%s,39],[%s,39],[%s,40],[%s,40],[%s,39]]]}}",
                img.resolve(file), category, frame, x, x + 1, x + 1, x, x);
    }

    private ExportParamsDTO params(ExportTypeEnum type, String layers) {
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(unique("影像"));
        params.setDataType(ExportDataTypeEnum.Raster);
        params.setExportType(type);
        params.setTargetPath(dir.resolve("out").toString());
        // Substitutes the data source key, then parses and reserialises to turn the quoted-key
        // shorthand into strict JSON.
        params.setLayerListStr(JSON.parseArray(layers.replace("$ds", dsKey)).toJSONString());
        return params;
    }

    /** The task's data results in order. */
    private int[] results(ExportTask task) {
        return taskDataDao.queryById(task.getId()).stream().mapToInt(ExportTaskData::getResult).toArray();
    }

    private String logs(ExportTask task) {
        // Nulls are passed for both filters, and every log line is joined so assertion messages
        // show them all.
        return service.getLogs(task.getId(), null, null).stream().map(ExportTaskLog::getContent).collect(Collectors.joining("\n"));
    }

    /** gdalinfo -json -mm of the output, checked for driver, reference name, pixel size, corners and band min/max. */
    private static void assertRaster(Path file, String driver, String reference, double pixel, double[] corners, double min, double max) {
        // -mm makes gdalinfo compute computedMin and computedMax for each band.
        JSONObject info = JSON.parseObject(run("gdalinfo", "-json", "-mm", file.toString()));
        assertEquals(driver, info.getString("driverShortName"));
        assertTrue(info.getJSONObject("coordinateSystem").getString("wkt").contains(reference), reference);
        JSONArray transform = info.getJSONArray("geoTransform");
        // geoTransform[1] is pixel width and [5] the negative pixel height, checked to a relative
        // 1e-4.
        assertEquals(pixel, transform.getDoubleValue(1), pixel * 1e-4);
        assertEquals(-pixel, transform.getDoubleValue(5), pixel * 1e-4);
        JSONObject cc = info.getJSONObject("cornerCoordinates");
        double[] actual = {cc.getJSONArray("lowerLeft").getDoubleValue(0), cc.getJSONArray("lowerLeft").getDoubleValue(1),
                cc.getJSONArray("upperRight").getDoubleValue(0), cc.getJSONArray("upperRight").getDoubleValue(1)};
        // Corners may be off by up to one pixel.
        assertArrayEquals(corners, actual, pixel);
        JSONObject band = info.getJSONArray("bands").getJSONObject(0);
        assertEquals(min, band.getDoubleValue("computedMin"));
        assertEquals(max, band.getDoubleValue("computedMax"));
    }

    @Test
    void rangeGivenInOneReferenceIsCutMosaickedReprojectedAndResampled() {
        // the range x 116.5..117.5, y 39.2..39.8 given in EPSG:4326 crosses both rasters (not img_c: category 2); out in EPSG:3857 at 500 m
        ExportParamsDTO params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:3:DOM',targetName:'R1',format:'TIFF'}]");
        params.setGeometry(wkt(116.5, 39.2, 117.5, 39.8));
        params.setSrid(4326);
        params.setTargetSrid(3857);
        params.setSampleInterval(500.0);
        ExportTask task = addAndRun(params);

        assertEquals(1, task.getResult(), logs(task));
        // Metres per degree of longitude on the Web Mercator sphere, about 111319.5, so x = lon ×
        // m.
        double m = 20037508.342789244 / 180;
        // The range covers both rasters, so the band spans 10 to 20.
        assertRaster(dir.resolve("out/R1.tif"), "GTiff", "WGS 84 / Pseudo-Mercator", 500, new double[]{116.5 * m, mercator(39.2), 117.5 * m, mercator(39.8)}, 10, 20);
    }

    private static double mercator(double lat) {
        // Spherical Mercator northing; for example, 39.2° gives about 4.75 million metres.
        return 6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    @Test
    void frameGeometriesAreCutInTheSourceReferenceWithMetresTurnedIntoDegrees() {
        ExportParamsDTO params = params(ExportTypeEnum.FRAME, "[{datasetId:'$ds:3:DOM',targetName:'DOM',format:'IMAGE'}]");
        // The frame geometry T1 lies wholly inside img_a.
        params.setFrameAndGeometrys(JSON.parseArray("[{mapNumber:'T1',geometry:'" + wkt(116.25, 39.25, 116.75, 39.75) + "'}]",
                SysIndexLayerQueryResultDTO.class));
        params.setSrid(4490);
        params.setSampleInterval(1000.0);
        ExportTask task = addAndRun(params);

        assertEquals(1, task.getResult(), logs(task));
        // 1000 m over the equatorial circumference 2π·6378137 gives about 0.008983° per pixel.
        double degrees = 1000 / (2 * Math.PI * 6378137) * 360;
        // The IMAGE format is written by the HFA driver as .img, under the layer's target folder.
        assertRaster(dir.resolve("out/DOM/T1.img"), "HFA", CGCS2000, degrees, new double[]{116.25, 39.25, 116.75, 39.75}, 10, 10);
    }

    @Test
    void frameCopiesTheFileWithItsSideFilesUnderTheFrameNameOrConvertsIt() throws IOException {
        Path meta = Files.createDirectories(dir.resolve("meta"));
        Files.write(meta.resolve("H50.txt"), "H50元数据".getBytes("UTF-8"));
        // Links frame H50 of this data source and dataset to the metadata file; the row is deleted
        // at the end of the test.
        jdbcTemplate.update("insert into tbdm_inputspatialdata (ds_key, dataset_name, map_no, metadata_path) values (?,?,?,?)",
                dsKey, "DOM", "H50", meta.resolve("H50.txt").toString());
        // Two layers of the same dataset: TIFF is expected as a plain copy, and GRID as a
        // conversion to AAIGrid.
        ExportParamsDTO params = params(ExportTypeEnum.FRAME, "[{datasetId:'$ds:3:DOM',targetName:'DOM',format:'TIFF'},"
                + "{datasetId:'$ds:3:DOM',targetName:'ASC',format:'GRID'}]");
        // img_c also has frame H50, but category 2, so only img_a is expected.
        params.setFrames(Arrays.asList("H50"));
        params.setWithMetaData(true);
        ExportTask task = addAndRun(params);

        assertEquals(1, task.getResult(), logs(task));
        Path out = dir.resolve("out/DOM");
        // The copy and its .tfw and .aux.xml must be byte-identical, renamed after the frame.
        for (String ext : new String[]{".tif", ".tfw", ".tif.aux.xml"}) {
            assertArrayEquals(Files.readAllBytes(img.resolve("img_a" + ext)), Files.readAllBytes(out.resolve("H50" + ext)), ext);
        }
        assertEquals("H50元数据", Files.readString(out.resolve("元数据/H50.txt")));
        // The grid is written without an extension and keeps img_a's extent and 0.01° pixels.
        assertRaster(dir.resolve("out/ASC/H50"), "AAIGrid", CGCS2000, 0.01, new double[]{116, 39, 117, 40}, 10, 10);
        jdbcTemplate.update("delete from tbdm_inputspatialdata where ds_key = ?", dsKey);
    }

    @Test
    void noFootprintUnreadableFileAndBadRangeFailOnlyTheirData() {
        ExportParamsDTO params = params(ExportTypeEnum.FRAME, "[{datasetId:'$ds:3:DOM',targetName:'DOM',format:'IMAGE'}]");
        // NONE has no footprint, BAD points at a non-raster, and H51 is valid, so the results in
        // order are 0, 0, 1.
        params.setFrames(Arrays.asList("NONE", "BAD", "H51"));
        ExportTask task = addAndRun(params);
        assertEquals(0, task.getResult());
        assertArrayEquals(new int[]{0, 0, 1}, results(task));
        assertTrue(logs(task).contains("未查询到数据") && logs(task).contains("影像另存为失败"), logs(task));
        assertTrue(Files.exists(dir.resolve("out/DOM/H51.img")));

        // A malformed WKT, then a range over the BAD footprint only; each must leave one failed
        // data and its expected log text.
        for (String[] bad : new String[][]{{"POLYGON((0 0,1", "几何图形错误"}, {wkt(120.2, 39.2, 120.8, 39.8), "裁剪失败"}}) {
            params = params(ExportTypeEnum.GEOMETRY, "[{datasetId:'$ds:3:DOM',targetName:'R2',format:'TIFF'}]");
            params.setGeometry(bad[0]);
            params.setSrid(4490);
            task = addAndRun(params);
            assertArrayEquals(new int[]{0}, results(task));
            assertTrue(logs(task).contains(bad[1]), logs(task));
        }
    }
}
