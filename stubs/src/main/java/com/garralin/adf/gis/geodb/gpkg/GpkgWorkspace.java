// Stand-in for the platform's geo database workspace: a GeoPackage file (to be written).
package com.garralin.adf.gis.geodb.gpkg;

import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.IFields;

public class GpkgWorkspace implements IFeatureWorkspace {
    public GpkgWorkspace(String path, String dsKey) {
    }

    @Override
    public IFeatureClass openFeatureClass(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITable openTable(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureDataset openFeatureDataset(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, String featureType, String shapeFieldName, String subTypeFieldName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITable createTable(String name, IFields fields) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }
}
