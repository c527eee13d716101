// Stand-in for the platform's Model3dTileDataSource (to be written).
package com.garralin.adf.gis.tile.model3d;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;

public class Model3dTileDataSource implements ITileDataSource {
    public Model3dTileDataSource(String path) {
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
