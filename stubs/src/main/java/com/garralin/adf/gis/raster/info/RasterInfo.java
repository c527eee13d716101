// Stand-in for the platform's raster info of a mosaic dataset: storage and no-data values.
package com.garralin.adf.gis.raster.info;

public class RasterInfo {
    private RasterStorageInfo storageInfo;
    private double[] invalidValue;

    public RasterStorageInfo getStorageInfo() {
        return storageInfo;
    }

    public void setStorageInfo(RasterStorageInfo storageInfo) {
        this.storageInfo = storageInfo;
    }

    public double[] getInvalidValue() {
        return invalidValue;
    }

    public void setInvalidValue(double[] invalidValue) {
        this.invalidValue = invalidValue;
    }
}
