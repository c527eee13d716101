// Stand-in for the platform's TileTransform: map extents to tile ranges and back.
package com.garralin.adf.gis.tile.meta;

public final class TileTransform {
    private static final double EPSILON = 1e-9;

    private TileTransform() {
    }

    public static TileRange worldToTile(MapExtent extent, int level, TileSchema schema) {
        double span = schema.getTileSize() * schema.getResolutions()[level];
        int firstCol = (int) Math.floor((extent.getMinX() - schema.getOriginX()) / span + EPSILON);
        int lastCol = (int) Math.floor((extent.getMaxX() - schema.getOriginX()) / span - EPSILON);
        int firstRow = (int) Math.floor((schema.getOriginY() - extent.getMaxY()) / span + EPSILON);
        int lastRow = (int) Math.floor((schema.getOriginY() - extent.getMinY()) / span - EPSILON);
        return new TileRange(firstCol, firstRow, Math.max(lastCol - firstCol + 1, 1), Math.max(lastRow - firstRow + 1, 1));
    }

    public static MapExtent tileToWorld(TileRange range, int level, TileSchema schema) {
        double span = schema.getTileSize() * schema.getResolutions()[level];
        return new MapExtent(schema.getOriginX() + range.getFirstCol() * span,
                schema.getOriginY() - (range.getFirstRow() + range.getRowCount()) * span,
                schema.getOriginX() + (range.getFirstCol() + range.getColCount()) * span,
                schema.getOriginY() - range.getFirstRow() * span);
    }
}
