/*
 * Describes one terrain dataset to export: the source dataset id, the target name, and the tile
 * levels to load, with plain accessors and no checks.
 */
package com.garralin.webstore.export.dto;

import java.util.List;

public class ExportTerrainLayerDTO {
    /*
    * datasetId
    * */
    private String datasetId;
    /*
    * 目标名称
    * */
    private String targetName;
    /*
     * 加载级别
     * */
    private List<Integer> tileLevels;

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * Returns the stored list, not a copy. It is null when unset, which lets callers tell "no
     * levels given" apart from an empty list.
     */
    public List<Integer> getTileLevels() {
        return tileLevels;
    }

    public void setTileLevels(List<Integer> tileLevels) {
        this.tileLevels = tileLevels;
    }
}
