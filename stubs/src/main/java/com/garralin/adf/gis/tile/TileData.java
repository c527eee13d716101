// Stand-in for the platform's TileData: one tile's bytes and where it lies.
package com.garralin.adf.gis.tile;

public class TileData {
    private int level;
    private int row;
    private int col;
    private byte[] data;
    /** For 3D tiles: the content path relative to the tileset, and the tile's JSON node. */
    private String path;
    private String tileJson;

    public TileData() {
    }

    public TileData(int level, int row, int col, byte[] data) {
        this.level = level;
        this.row = row;
        this.col = col;
        this.data = data;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTileJson() {
        return tileJson;
    }

    public void setTileJson(String tileJson) {
        this.tileJson = tileJson;
    }
}
