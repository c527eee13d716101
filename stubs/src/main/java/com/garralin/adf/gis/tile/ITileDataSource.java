// Stand-in for the platform's ITileDataSource: a tile store at one path, holding one tile set.
package com.garralin.adf.gis.tile;

public interface ITileDataSource {
    boolean connect();

    /** The tile set stored here, or null when there is none. */
    ITileDataset getDataset(String name);

    ITileDataset createDataset(TileMeta meta);

    void close();
}
