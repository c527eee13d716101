// Stand-in for the platform's Model3dTileDataSource: writes 3D tiles into a folder with a tileset.json of them.
package com.garralin.adf.gis.tile.model3d;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.IModel3dTileDataset;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

public class Model3dTileDataSource implements ITileDataSource {
    private final Path folder;

    public Model3dTileDataSource(String folder) {
        this.folder = Paths.get(folder);
    }

    @Override
    public boolean connect() {
        return true;
    }

    @Override
    public ITileDataset getDataset(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ITileDataset createDataset(TileMeta meta) {
        return new Dataset(meta);
    }

    @Override
    public void close() {
    }

    private static void write(Path file, byte[] bytes) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private class Dataset implements IModel3dTileDataset {
        private final TileMeta meta;
        /** The written nodes from the root down to the last one; a tile's level is its depth. */
        private final Deque<JSONObject> path = new ArrayDeque<>();
        private JSONObject root;

        Dataset(TileMeta meta) {
            this.meta = meta;
        }

        @Override
        public TileMeta getTileMeta() {
            return meta;
        }

        @Override
        public void startWrite() {
            path.clear();
            root = null;
        }

        /** Tiles come depth first, each after its parent: the parent is the last one written one level up. */
        @Override
        public void writeTile(TileData tileData, boolean overwrite) {
            JSONObject node = JSON.parseObject(tileData.getTileJson());
            if (tileData.getPath() != null) {
                Path file = folder.resolve(tileData.getPath());
                if (overwrite || !Files.exists(file)) {
                    write(file, tileData.getData());
                }
                node.put("content", new JSONObject().fluentPut("uri", tileData.getPath()));
            }
            while (path.size() > tileData.getLevel()) {
                path.removeLast();
            }
            if (path.isEmpty()) {
                root = node;
            } else {
                JSONObject parent = path.getLast();
                if (!parent.containsKey("children")) {
                    parent.put("children", new JSONArray());
                }
                parent.getJSONArray("children").add(node);
            }
            path.addLast(node);
        }

        @Override
        public void commitWrite(boolean commit) {
            if (commit && root != null) {
                JSONObject tileset = new JSONObject(true);
                tileset.put("asset", new JSONObject().fluentPut("version", "1.0"));
                tileset.put("geometricError", root.get("geometricError"));
                tileset.put("root", root);
                write(folder.resolve("tileset.json"), tileset.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        }

        @Override
        public void setGeometryFilter(IGeometry geometry) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resetReading() {
            throw new UnsupportedOperationException();
        }

        @Override
        public TileData nextTileData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public TileData getTile(int level, int row, int col) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateTileMeta(TileMeta meta) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ITileDataSource getDataSource() {
            return Model3dTileDataSource.this;
        }
    }
}
