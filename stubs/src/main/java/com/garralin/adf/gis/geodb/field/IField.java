// Stand-in for the platform's IField.
package com.garralin.adf.gis.geodb.field;

public interface IField {
    String getName();

    void setName(String name);

    FieldType getFieldType();

    IField clone();
}
