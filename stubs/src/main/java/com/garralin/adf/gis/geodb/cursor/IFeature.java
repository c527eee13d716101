// Stand-in for the platform's IFeature.
package com.garralin.adf.gis.geodb.cursor;

public interface IFeature extends IRow {
}
