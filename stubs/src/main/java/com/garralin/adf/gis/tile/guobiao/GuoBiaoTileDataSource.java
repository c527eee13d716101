// Stand-in for the platform's GuoBiaoTileDataSource (to be written).
package com.garralin.adf.gis.tile.guobiao;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;

public class GuoBiaoTileDataSource implements ITileDataSource {
    public GuoBiaoTileDataSource(String path) {
    }

    @Override
    public boolean connect() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITileDataset getDataset(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITileDataset createDataset(TileMeta meta) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }
}
