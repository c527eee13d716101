// Stand-in for the platform's TileRange: a block of tiles from a first row and column.
package com.garralin.adf.gis.tile.meta;

public class TileRange {
    private int firstCol;
    private int firstRow;
    private int colCount = 1;
    private int rowCount = 1;

    public TileRange(int col, int row) {
        this.firstCol = col;
        this.firstRow = row;
    }

    public TileRange(int firstCol, int firstRow, int colCount, int rowCount) {
        this.firstCol = firstCol;
        this.firstRow = firstRow;
        this.colCount = colCount;
        this.rowCount = rowCount;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getColCount() {
        return colCount;
    }

    public int getRowCount() {
        return rowCount;
    }
}
