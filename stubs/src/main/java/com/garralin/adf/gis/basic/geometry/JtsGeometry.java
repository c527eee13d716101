// Stand-in for the platform's geometry class: wraps a JTS geometry.
package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

class JtsGeometry implements IGeometry {
    protected final Geometry geometry;

    JtsGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Geometry getJts() {
        return geometry;
    }

    @Override
    public IEnvelope getEnvelope() {
        if (geometry.isEmpty()) {
            return null;
        }
        Envelope env = geometry.getEnvelopeInternal();
        return GeometryFunc.createEnvelope(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
    }

    @Override
    public IGeometry projectToCopy(ISpatialReferenceSystem from, ISpatialReferenceSystem to) {
        if (from == null || to == null) {
            return null;
        }
        Geometry copy = geometry.copy();
        if (SpatialReferenceSystemFunc.equals(from, to)) {
            return GeometryFunc.fromJts(copy);
        }
        try {
            CoordinateTransform transform = new CoordinateTransformFactory().createTransform(
                    ((SpatialReferenceSystem) from).getCrs(), ((SpatialReferenceSystem) to).getCrs());
            copy.apply(new CoordinateSequenceFilter() {
                @Override
                public void filter(CoordinateSequence seq, int i) {
                    ProjCoordinate out = transform.transform(new ProjCoordinate(seq.getX(i), seq.getY(i)), new ProjCoordinate());
                    seq.setOrdinate(i, Coordinate.X, out.x);
                    seq.setOrdinate(i, Coordinate.Y, out.y);
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public boolean isGeometryChanged() {
                    return true;
                }
            });
            return GeometryFunc.fromJts(copy);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public IGeometry union(IGeometry other) {
        return GeometryFunc.fromJts(geometry.union(other.getJts()));
    }

    @Override
    public String toWkt() {
        return geometry.toText();
    }

    @Override
    public String toString() {
        return toWkt();
    }
}
