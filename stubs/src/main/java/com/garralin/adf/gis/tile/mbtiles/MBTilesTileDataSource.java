// Stand-in for the platform's MBTilesTileDataSource: an MBTiles 1.3 file (SQLite, web-mercator tiles, TMS rows).
package com.garralin.adf.gis.tile.mbtiles;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.meta.TileSchema;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBTilesTileDataSource implements ITileDataSource, ITileDataset {
    /** Earth radius of web mercator, and half the width of its square world, in metres. */
    private static final double RADIUS = 6378137;
    private static final double HALF = Math.PI * RADIUS;
    private static final int LEVEL_COUNT = 25;

    private final String path;
    private Connection connection;
    private TileMeta meta;

    private interface Sql<T> {
        T run() throws SQLException;
    }

    public MBTilesTileDataSource(String path) {
        this.path = path;
    }

    private static <T> T sql(Sql<T> body) {
        try {
            return body.run();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Opens the file, creating it (and its folder) when absent. */
    @Override
    public boolean connect() {
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private String query(String sql, Object... args) {
        return sql(() -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                ResultSet rs = statement.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        });
    }

    private void update(String sql, Object... args) {
        sql(() -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                return statement.executeUpdate();
            }
        });
    }

    /** The tile set of the file: its TileMeta row when it has one, else one built from the spec's metadata. */
    @Override
    public ITileDataset getDataset(String name) {
        if (query("SELECT count(*) FROM sqlite_master WHERE name IN ('tiles', 'metadata')").equals("2")) {
            String json = query("SELECT value FROM metadata WHERE name = 'tilemeta'");
            meta = json != null ? JSON.parseObject(json, TileMeta.class) : readMetadata();
            return this;
        }
        return null;
    }

    private TileMeta readMetadata() {
        Map<String, String> values = new HashMap<>();
        sql(() -> {
            try (Statement statement = connection.createStatement()) {
                ResultSet rs = statement.executeQuery("SELECT name, value FROM metadata");
                while (rs.next()) {
                    values.put(rs.getString(1), rs.getString(2));
                }
                return null;
            }
        });
        TileMeta tileMeta = new TileMeta();
        tileMeta.setName(values.get("name"));
        tileMeta.setFormat(values.getOrDefault("format", "png"));
        String[] bounds = values.getOrDefault("bounds", "-180,-85.0511287798066,180,85.0511287798066").split(",");
        tileMeta.setXmin(x(Double.parseDouble(bounds[0])));
        tileMeta.setYmin(y(Double.parseDouble(bounds[1])));
        tileMeta.setXmax(x(Double.parseDouble(bounds[2])));
        tileMeta.setYmax(y(Double.parseDouble(bounds[3])));
        String min = values.containsKey("minzoom") ? values.get("minzoom") : query("SELECT min(zoom_level) FROM tiles");
        String max = values.containsKey("maxzoom") ? values.get("maxzoom") : query("SELECT max(zoom_level) FROM tiles");
        List<Integer> levels = new ArrayList<>();
        for (int level = Integer.parseInt(min.trim()); level <= Integer.parseInt(max.trim()); level++) {
            levels.add(level);
        }
        tileMeta.setLevels(levels);
        tileMeta.setStartLevel(levels.get(0));
        tileMeta.setEndLevel(levels.get(levels.size() - 1));
        TileSchema schema = new TileSchema();
        schema.setSrid(3857);
        schema.setOriginX(-HALF);
        schema.setOriginY(HALF);
        double[] resolutions = new double[LEVEL_COUNT];
        for (int i = 0; i < LEVEL_COUNT; i++) {
            resolutions[i] = 2 * HALF / schema.getTileSize() / (1L << i);
        }
        schema.setResolutions(resolutions);
        tileMeta.setTileSchema(schema);
        return tileMeta;
    }

    @Override
    public ITileDataset createDataset(TileMeta meta) {
        update("CREATE TABLE IF NOT EXISTS metadata (name TEXT, value TEXT)");
        update("CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        update("CREATE UNIQUE INDEX IF NOT EXISTS tile_index ON tiles (zoom_level, tile_column, tile_row)");
        updateTileMeta(meta);
        return this;
    }

    /** Writes the spec's metadata from the TileMeta, and the whole TileMeta as the row 'tilemeta'. */
    @Override
    public void updateTileMeta(TileMeta meta) {
        this.meta = meta;
        String bounds = lon(meta.getXmin()) + "," + lat(meta.getYmin()) + "," + lon(meta.getXmax()) + "," + lat(meta.getYmax());
        String[][] rows = {{"name", meta.getName()}, {"format", meta.getFormat()}, {"bounds", bounds},
                {"minzoom", String.valueOf(meta.getStartLevel())}, {"maxzoom", String.valueOf(meta.getEndLevel())},
                {"tilemeta", JSON.toJSONString(meta)}};
        for (String[] row : rows) {
            update("DELETE FROM metadata WHERE name = ?", row[0]);
            update("INSERT INTO metadata (name, value) VALUES (?, ?)", row[0], row[1]);
        }
    }

    private static double x(double lon) {
        return Math.toRadians(lon) * RADIUS;
    }

    private static double y(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * RADIUS;
    }

    private static double lon(double x) {
        return Math.toDegrees(x / RADIUS);
    }

    private static double lat(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
    }

    @Override
    public TileMeta getTileMeta() {
        return meta;
    }

    /** Rows count from the top in the schema, from the bottom (TMS) in the file. */
    @Override
    public TileData getTile(int level, int row, int col) {
        return sql(() -> {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?")) {
                statement.setInt(1, level);
                statement.setInt(2, col);
                statement.setInt(3, (1 << level) - 1 - row);
                ResultSet rs = statement.executeQuery();
                return rs.next() ? new TileData(level, row, col, rs.getBytes(1)) : null;
            }
        });
    }

    @Override
    public void writeTile(TileData tileData, boolean overwrite) {
        int level = tileData.getLevel();
        update("INSERT OR " + (overwrite ? "REPLACE" : "IGNORE") + " INTO tiles VALUES (?, ?, ?, ?)",
                level, tileData.getCol(), (1 << level) - 1 - tileData.getRow(), tileData.getData());
    }

    @Override
    public void startWrite() {
        sql(() -> {
            connection.setAutoCommit(false);
            return null;
        });
    }

    @Override
    public void commitWrite(boolean commit) {
        sql(() -> {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.setAutoCommit(true);
            return null;
        });
    }

    @Override
    public ITileDataSource getDataSource() {
        return this;
    }

    @Override
    public void close() {
        sql(() -> {
            if (connection != null) {
                connection.close();
            }
            return null;
        });
    }
}
