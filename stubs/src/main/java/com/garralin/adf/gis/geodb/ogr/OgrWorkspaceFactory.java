// Stand-in for the platform's OgrWorkspaceFactory: local file workspaces; Shapefile folders and FileGDBs are
// staged in a temporary GeoPackage and written by GDAL's ogr2ogr when the workspace closes.
package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.gpkg.GpkgWorkspace;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.FileSystemUtils;

public class OgrWorkspaceFactory {
    private static final String SHAPEFILE = "ESRI Shapefile";
    private static final String FILE_GDB = "OpenFileGDB";

    /** A GeoPackage file, a FileGDB (X.gdb) or a folder of Shapefiles; null when there is none. */
    public IFeatureWorkspace openLocalFileWorkspace(String path) {
        File file = new File(path);
        if (path.toLowerCase().endsWith(".gpkg")) {
            return file.isFile() ? new GpkgWorkspace(path, null) : null;
        }
        return file.isDirectory() ? staged(path, path.toLowerCase().endsWith(".gdb") ? FILE_GDB : SHAPEFILE, true) : null;
    }

    public IFeatureWorkspace createFileGDBWorkspace(String path) {
        return staged(path, FILE_GDB, false);
    }

    public IFeatureWorkspace createGeoPackageWorkspace(String path) {
        return new GpkgWorkspace(path, null);
    }

    public IFeatureWorkspace createShpfileWorkspace(String path) {
        return staged(path, SHAPEFILE, false);
    }

    private static IFeatureWorkspace staged(String path, String driver, boolean existing) {
        File staging = new File(GpkgWorkspace.stagingPath());
        if (existing) {
            ogr2ogr("-f", "GPKG", staging.getPath(), path);
        }
        return new GpkgWorkspace(staging.getPath(), null) {
            @Override
            public void close() {
                super.close();
                try {
                    new File(path).getAbsoluteFile().getParentFile().mkdirs();
                    List<String> args = new ArrayList<>(Arrays.asList("-f", driver));
                    if (driver.equals(SHAPEFILE)) {
                        args.addAll(Arrays.asList("-lco", "ENCODING=UTF-8", "-overwrite"));
                    } else {
                        FileSystemUtils.deleteRecursively(new File(path));
                    }
                    args.addAll(Arrays.asList(path, staging.getPath()));
                    ogr2ogr(args.toArray(new String[0]));
                } finally {
                    staging.delete();
                }
            }
        };
    }

    private static void ogr2ogr(String... args) {
        List<String> command = new ArrayList<>();
        command.add("ogr2ogr");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IllegalStateException("ogr2ogr失败：" + output);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
