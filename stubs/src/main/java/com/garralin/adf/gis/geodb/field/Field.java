// Stand-in for the platform's field class: a name and a type.
package com.garralin.adf.gis.geodb.field;

public class Field implements IField {
    private String name;
    private final FieldType fieldType;

    public Field(String name, FieldType fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public Field clone() {
        return new Field(name, fieldType);
    }
}
