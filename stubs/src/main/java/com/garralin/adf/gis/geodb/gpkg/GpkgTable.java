// Stand-in for the platform's feature class and table: a table of a GeoPackage (features or attributes).
package com.garralin.adf.gis.geodb.gpkg;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringJoiner;

import org.locationtech.jts.geom.Geometry;

import static com.garralin.adf.gis.geodb.gpkg.GpkgWorkspace.q;

public class GpkgTable implements ITable {
    private final GpkgWorkspace workspace;
    private final String name;
    private final String shapeField;
    private final String featureType;
    private final int srsId;
    private final ISpatialReferenceSystem spatialReference;
    private final IFields fields = new Fields();
    private PreparedStatement insert;

    GpkgTable(GpkgWorkspace workspace, String name, String shapeField, String featureType, int srsId,
              ISpatialReferenceSystem spatialReference) throws SQLException {
        this.workspace = workspace;
        this.name = name;
        this.shapeField = shapeField;
        this.featureType = featureType;
        this.srsId = srsId;
        this.spatialReference = spatialReference;
        try (Statement st = workspace.conn.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + q(name) + ")")) {
            while (rs.next()) {
                String column = rs.getString("name");
                String type = rs.getString("type").toUpperCase();
                if (column.equalsIgnoreCase(shapeField)) {
                    fields.addField(new GeometryField(column, spatialReference));
                } else {
                    boolean oid = rs.getInt("pk") > 0 && type.equals("INTEGER");
                    fields.addField(new GpkgField(column, oid ? FieldType.OID : kind(type), type));
                }
            }
        }
    }

    /** A field that keeps its column type (DATE or DATETIME, TEXT(n), ...) for the tables made from it. */
    static class GpkgField extends Field {
        final String sqlType;

        GpkgField(String name, FieldType fieldType, String sqlType) {
            super(name, fieldType);
            this.sqlType = sqlType;
        }

        @Override
        public GpkgField clone() {
            return new GpkgField(getName(), getFieldType(), sqlType);
        }
    }

    private static FieldType kind(String type) {
        if (type.contains("INT") || type.equals("BOOLEAN")) {
            return FieldType.Integer;
        } else if (type.equals("REAL") || type.equals("FLOAT") || type.equals("DOUBLE")) {
            return FieldType.Double;
        } else if (type.startsWith("DATE")) {
            return FieldType.Date;
        }
        return type.equals("BLOB") ? FieldType.Blob : FieldType.String;
    }

    static String sqlType(IField field, String featureType) {
        FieldType type = field.getFieldType();
        if (type == FieldType.OID) {
            return "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL";
        } else if (type == FieldType.Shape) {
            return featureType == null ? "TEXT" : featureType;
        } else if (field instanceof GpkgField) {
            return ((GpkgField) field).sqlType;
        }
        return type == FieldType.Integer ? "INTEGER" : type == FieldType.Double ? "REAL"
                : type == FieldType.Date ? "DATETIME" : type == FieldType.Blob ? "BLOB" : "TEXT";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReference;
    }

    public String getOidFieldName() {
        for (IField field : fields) {
            if (field.getFieldType() == FieldType.OID) {
                return field.getName();
            }
        }
        return null;
    }

    public String getShapeFieldName() {
        return shapeField;
    }

    public String getFeatureType() {
        return featureType;
    }

    public String getSubTypeFieldName() {
        return null;
    }

    public String getParentDatasetName() {
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : null;
    }

    public void createSpatialIndex() {
    }

    @Override
    public long count(IQueryFilter filter) {
        if (spatial(filter) == null) {
            try (Statement st = workspace.conn.createStatement();
                 ResultSet rs = st.executeQuery("SELECT count(*) FROM " + q(name) + where(filter))) {
                return rs.next() ? rs.getLong(1) : 0;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        Cursor cursor = new Cursor(filter);
        long count = 0;
        while (cursor.nextFeature() != null) {
            count++;
        }
        return count;
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        return new Cursor(filter);
    }

    public IFeatureCursor searchFeature(IQueryFilter filter) {
        return new Cursor(filter);
    }

    /** An empty row of this table's fields, for insert. */
    public IRow createRow() {
        return new GpkgRow(fields, new Object[fields.getFieldCount()]);
    }

    /** Inserts a row made by createRow; the OID is given by the table. The rows inserted are written by commit. */
    public void insert(IRow row) throws SQLException {
        workspace.beginWrite();
        if (insert == null) {
            StringJoiner columns = new StringJoiner(",");
            StringJoiner marks = new StringJoiner(",");
            for (IField field : fields) {
                if (field.getFieldType() != FieldType.OID) {
                    columns.add(q(field.getName()));
                    marks.add("?");
                }
            }
            insert = workspace.conn.prepareStatement("INSERT INTO " + q(name) + " (" + columns + ") VALUES (" + marks + ")");
        }
        int parameter = 1;
        for (int i = 0; i < fields.getFieldCount(); i++) {
            if (fields.getField(i).getFieldType() != FieldType.OID) {
                Object value = row.getValue(i);
                // an attribute table (no shape field) keeps a geometry as WKT
                insert.setObject(parameter++, !(value instanceof IGeometry) ? value
                        : shapeField == null ? ((IGeometry) value).toWkt() : GpkgGeometry.encode(((IGeometry) value).getJts(), srsId));
            }
        }
        insert.executeUpdate();
    }

    public void commit() {
        try {
            workspace.endWrite();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private SpatialQueryFilter spatial(IQueryFilter filter) {
        return filter instanceof SpatialQueryFilter && ((SpatialQueryFilter) filter).getGeometry() != null && shapeField != null
                ? (SpatialQueryFilter) filter : null;
    }

    private static String where(IQueryFilter filter) {
        String where = filter == null ? null : filter.getWhereClause();
        return where == null || where.trim().isEmpty() ? "" : " WHERE " + where;
    }

    /** The relation of the query geometry to the feature, and the DE-9IM pattern when there is one. */
    private static boolean matches(SpatialQueryFilter filter, IGeometry feature) {
        if (feature == null) {
            return false;
        }
        Geometry query = filter.getGeometry().getJts();
        Geometry geometry = feature.getJts();
        boolean result;
        switch (filter.getSpatialRel()) {
            case Contains:
                result = query.contains(geometry);
                break;
            case Within:
                result = query.within(geometry);
                break;
            case Overlaps:
                result = query.overlaps(geometry);
                break;
            case Touches:
                result = query.touches(geometry);
                break;
            case Crosses:
                result = query.crosses(geometry);
                break;
            case Disjoint:
                result = query.disjoint(geometry);
                break;
            default:
                result = query.intersects(geometry);
        }
        return result && (filter.getSpatialRels() == null || query.relate(geometry, filter.getSpatialRels()));
    }

    private class Cursor implements ICursor, IFeatureCursor {
        private final SpatialQueryFilter spatial;
        private final IFields rowFields;
        private final int shapeIndex;
        private final Statement statement;
        private final ResultSet rs;

        Cursor(IQueryFilter filter) {
            spatial = spatial(filter);
            String subFields = filter == null ? null : filter.getSubFields();
            if (subFields == null || subFields.trim().isEmpty() || subFields.trim().equals("*")) {
                rowFields = fields;
            } else {
                rowFields = new Fields();
                for (String subField : subFields.split(",")) {
                    int index = fields.findFieldIndex(subField.trim());
                    if (index >= 0) {
                        rowFields.addField(fields.getField(index));
                    }
                }
                if (spatial != null && rowFields.findFieldIndex(shapeField) < 0) {
                    rowFields.addField(fields.getField(fields.findFieldIndex(shapeField)));
                }
            }
            shapeIndex = shapeField == null ? -1 : rowFields.findFieldIndex(shapeField);
            StringJoiner columns = new StringJoiner(",");
            rowFields.forEach(field -> columns.add(q(field.getName())));
            try {
                statement = workspace.conn.createStatement();
                rs = statement.executeQuery("SELECT " + columns + " FROM " + q(name) + where(filter));
            } catch (SQLException e) {
                release();
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public IFeature nextFeature() {
            try {
                while (rs.next()) {
                    Object[] values = new Object[rowFields.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = i == shapeIndex ? GeometryFunc.fromJts(GpkgGeometry.decode(rs.getBytes(i + 1)))
                                : rowFields.getField(i).getFieldType() == FieldType.Date ? rs.getString(i + 1) : rs.getObject(i + 1);
                    }
                    if (spatial == null || matches(spatial, (IGeometry) values[shapeIndex])) {
                        return new GpkgRow(rowFields, values);
                    }
                }
                release();
                return null;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public IRow nextRow() {
            return nextFeature();
        }

        @Override
        public void release() {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ignored) {
                // already closed
            }
        }
    }
}
