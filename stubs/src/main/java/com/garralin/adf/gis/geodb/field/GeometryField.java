// Stand-in for the platform's GeometryField: the shape field with its reference and geometry kind.
package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;

public class GeometryField extends Field {
    private ISpatialReferenceSystem spatialReferenceSystem;
    private CoordinateType coordinateType = CoordinateType.XY;

    public GeometryField(String name, ISpatialReferenceSystem spatialReferenceSystem) {
        super(name, FieldType.Shape);
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    public void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSystem) {
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    public void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    @Override
    public GeometryField clone() {
        GeometryField field = new GeometryField(getName(), spatialReferenceSystem);
        field.coordinateType = coordinateType;
        return field;
    }
}
