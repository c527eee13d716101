// Stand-in for the platform's IRow: values by field index or name; the shape value is an IGeometry.
package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.geodb.field.IFields;

public interface IRow {
    IFields getFields();

    Object getValue(int index);

    Object getValue(String fieldName);

    void setValue(int index, Object value);
}
