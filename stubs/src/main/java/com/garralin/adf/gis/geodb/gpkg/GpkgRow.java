// Stand-in for the platform's row/feature: the values of one GeoPackage row (the shape as an IGeometry).
package com.garralin.adf.gis.geodb.gpkg;

import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.field.IFields;

public class GpkgRow implements IFeature {
    private final IFields fields;
    private final Object[] values;

    GpkgRow(IFields fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    @Override
    public Object getValue(int index) {
        return values[index];
    }

    @Override
    public Object getValue(String fieldName) {
        int index = fields.findFieldIndex(fieldName);
        return index < 0 ? null : values[index];
    }

    @Override
    public void setValue(int index, Object value) {
        values[index] = value;
    }
}
