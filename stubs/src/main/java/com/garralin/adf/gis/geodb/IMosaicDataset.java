// Stand-in for the platform's IMosaicDataset: a catalog of raster footprints.
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.raster.info.RasterInfo;

public interface IMosaicDataset extends IGeoDataset {
    IFeatureClass getCatalog();

    ISpatialReferenceSystem getSpatialReferenceSystem();

    RasterInfo getRasterInfo();
}
