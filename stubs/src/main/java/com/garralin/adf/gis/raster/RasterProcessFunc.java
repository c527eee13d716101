// Stand-in for the platform's RasterProcessFunc (to be written).
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.util.List;

public final class RasterProcessFunc {
    private RasterProcessFunc() {
    }

    public static boolean clipRasterFile(List<String> files, String output, IGeometry geometry, Integer srid, double resolution, Double noData) {
        throw new UnsupportedOperationException();
    }
}
