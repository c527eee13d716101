// Stand-in for the platform's ArcGISTileDataSource (to be written).
package com.garralin.adf.gis.tile.arcgis;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;

public class ArcGISTileDataSource implements ITileDataSource {
    public ArcGISTileDataSource(String path) {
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
