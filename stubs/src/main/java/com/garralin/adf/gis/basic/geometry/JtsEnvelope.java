// Stand-in for the platform's envelope class: a rectangular JTS polygon.
package com.garralin.adf.gis.basic.geometry;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

class JtsEnvelope extends JtsGeometry implements IEnvelope {
    private final Envelope envelope;

    JtsEnvelope(Geometry geometry) {
        super(geometry);
        this.envelope = geometry.getEnvelopeInternal();
    }

    @Override
    public double getXMin() {
        return envelope.getMinX();
    }

    @Override
    public double getYMin() {
        return envelope.getMinY();
    }

    @Override
    public double getXMax() {
        return envelope.getMaxX();
    }

    @Override
    public double getYMax() {
        return envelope.getMaxY();
    }

    @Override
    public boolean intersects(IGeometry other) {
        return other != null && geometry.intersects(other.getJts());
    }
}
