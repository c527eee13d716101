// Stand-in for the platform's IGeometry, backed by a JTS geometry.
package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.Geometry;

public interface IGeometry {
    IEnvelope getEnvelope();

    IGeometry projectToCopy(ISpatialReferenceSystem from, ISpatialReferenceSystem to);

    IGeometry union(IGeometry other);

    String toWkt();

    /** The JTS geometry behind it, for the other stand-ins. */
    Geometry getJts();
}
