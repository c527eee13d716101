// Stand-in for the platform's IFeatureDataset: a group of feature classes named "<dataset>.<class>".
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.field.IFields;

public interface IFeatureDataset extends IGeoDataset {
    IFeatureClass createFeatureClass(String name, IFields fields, String featureType, String shapeFieldName, String subTypeFieldName);
}
