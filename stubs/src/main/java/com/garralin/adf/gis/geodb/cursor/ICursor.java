// Stand-in for the platform's ICursor.
package com.garralin.adf.gis.geodb.cursor;

public interface ICursor {
    IRow nextRow();

    void release();
}
