// Stand-in for the platform's CoordinateType: the dimensions a geometry field stores.
package com.garralin.adf.gis.basic.geometry;

public enum CoordinateType {
    XY
}
