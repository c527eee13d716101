/*
 * Checks tile export end to end. GDAL builds a source MBTiles of levels 8 to 10, which the catalog
 * registers as dataset ds1:4:img. Two Tile tasks then write into the same four stores, one per
 * format, with the second adding a level-11 layer that must fail alone. Each store is read twice,
 * from its files as the format lays them out (storedTiles) and through the product's ITileDataset
 * (open). Both reads are compared with the source tiles that meets selects. All tile maps are
 * keyed "level/row/col", with rows counted from the top.
 */
package com.garralin.webstore.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetRenderDTO;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.webstore.datamodel.util.TileUtil;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskLogDao;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tiles of a GDAL-made MBTiles (levels 8 to 10 around the origin of web mercator, so that ranges
 * cross bundle edges) exported through the service into each target format, twice into the same stores.
 */
public class TileExportTest extends ExportTestSupport {
    /**
     * Half the width of the web mercator world in metres; x and y run from −HALF to HALF.
     */
    private static final double HALF = 20037508.342789244;
    /**
     * Each format is also the layer's target name and the store's folder name; the MBTiles store
     * becomes MBTiles.mbtiles.
     */
    private static final String[] FORMATS = {"Guobiao", "ArcGISExploded", "ArcGISCompact", "MBTiles"};

    @Resource
    private ExportTaskDataDao taskDataDao;
    @Resource
    private ExportTaskLogDao taskLogDao;

    /** No HTTP request: the service works as the default user. */
    @BeforeEach
    void noRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void exportsTheRangeIntoEachFormatAndWidensTheStores() throws Exception {
        Path source = dir.resolve("src.mbtiles");
        makeSource(source);
        writeCatalog(new JSONObject().fluentPut("datasets", List.of(new JSONObject().fluentPut("id", "ds1:4:img").fluentPut("name", "img")
                .fluentPut("type", 4).fluentPut("render", new JSONObject().fluentPut("url", source.toString())))));
        // Ranges as xmin, ymin, xmax, ymax in metres. Together they span −55000, −50000 to 50000,
        // 45000, the extent expected of every store.
        double[] first = {-30000, -20000, 50000, 45000};
        double[] second = {-55000, -50000, -10000, 5000};

        // The first task writes levels 9 and 10 of the first range, and the second writes level 8
        // of the second range into the same stores, plus the level-11 layer.
        ExportTask task = addAndRun(params(first, List.of(9, 10), false));
        assertEquals(1, task.getResult());
        task = addAndRun(params(second, List.of(8), true));
        // the layer asking for level 11, which the source lacks, fails alone
        for (ExportTaskData data : taskDataDao.queryById(task.getId())) {
            boolean beyond = data.getDataName().startsWith("第11级");
            assertEquals(8, data.getStatus());
            assertEquals(beyond ? 0 : 1, data.getResult(), data.getDataName());
            String log = taskLogDao.queryByTaskDataId(data.getId()).stream().map(l -> l.getContent()).collect(Collectors.joining("\n"));
            assertEquals(beyond, log.contains("超出层级范围"), log);
        }

        Map<String, byte[]> expected = new TreeMap<>();
        // The expected tiles are those of levels 9 and 10 that meet the first range, plus those of
        // level 8 that meet the second.
        mbtiles(source).forEach((key, data) -> {
            int[] t = Arrays.stream(key.split("/")).mapToInt(Integer::parseInt).toArray();
            if (t[0] >= 9 && meets(first, t) || t[0] == 8 && meets(second, t)) {
                expected.put(key, data);
            }
        });
        // Guards against ranges that select almost nothing or the whole source.
        assertTrue(expected.size() > 10 && expected.size() < mbtiles(source).size());
        for (String format : FORMATS) {
            Path store = dir.resolve(format.equals("MBTiles") ? "MBTiles.mbtiles" : format);
            Map<String, byte[]> stored = storedTiles(format, store);
            // Compared per format: same key set, same bytes from the files, and same bytes from
            // the dataset.
            assertEquals(expected.keySet(), stored.keySet(), format);
            ITileDataset dataset = open(store);
            try {
                for (String key : expected.keySet()) {
                    int[] t = Arrays.stream(key.split("/")).mapToInt(Integer::parseInt).toArray();
                    assertArrayEquals(expected.get(key), stored.get(key), format + " " + key);
                    assertArrayEquals(expected.get(key), dataset.getTile(t[0], t[1], t[2]).getData(), format + " " + key);
                }
                TileMeta meta = dataset.getTileMeta();
                // After both tasks the metadata covers levels 8 to 10 and the union of both
                // ranges.
                assertEquals(List.of(8, 9, 10), meta.getLevels(), format);
                assertEquals(8, meta.getStartLevel());
                assertEquals(10, meta.getEndLevel());
                assertArrayEquals(new double[]{-55000, -50000, 50000, 45000},
                        new double[]{meta.getXmin(), meta.getYmin(), meta.getXmax(), meta.getYmax()}, 1e-6, format);
            } finally {
                dataset.getDataSource().close();
            }
        }
        // GDAL reads the MBTiles store: its merged extent, and levels 8 and 9 as overviews of level 10
        JSONObject info = JSON.parseObject(run("gdalinfo", "-json", dir.resolve("MBTiles.mbtiles").toString()));
        assertEquals("MBTiles", info.getString("driverShortName"));
        assertArrayEquals(new double[]{-55000, 45000}, info.getJSONObject("cornerCoordinates").getJSONArray("upperLeft")
                .stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray(), 1e-3);
        assertEquals(2, info.getJSONArray("bands").getJSONObject(0).getJSONArray("overviews").size());
    }

    /** A 800×800 grid of varying values over ±60 km in EPSG:3857, tiled by GDAL at level 10, with levels 9 and 8 added. */
    private static void makeSource(Path mbtiles) throws Exception {
        // An ESRI ASCII grid of 800 × 150 m cells from −60000, so it spans −60000..60000 on both
        // axes. The values taken modulo 251 vary from cell to cell and fit the Byte type, so
        // neighbouring tiles differ.
        StringBuilder grid = new StringBuilder("ncols 800\nnrows 800\nxllcorner -60000\nyllcorner -60000\ncellsize 150\n");
        for (int i = 0; i < 800; i++) {
            for (int j = 0; j < 800; j++) {
                grid.append((i * 7 + j * 13) % 251).append(j < 799 ? ' ' : '\n');
            }
        }
        Path asc = mbtiles.resolveSibling("src.asc");
        Files.write(asc, grid.toString().getBytes(StandardCharsets.US_ASCII));
        // GDAL tiles the grid as EPSG:3857 at a single zoom level.
        run("gdal_translate", "-q", "-of", "MBTiles", "-ot", "Byte", "-a_srs", "EPSG:3857", asc.toString(), mbtiles.toString());
        // Overview factors 2 and 4 add the two coarser levels.
        run("gdaladdo", "-q", "-r", "nearest", mbtiles.toString(), "2", "4");
    }

    /** One layer per format into the stores named after the formats, and one asking for level 11. */
    private ExportParamsDTO params(double[] range, List<Integer> levels, boolean beyond) {
        // One layer per format with the given levels. When beyond is set, a Guobiao layer asking
        // for level 11 writes into a store named "beyond".
        List<JSONObject> layers = new ArrayList<>();
        for (String format : FORMATS) {
            layers.add(layer(format, format, levels));
        }
        if (beyond) {
            layers.add(layer("beyond", "Guobiao", List.of(11)));
        }
        ExportParamsDTO params = new ExportParamsDTO();
        params.setTaskName(unique("tiles"));
        params.setDataType(ExportDataTypeEnum.Tile);
        // The rectangle of the range as a closed WKT ring; the positional specifiers reuse each
        // coordinate, going xmin,ymin → xmax,ymin → xmax,ymax → xmin,ymax → start.
        params.setGeometry(String.format("POLYGON((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f))", range[0], range[1], range[2], range[3]));
        params.setTargetPath(dir.toString());
        params.setLayerListStr(JSON.toJSONString(layers));
        return params;
    }

    private static JSONObject layer(String targetName, String format, List<Integer> levels) {
        return new JSONObject().fluentPut("datasetId", "ds1:4:img").fluentPut("targetName", targetName)
                .fluentPut("format", format).fluentPut("tileLevels", new ArrayList<>(levels));
    }

    /** Whether the tile level/row/col has an area in common with the range. */
    private static boolean meets(double[] range, int[] tile) {
        // span is the tile width at that level; at level 10 it is 2·HALF/1024 ≈ 39135.76 m. Column
        // 511 then spans −39135.76..0 and meets the first range (−30000..50000), while column 510
        // ends at −39135.76 and does not. The comparisons are strict, so a tile that only shares
        // an edge with the range is left out.
        double span = 2 * HALF / (1 << tile[0]);
        double xmin = tile[2] * span - HALF;
        double ymax = HALF - tile[1] * span;
        return xmin < range[2] && xmin + span > range[0] && ymax > range[1] && ymax - span < range[3];
    }

    /** The tiles of an MBTiles file by level/row/col, rows counted from the top. */
    private static Map<String, byte[]> mbtiles(Path file) throws Exception {
        Map<String, byte[]> tiles = new TreeMap<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            ResultSet rs = connection.createStatement().executeQuery("SELECT zoom_level, tile_column, tile_row, tile_data FROM tiles");
            while (rs.next()) {
                // MBTiles counts rows from the bottom, so they are flipped as 2^z − 1 − tile_row;
                // at zoom 8, tile_row 128 becomes row 127.
                tiles.put(rs.getInt(1) + "/" + ((1 << rs.getInt(1)) - 1 - rs.getInt(3)) + "/" + rs.getInt(2), rs.getBytes(4));
            }
        }
        return tiles;
    }

    /** The tiles of a store, read from its files as the formats lay them out. */
    private static Map<String, byte[]> storedTiles(String format, Path store) throws Exception {
        if (format.equals("MBTiles")) {
            return mbtiles(store);
        }
        Map<String, byte[]> tiles = new TreeMap<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(store)) {
            // Every regular file except tilemeta.json is a tile or a bundle.
            files = walk.filter(Files::isRegularFile).filter(f -> !f.endsWith("tilemeta.json")).collect(Collectors.toList());
        }
        for (Path file : files) {
            // The relative path is split on "/" and "." into level, row and column parts plus the
            // extension.
            String[] p = store.relativize(file).toString().split("[/.]");
            byte[] bytes = Files.readAllBytes(file);
            if (format.equals("Guobiao")) {
                // Guobiao files are laid out as level/row/col, in decimal.
                tiles.put(p[0] + "/" + p[1] + "/" + p[2], bytes);
            } else if (format.equals("ArcGISExploded")) {
                // Exploded files are laid out as Lzz/Rrrrr/Ccccc, with the level in decimal and
                // the row and column in hex after their letter.
                tiles.put(Integer.parseInt(p[1].substring(1)) + "/" + Integer.parseInt(p[2].substring(1), 16) + "/"
                        + Integer.parseInt(p[3].substring(1), 16), bytes);
            } else {
                // _alllayers/Lzz/RrrrrCcccc.bundle: 64-byte header, 128×128 entries of 40-bit offset and 24-bit size
                assertEquals("bundle", p[3]);
                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                // The bundle name Rrrrr Cccc gives in hex the row and column of the bundle's first
                // tile; entry i belongs to row row0 + i/128 and column col0 + i%128.
                int row0 = Integer.parseInt(p[2].substring(1, 5), 16);
                int col0 = Integer.parseInt(p[2].substring(6), 16);
                for (int i = 0; i < 128 * 128; i++) {
                    long entry = buffer.getLong(64 + 8 * i);
                    int offset = (int) (entry & 0xFFFFFFFFFFL);
                    int size = (int) (entry >>> 40);
                    if (size > 0) {
                        // Each tile's size is also stored in the 4 bytes before its data, and the
                        // check compares the two.
                        assertEquals(size, buffer.getInt(offset - 4));
                        tiles.put(Integer.parseInt(p[1].substring(1)) + "/" + (row0 + i / 128) + "/" + (col0 + i % 128),
                                Arrays.copyOfRange(bytes, offset, offset + size));
                    }
                }
            }
        }
        return tiles;
    }

    /** Opens a store as the product opens a tile dataset of the catalog. */
    private static ITileDataset open(Path store) {
        DatasetDTO dataset = new DatasetDTO();
        dataset.setName("out");
        dataset.setRender(new DatasetRenderDTO());
        dataset.getRender().setUrl(store.toString());
        // The store is opened from just its path in the render URL, the same way the service reads
        // a catalog tile dataset.
        return TileUtil.convertTileDataset(dataset);
    }
}
