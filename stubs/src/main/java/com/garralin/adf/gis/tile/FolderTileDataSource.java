// Helper of the tile store stand-ins: a folder holding one tile set, one file per tile, its TileMeta as tilemeta.json.
package com.garralin.adf.gis.tile;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class FolderTileDataSource implements ITileDataSource, ITileDataset {
    protected final File root;
    protected TileMeta meta;

    protected FolderTileDataSource(String path) {
        root = new File(path);
    }

    /** Where the tile lies in the folder. */
    protected abstract File tileFile(int level, int row, int col);

    /** The class tilemeta.json is read as. */
    protected abstract Class<? extends TileMeta> metaClass();

    @Override
    public boolean connect() {
        return root.isDirectory() || root.mkdirs();
    }

    @Override
    public ITileDataset getDataset(String name) {
        File file = new File(root, "tilemeta.json");
        try {
            meta = file.isFile() ? JSON.parseObject(Files.readString(file.toPath()), metaClass()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return meta == null ? null : this;
    }

    @Override
    public ITileDataset createDataset(TileMeta meta) {
        updateTileMeta(meta);
        return this;
    }

    @Override
    public void updateTileMeta(TileMeta meta) {
        this.meta = meta;
        write(new File(root, "tilemeta.json"), JSON.toJSONString(meta).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public TileMeta getTileMeta() {
        return meta;
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        File file = tileFile(level, row, col);
        try {
            return file.isFile() ? new TileData(level, row, col, Files.readAllBytes(file.toPath())) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void writeTile(TileData tileData, boolean overwrite) {
        File file = tileFile(tileData.getLevel(), tileData.getRow(), tileData.getCol());
        if (overwrite || !file.exists()) {
            write(file, tileData.getData());
        }
    }

    protected static void write(File file, byte[] data) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Files are written as they come: nothing to begin or commit. */
    @Override
    public void startWrite() {
    }

    @Override
    public void commitWrite(boolean commit) {
    }

    @Override
    public ITileDataSource getDataSource() {
        return this;
    }

    @Override
    public void close() {
    }
}
