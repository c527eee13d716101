// Stand-in for the platform's feature class: a GeoPackage table with a geometry column.
package com.garralin.adf.gis.geodb.gpkg;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;

import java.sql.SQLException;

class GpkgFeatureClass extends GpkgTable implements IFeatureClass {
    GpkgFeatureClass(GpkgWorkspace workspace, String name, String shapeField, String featureType, int srsId,
                     ISpatialReferenceSystem spatialReference) throws SQLException {
        super(workspace, name, shapeField, featureType, srsId, spatialReference);
    }
}
