// Stand-in for the platform's SpatialQueryFilter: a where clause plus a spatial relation to a geometry.
package com.garralin.adf.gis.geodb.filter;

import com.garralin.adf.gis.basic.geometry.IGeometry;

public class SpatialQueryFilter extends QueryFilter {
    private IGeometry geometry;
    private SpatialRelationType spatialRel = SpatialRelationType.Intersects;
    private String geometryField;
    private String spatialRels;

    public IGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(IGeometry geometry) {
        this.geometry = geometry;
    }

    public SpatialRelationType getSpatialRel() {
        return spatialRel;
    }

    public void setSpatialRel(SpatialRelationType spatialRel) {
        this.spatialRel = spatialRel;
    }

    public String getGeometryField() {
        return geometryField;
    }

    public void setGeometryField(String geometryField) {
        this.geometryField = geometryField;
    }

    /** A DE-9IM pattern (query geometry against feature) that must hold as well. */
    public String getSpatialRels() {
        return spatialRels;
    }

    public void setSpatialRels(String spatialRels) {
        this.spatialRels = spatialRels;
    }
}
