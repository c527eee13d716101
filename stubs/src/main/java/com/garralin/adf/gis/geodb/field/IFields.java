// Stand-in for the platform's IFields: an ordered field list.
package com.garralin.adf.gis.geodb.field;

public interface IFields extends Iterable<IField> {
    int getFieldCount();

    IField getField(int index);

    /** Index of the field of that name, ignoring case; -1 when absent. */
    int findFieldIndex(String name);

    void addField(IField field);

    IField[] toArray();
}
