package com.garralin.webstore.datamodel.util;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.adf.gis.tile.meta.TileSchema;

import java.util.List;

/**
 * 瓦片工具（待实现）
 */
public final class TileUtil {
    private TileUtil() {
    }

    public static ITileDataset convertTileDataset(DatasetDTO datasetDTO) {
        throw new UnsupportedOperationException();
    }

    public static List<MapExtent> parseToBundleMultiPartExtent(TileSchema tileSchema, int level, MapExtent extent) {
        throw new UnsupportedOperationException();
    }
}
