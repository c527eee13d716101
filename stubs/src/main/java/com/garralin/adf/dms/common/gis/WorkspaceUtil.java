// Stand-in for the platform's WorkspaceUtil (to be written).
package com.garralin.adf.dms.common.gis;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;

public final class WorkspaceUtil {
    private WorkspaceUtil() {
    }

    public static IFeatureWorkspace createLocalFileGeodatabase(String path) {
        throw new UnsupportedOperationException();
    }
}
