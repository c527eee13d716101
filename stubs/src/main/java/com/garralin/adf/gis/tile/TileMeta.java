// Stand-in for the platform's TileMeta: a tile set's schema, extent, levels and image format.
package com.garralin.adf.gis.tile;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.gis.tile.meta.TileSchema;

import java.util.ArrayList;
import java.util.List;

public class TileMeta {
    private String name;
    /** Image format of the tiles: png, jpg, ... */
    private String format = "png";
    private double xmin;
    private double ymin;
    private double xmax;
    private double ymax;
    private int startLevel;
    private int endLevel;
    private List<Integer> levels = new ArrayList<>();
    private TileSchema tileSchema;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public double getXmin() {
        return xmin;
    }

    public void setXmin(double xmin) {
        this.xmin = xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public void setYmin(double ymin) {
        this.ymin = ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public void setXmax(double xmax) {
        this.xmax = xmax;
    }

    public double getYmax() {
        return ymax;
    }

    public void setYmax(double ymax) {
        this.ymax = ymax;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public void setStartLevel(int startLevel) {
        this.startLevel = startLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public void setEndLevel(int endLevel) {
        this.endLevel = endLevel;
    }

    public List<Integer> getLevels() {
        return levels;
    }

    public void setLevels(List<Integer> levels) {
        this.levels = levels;
    }

    public TileSchema getTileSchema() {
        return tileSchema;
    }

    public void setTileSchema(TileSchema tileSchema) {
        this.tileSchema = tileSchema;
    }

    @Override
    public TileMeta clone() {
        return JSON.parseObject(JSON.toJSONString(this), getClass());
    }
}
