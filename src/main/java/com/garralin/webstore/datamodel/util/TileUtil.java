/*
 * Static helpers for tile data. One opens a tile dataset from its render URL by choosing the
 * matching tile source format. The other splits a map extent into pieces aligned to
 * 128-by-128-tile bundles at one level. The class holds no state and cannot be instantiated.
 */
package com.garralin.webstore.datamodel.util;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileDataSource;
import com.garralin.adf.gis.tile.guobiao.GuoBiaoTileDataSource;
import com.garralin.adf.gis.tile.mbtiles.MBTilesTileDataSource;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.adf.gis.tile.meta.TileRange;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.meta.TileTransform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 瓦片工具
 */
public final class TileUtil {
    /**
     * bundle的行列数
     */
    private static final int BUNDLE_SIZE = 128;

    private TileUtil() {
    }

    /**
     * 打开瓦片数据集：render.url为瓦片库路径，.mbtiles为MBTiles，含_alllayers为ArcGIS，否则为国标
     *
     * @param datasetDTO 瓦片数据集
     * @return 瓦片数据集
     */
    public static ITileDataset convertTileDataset(DatasetDTO datasetDTO) {
        // A dataset without render settings is treated the same as one whose render URL is null.
        String url = datasetDTO.getRender() == null ? null : datasetDTO.getRender().getUrl();
        if (url == null) {
            throw new RuntimeException(String.format("瓦片数据集[%s]没有瓦片路径", datasetDTO.getName()));
        }
        ITileDataSource dataSource;
        // The format is decided in this order: a .mbtiles suffix in any letter case, then an
        // _alllayers directory on disk, and GuoBiao for anything else.
        if (url.toLowerCase().endsWith(".mbtiles")) {
            dataSource = new MBTilesTileDataSource(url);
        } else if (new File(url, "_alllayers").isDirectory()) {
            dataSource = new ArcGISTileDataSource(url);
        } else {
            dataSource = new GuoBiaoTileDataSource(url);
        }
        // getDataset is only tried after connect succeeds. A failed connect and an unknown dataset
        // name both close the source and throw, so a returned dataset always comes from a
        // connected source.
        ITileDataset tileDataset = dataSource.connect() ? dataSource.getDataset(datasetDTO.getName()) : null;
        if (tileDataset == null) {
            dataSource.close();
            throw new RuntimeException(String.format("瓦片数据集[%s]打开失败：%s", datasetDTO.getName(), url));
        }
        return tileDataset;
    }

    /**
     * 按bundle（128×128瓦片）分割范围，每个与范围相交的bundle一个子范围，裁切到范围内
     *
     * @param tileSchema 瓦片方案
     * @param level      级别
     * @param extent     范围
     * @return 子范围列表
     */
    public static List<MapExtent> parseToBundleMultiPartExtent(TileSchema tileSchema, int level, MapExtent extent) {
        // Converts the extent to the tile rows and columns it covers at this level.
        TileRange range = TileTransform.worldToTile(extent, level, tileSchema);
        List<MapExtent> parts = new ArrayList<>();
        int lastRow = range.getFirstRow() + range.getRowCount() - 1;
        int lastCol = range.getFirstCol() + range.getColCount() - 1;
        // floorDiv turns tile indexes into bundle indexes. For example, rows 100 to 300 fall in
        // bundle rows 0 to 2, because 100/128=0 and 300/128=2. Unlike /, floorDiv also puts
        // negative indexes into the lower bundle.
        for (int row = Math.floorDiv(range.getFirstRow(), BUNDLE_SIZE); row <= Math.floorDiv(lastRow, BUNDLE_SIZE); row++) {
            for (int col = Math.floorDiv(range.getFirstCol(), BUNDLE_SIZE); col <= Math.floorDiv(lastCol, BUNDLE_SIZE); col++) {
                // Each bundle's world extent is intersected with the requested extent, so together
                // the parts cover the request without reaching past it.
                MapExtent bundle = TileTransform.tileToWorld(new TileRange(col * BUNDLE_SIZE, row * BUNDLE_SIZE, BUNDLE_SIZE, BUNDLE_SIZE), level, tileSchema);
                parts.add(new MapExtent(Math.max(bundle.getMinX(), extent.getMinX()), Math.max(bundle.getMinY(), extent.getMinY()),
                        Math.min(bundle.getMaxX(), extent.getMaxX()), Math.min(bundle.getMaxY(), extent.getMaxY())));
            }
        }
        return parts;
    }
}
