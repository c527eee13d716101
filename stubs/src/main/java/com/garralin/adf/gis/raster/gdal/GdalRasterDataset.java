// Stand-in for the platform's raster dataset: a raster file that gdal_translate converts.
package com.garralin.adf.gis.raster.gdal;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.gis.raster.IRasterDataset;

import java.io.IOException;

public class GdalRasterDataset implements IRasterDataset {
    private final String path;

    public GdalRasterDataset(String path) {
        this.path = path;
    }

    /**
     * Driver by the target's extension: .img HFA, none Arc/Info ASCII grid (GDAL writes no binary grid), else GTiff.
     * False on failure.
     */
    @Override
    public boolean saveAs(String path) {
        String ext = FileUtil.getExtension(path).toLowerCase();
        String driver = ext.equals(".img") ? "HFA" : ext.isEmpty() ? "AAIGrid" : "GTiff";
        try {
            return new ProcessBuilder("gdal_translate", "-q", "-of", driver, this.path, path).inheritIO().start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Nothing is held open. */
    @Override
    public void closeRaster() {
    }
}
