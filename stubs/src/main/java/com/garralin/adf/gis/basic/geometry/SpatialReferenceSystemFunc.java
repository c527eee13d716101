// Stand-in for the platform's SpatialReferenceSystemFunc: EPSG references through proj4j.
package com.garralin.adf.gis.basic.geometry;

import java.util.Objects;

import org.locationtech.proj4j.CRSFactory;

public final class SpatialReferenceSystemFunc {
    private static final CRSFactory FACTORY = new CRSFactory();

    private SpatialReferenceSystemFunc() {
    }

    public static ISpatialReferenceSystem createSpatialReference(Integer srid) {
        if (srid == null || srid <= 0) {
            return null;
        }
        try {
            return new SpatialReferenceSystem(srid, FACTORY.createFromName("EPSG:" + srid));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean equals(ISpatialReferenceSystem a, ISpatialReferenceSystem b) {
        return a != null && b != null && Objects.equals(a.getSrid(), b.getSrid());
    }
}
