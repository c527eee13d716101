/*
 * Terrain export task parameters: the ExportTaskLayerParams fields plus a default terrain path and
 * the tile levels to download.
 */
package com.garralin.webstore.export.params;

import java.util.List;

public class ExportTaskTerrainParams extends ExportTaskLayerParams{
    /**
     * 默认地形路径
     */
    private String defaultUrl;

    /**
     * 指定下载地形数据的层级
     */
    private List<Integer> tileLevels;

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public List<Integer> getTileLevels() {
        return tileLevels;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show here.
     */
    public void setTileLevels(List<Integer> tileLevels) {
        this.tileLevels = tileLevels;
    }
}
