// Stand-in for the platform's ITileDataset: tiles by level, row and column.
package com.garralin.adf.gis.tile;

public interface ITileDataset {
    TileMeta getTileMeta();

    TileData getTile(int level, int row, int col);

    void writeTile(TileData tileData, boolean overwrite);

    void startWrite();

    void commitWrite(boolean commit);

    void updateTileMeta(TileMeta meta);

    ITileDataSource getDataSource();
}
