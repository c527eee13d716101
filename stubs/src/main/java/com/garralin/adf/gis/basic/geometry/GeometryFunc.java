// Stand-in for the platform's GeometryFunc: builds geometries from WKT and coordinates with JTS.
package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public final class GeometryFunc {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private GeometryFunc() {
    }

    public static IGeometry createGeometry(String wkt) {
        if (wkt == null || wkt.trim().isEmpty()) {
            return null;
        }
        try {
            return fromJts(new WKTReader(FACTORY).read(wkt));
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    public static IEnvelope createEnvelope(double xmin, double ymin, double xmax, double ymax) {
        return new JtsEnvelope(FACTORY.toGeometry(new Envelope(xmin, xmax, ymin, ymax)));
    }

    /** Wraps a JTS geometry, for the other stand-ins. */
    public static IGeometry fromJts(Geometry geometry) {
        return geometry == null ? null : new JtsGeometry(geometry);
    }
}
