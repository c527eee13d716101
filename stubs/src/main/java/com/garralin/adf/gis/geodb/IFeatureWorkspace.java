// Stand-in for the platform's IFeatureWorkspace: a store of tables and feature classes.
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.field.IFields;

public interface IFeatureWorkspace {
    IFeatureClass openFeatureClass(String name);

    ITable openTable(String name);

    IMosaicDataset openMosaicDataset(String name);

    IFeatureDataset openFeatureDataset(String name);

    IFeatureClass createFeatureClass(String name, IFields fields, String featureType, String shapeFieldName, String subTypeFieldName);

    ITable createTable(String name, IFields fields);

    void close();
}
