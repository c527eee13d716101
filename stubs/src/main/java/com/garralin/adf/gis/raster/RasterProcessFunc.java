// Stand-in for the platform's RasterProcessFunc: gdalwarp cuts, mosaics, reprojects and resamples raster files.
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.raster.gdal.GdalRasterDataset;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.FileSystemUtils;

public final class RasterProcessFunc {
    private RasterProcessFunc() {
    }

    /**
     * Mosaics the files cut to the geometry (given in srid) into the output, in that srid, with square pixels of
     * the resolution when it is above 0 and the no-data value when given; the output's driver goes by its extension.
     * False on failure.
     */
    public static boolean clipRasterFile(List<String> files, String output, IGeometry geometry, Integer srid, double resolution, Double noData) {
        File dir = null;
        try {
            dir = Files.createTempDirectory("clip").toFile();
            // a CSV cutline with a WKT column; its reference is read from the .prj beside it
            File cutline = new File(dir, "cutline.csv");
            Files.writeString(cutline.toPath(), "id,WKT\n1,\"" + geometry.toWkt() + "\"\n");
            List<String> command = new ArrayList<>(Arrays.asList("gdalwarp", "-q", "-of", "GTiff", "-cutline", cutline.getPath(), "-crop_to_cutline"));
            if (srid != null && srid > 0) {
                Files.writeString(new File(dir, "cutline.prj").toPath(), "EPSG:" + srid);
                command.addAll(Arrays.asList("-t_srs", "EPSG:" + srid));
            }
            if (resolution > 0) {
                command.addAll(Arrays.asList("-tr", String.valueOf(resolution), String.valueOf(resolution)));
            }
            if (noData != null) {
                command.addAll(Arrays.asList("-srcnodata", String.valueOf(noData), "-dstnodata", String.valueOf(noData)));
            }
            command.addAll(files);
            String warped = new File(dir, "warped.tif").getPath();
            command.add(warped);
            return new ProcessBuilder(command).inheritIO().start().waitFor() == 0 && new GdalRasterDataset(warped).saveAs(output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (dir != null) {
                FileSystemUtils.deleteRecursively(dir);
            }
        }
    }
}
