// Stand-in for the platform's geo database workspace: a GeoPackage file read and written with sqlite-jdbc.
package com.garralin.adf.gis.geodb.gpkg;

import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.raster.info.RasterInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class GpkgWorkspace implements IFeatureWorkspace {
    final Connection conn;
    private final String dsKey;

    public GpkgWorkspace(String path, String dsKey) {
        this.dsKey = dsKey;
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + path);
            exec("PRAGMA busy_timeout = 30000");
            GpkgGeometry.registerFunctions(conn);
            if (query("SELECT name FROM sqlite_master WHERE name = 'gpkg_contents'").isEmpty()) {
                exec("PRAGMA application_id = 1196444487");
                exec("PRAGMA user_version = 10200");
                exec("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER NOT NULL PRIMARY KEY, "
                        + "organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
                exec("CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL, identifier TEXT UNIQUE, "
                        + "description TEXT DEFAULT '', last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), "
                        + "min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER)");
                exec("CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL, geometry_type_name TEXT NOT NULL, "
                        + "srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, PRIMARY KEY (table_name, column_name))");
                exec("INSERT INTO gpkg_spatial_ref_sys VALUES ('Undefined cartesian SRS', -1, 'NONE', -1, 'undefined', NULL), "
                        + "('Undefined geographic SRS', 0, 'NONE', 0, 'undefined', NULL)");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("GeoPackage打开失败：" + path + "，" + e.getMessage(), e);
        }
    }

    /** The path of a new temporary GeoPackage, for workspaces staged before they are written in another format. */
    public static String stagingPath() {
        try {
            File staging = File.createTempFile("staging", ".gpkg");
            staging.delete();
            return staging.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public IFeatureClass openFeatureClass(String name) {
        return (IFeatureClass) open(name, true);
    }

    @Override
    public ITable openTable(String name) {
        return open(name, false);
    }

    private GpkgTable open(String name, boolean featuresOnly) {
        try {
            List<Object[]> rows = query("SELECT c.table_name, g.column_name, g.geometry_type_name, g.srs_id, s.organization, "
                    + "s.organization_coordsys_id FROM gpkg_contents c LEFT JOIN gpkg_geometry_columns g ON lower(g.table_name) = lower(c.table_name) "
                    + "LEFT JOIN gpkg_spatial_ref_sys s ON s.srs_id = g.srs_id WHERE lower(c.table_name) = lower(?)", name);
            if (rows.isEmpty() || featuresOnly && rows.get(0)[1] == null) {
                return null;
            }
            Object[] row = rows.get(0);
            int srsId = row[3] == null ? 0 : ((Number) row[3]).intValue();
            int srid = "EPSG".equalsIgnoreCase((String) row[4]) ? ((Number) row[5]).intValue() : srsId;
            ISpatialReferenceSystem reference = SpatialReferenceSystemFunc.createSpatialReference(srid);
            return row[1] == null ? new GpkgTable(this, (String) row[0], null, null, srsId, reference)
                    : new GpkgFeatureClass(this, (String) row[0], (String) row[1], (String) row[2], srsId, reference);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        IFeatureClass catalog = openFeatureClass(name);
        if (catalog == null) {
            return null;
        }
        RasterInfo info = null;
        try {
            info = SpringContextUtil.getBean(DataSourceService.class)
                    .getDatasetDetail(DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.MosaicDataset, name)).getRasterInfo();
        } catch (RuntimeException e) {
            // no catalog entry: no raster info
        }
        RasterInfo rasterInfo = info == null ? new RasterInfo() : info;
        return new IMosaicDataset() {
            @Override
            public String getName() {
                return catalog.getName();
            }

            @Override
            public IFeatureClass getCatalog() {
                return catalog;
            }

            @Override
            public ISpatialReferenceSystem getSpatialReferenceSystem() {
                return catalog.getSpatialReferenceSystem();
            }

            @Override
            public RasterInfo getRasterInfo() {
                return rasterInfo;
            }
        };
    }

    /** The feature classes named "<name>.<class>"; null when there is none. */
    @Override
    public IFeatureDataset openFeatureDataset(String name) {
        try {
            if (query("SELECT 1 FROM gpkg_contents WHERE instr(lower(table_name), lower(?) || '.') = 1", name).isEmpty()) {
                return null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return new IFeatureDataset() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public IFeatureClass createFeatureClass(String className, IFields fields, String featureType, String shapeFieldName, String subTypeFieldName) {
                return GpkgWorkspace.this.createFeatureClass(name + "." + className, fields, featureType, shapeFieldName, subTypeFieldName);
            }
        };
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, String featureType, String shapeFieldName, String subTypeFieldName) {
        String type = featureType == null ? "GEOMETRY" : featureType.toUpperCase();
        Integer srid = null;
        for (IField field : fields) {
            if (field.getFieldType() == FieldType.Shape && ((GeometryField) field).getSpatialReferenceSystem() != null) {
                srid = ((GeometryField) field).getSpatialReferenceSystem().getSrid();
            }
        }
        try {
            create(name, fields, type, "features", srid == null ? 0 : srid);
            exec("INSERT INTO gpkg_geometry_columns VALUES (?, ?, ?, ?, 0, 0)", name, shapeFieldName, type, srid == null ? 0 : srid);
            endWrite();
        } catch (SQLException e) {
            throw new IllegalStateException("图层创建失败：" + name + "，" + e.getMessage(), e);
        }
        return openFeatureClass(name);
    }

    @Override
    public ITable createTable(String name, IFields fields) {
        try {
            create(name, fields, null, "attributes", null);
            endWrite();
        } catch (SQLException e) {
            throw new IllegalStateException("表创建失败：" + name + "，" + e.getMessage(), e);
        }
        return openTable(name);
    }

    /** Replaces a table of that name by a new one and registers it in gpkg_contents. */
    private void create(String name, IFields fields, String featureType, String dataType, Integer srsId) throws SQLException {
        beginWrite();
        for (Object[] old : query("SELECT column_name FROM gpkg_geometry_columns WHERE lower(table_name) = lower(?)", name)) {
            exec("DROP TABLE IF EXISTS " + q("rtree_" + name + "_" + old[0]));
        }
        exec("DROP TABLE IF EXISTS " + q(name));
        for (String table : new String[]{"gpkg_geometry_columns", "gpkg_contents", "gpkg_extensions", "gpkg_ogr_contents"}) {
            if (!query("SELECT name FROM sqlite_master WHERE name = ?", table).isEmpty()) {
                exec("DELETE FROM " + table + " WHERE lower(table_name) = lower(?)", name);
            }
        }
        StringJoiner columns = new StringJoiner(", ");
        boolean hasOid = false;
        for (IField field : fields) {
            hasOid |= field.getFieldType() == FieldType.OID;
            columns.add(q(field.getName()) + " " + GpkgTable.sqlType(field, featureType));
        }
        exec("CREATE TABLE " + q(name) + " (" + (hasOid ? "" : "\"fid\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ") + columns + ")");
        if (srsId != null && srsId > 0) {
            exec("INSERT OR IGNORE INTO gpkg_spatial_ref_sys VALUES (?, ?, 'EPSG', ?, 'undefined', NULL)", "EPSG:" + srsId, srsId, srsId);
        }
        exec("INSERT INTO gpkg_contents (table_name, data_type, identifier, srs_id) VALUES (?, ?, ?, ?)", name, dataType, name, srsId);
    }

    /** The tables registered in the file, in their order. */
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        try {
            for (Object[] row : query("SELECT table_name FROM gpkg_contents ORDER BY rowid")) {
                names.add((String) row[0]);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return names;
    }

    /** Writes go in one transaction, committed by endWrite (or on close). */
    void beginWrite() throws SQLException {
        if (conn.getAutoCommit()) {
            conn.setAutoCommit(false);
        }
    }

    /** Commits the writes begun, so that no lock stays on the file between them (a task may stop before close). */
    void endWrite() throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.setAutoCommit(true);
        }
    }

    @Override
    public void close() {
        try {
            if (!conn.isClosed()) {
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
                conn.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void exec(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            st.execute();
        }
    }

    private List<Object[]> query(String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
