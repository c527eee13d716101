// Stand-in for the platform's IRasterDataset: a raster file that can be saved in another format.
package com.garralin.adf.gis.raster;

public interface IRasterDataset {
    boolean saveAs(String path);

    void closeRaster();
}
