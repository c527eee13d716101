// Stand-in for the platform's SpatialReferenceSystemType.
package com.garralin.adf.gis.basic.geometry;

public enum SpatialReferenceSystemType {
    Geographic,
    Projected
}
