// Stand-in for the platform's ITable: rows with fields.
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

public interface ITable extends IGeoDataset {
    IFields getFields();

    long count(IQueryFilter filter);

    ICursor searchRow(IQueryFilter filter);
}
