// Stand-in for the platform's ISpatialReferenceSystem: an EPSG reference.
package com.garralin.adf.gis.basic.geometry;

public interface ISpatialReferenceSystem {
    Integer getSrid();

    SpatialReferenceSystemType getType();
}
