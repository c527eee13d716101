// Stand-in for the platform's raster dataset: a raster file handled by GDAL's programs (to be written).
package com.garralin.adf.gis.raster.gdal;

import com.garralin.adf.gis.raster.IRasterDataset;

public class GdalRasterDataset implements IRasterDataset {
    public GdalRasterDataset(String path) {
    }

    @Override
    public boolean saveAs(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void closeRaster() {
    }
}
