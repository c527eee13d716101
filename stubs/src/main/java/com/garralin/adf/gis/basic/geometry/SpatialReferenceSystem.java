// Stand-in for the platform's spatial reference: an EPSG code with its proj4j definition.
package com.garralin.adf.gis.basic.geometry;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.proj.LongLatProjection;

class SpatialReferenceSystem implements ISpatialReferenceSystem {
    private final int srid;
    private final CoordinateReferenceSystem crs;

    SpatialReferenceSystem(int srid, CoordinateReferenceSystem crs) {
        this.srid = srid;
        this.crs = crs;
    }

    CoordinateReferenceSystem getCrs() {
        return crs;
    }

    @Override
    public Integer getSrid() {
        return srid;
    }

    @Override
    public SpatialReferenceSystemType getType() {
        return crs.getProjection() instanceof LongLatProjection
                ? SpatialReferenceSystemType.Geographic : SpatialReferenceSystemType.Projected;
    }
}
