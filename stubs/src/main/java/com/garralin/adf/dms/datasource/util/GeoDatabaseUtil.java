// Stand-in for the platform's GeoDatabaseUtil: opens geo databases and raster files.
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.gpkg.GpkgWorkspace;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.gdal.GdalRasterDataset;

import java.io.File;

public final class GeoDatabaseUtil {
    private GeoDatabaseUtil() {
    }

    public static IFeatureWorkspace openGeoDatabase(DatabaseDTO database) {
        return new GpkgWorkspace(database.getPath(), database.getDsKey());
    }

    /** Null when the file is not there. */
    public static IRasterDataset openRasterDataset(DataSourceDTO dataSource, String path) {
        return new File(path).exists() ? new GdalRasterDataset(path) : null;
    }

    /** GDAL's virtual path of a file in S3 storage; GDAL takes the credentials from its environment. */
    public static String vsiS3Path(String file, String userName, String password) {
        return "/vsis3/" + file.replaceFirst("^[a-zA-Z0-9]+://", "").replaceFirst("^/+", "");
    }

    /** GDAL's virtual path of a file in OSS storage; GDAL takes the credentials from its environment. */
    public static String vsiOSSPath(String file, String userName, String password) {
        return "/vsioss/" + file.replaceFirst("^[a-zA-Z0-9]+://", "").replaceFirst("^/+", "");
    }
}
