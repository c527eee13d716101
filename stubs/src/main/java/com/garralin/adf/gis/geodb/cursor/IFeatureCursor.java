// Stand-in for the platform's IFeatureCursor.
package com.garralin.adf.gis.geodb.cursor;

public interface IFeatureCursor {
    IFeature nextFeature();

    void release();
}
