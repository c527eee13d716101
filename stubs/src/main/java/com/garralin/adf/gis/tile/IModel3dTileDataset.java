// Stand-in for the platform's IModel3dTileDataset: a 3D Tiles tileset read tile by tile.
package com.garralin.adf.gis.tile;

import com.garralin.adf.gis.basic.geometry.IGeometry;

public interface IModel3dTileDataset extends ITileDataset {
    void setGeometryFilter(IGeometry geometry);

    void resetReading();

    TileData nextTileData();
}
