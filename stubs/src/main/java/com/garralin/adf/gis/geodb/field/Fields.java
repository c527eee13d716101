// Stand-in for the platform's Fields.
package com.garralin.adf.gis.geodb.field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fields implements IFields {
    private final List<IField> fields = new ArrayList<>();

    @Override
    public int getFieldCount() {
        return fields.size();
    }

    @Override
    public IField getField(int index) {
        return fields.get(index);
    }

    @Override
    public int findFieldIndex(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void addField(IField field) {
        fields.add(field);
    }

    @Override
    public IField[] toArray() {
        return fields.toArray(new IField[0]);
    }

    @Override
    public Iterator<IField> iterator() {
        return fields.iterator();
    }
}
