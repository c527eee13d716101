// Stand-in for the platform's OgrWorkspaceFactory: local file workspaces (to be written).
package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;

public class OgrWorkspaceFactory {
    public IFeatureWorkspace openLocalFileWorkspace(String path) {
        throw new UnsupportedOperationException();
    }

    public IFeatureWorkspace createFileGDBWorkspace(String path) {
        throw new UnsupportedOperationException();
    }

    public IFeatureWorkspace createGeoPackageWorkspace(String path) {
        throw new UnsupportedOperationException();
    }

    public IFeatureWorkspace createShpfileWorkspace(String path) {
        throw new UnsupportedOperationException();
    }
}
