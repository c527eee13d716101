// Stand-in for the platform's IFeatureClass: a table with a geometry field.
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

public interface IFeatureClass extends ITable {
    ISpatialReferenceSystem getSpatialReferenceSystem();

    String getOidFieldName();

    String getShapeFieldName();

    /** The geometry kind, as GeoPackage names it (POINT, MULTIPOLYGON, ...). */
    String getFeatureType();

    String getSubTypeFieldName();

    String getParentDatasetName();

    IFeatureCursor searchFeature(IQueryFilter filter);

    void createSpatialIndex();
}
