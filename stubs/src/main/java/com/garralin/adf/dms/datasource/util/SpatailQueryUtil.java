// Stand-in for the platform's SpatailQueryUtil: DE-9IM patterns for spatial relations.
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

public final class SpatailQueryUtil {
    private SpatailQueryUtil() {
    }

    /** The pattern (query geometry against feature) of the relation; for Overlaps and the rest, interiors meet. */
    public static String getSpatialRelationships(SpatialRelationType relation, IGeometry geometry, String featureType) {
        switch (relation) {
            case Contains:
                return "T*****FF*";
            case Within:
                return "T*F**F***";
            case Disjoint:
                return "FF*FF****";
            default:
                return "T********";
        }
    }
}
