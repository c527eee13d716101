// Stand-in for the platform's IEnvelope: an axis-aligned rectangle.
package com.garralin.adf.gis.basic.geometry;

public interface IEnvelope extends IGeometry {
    double getXMin();

    double getYMin();

    double getXMax();

    double getYMax();

    boolean intersects(IGeometry geometry);
}
