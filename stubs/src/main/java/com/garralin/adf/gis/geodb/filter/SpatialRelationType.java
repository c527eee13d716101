// Stand-in for the platform's SpatialRelationType: the relation of the query geometry to a feature.
package com.garralin.adf.gis.geodb.filter;

public enum SpatialRelationType {
    Intersects,
    Contains,
    Within,
    Overlaps,
    Touches,
    Crosses,
    Disjoint
}
