// Stand-in for the platform's FieldType.
package com.garralin.adf.gis.geodb.field;

public enum FieldType {
    OID,
    Shape,
    Integer,
    Double,
    String,
    Date,
    Blob
}
