// Stand-in for the platform's TileSchema: tile origin (top left), tile size and resolution per level.
package com.garralin.adf.gis.tile.meta;

public class TileSchema {
    private int srid;
    private double originX;
    private double originY;
    private int tileSize = 256;
    /** Map units per pixel, indexed by level. */
    private double[] resolutions;

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public double getOriginX() {
        return originX;
    }

    public void setOriginX(double originX) {
        this.originX = originX;
    }

    public double getOriginY() {
        return originY;
    }

    public void setOriginY(double originY) {
        this.originY = originY;
    }

    public int getTileSize() {
        return tileSize;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    public double[] getResolutions() {
        return resolutions;
    }

    public void setResolutions(double[] resolutions) {
        this.resolutions = resolutions;
    }
}
