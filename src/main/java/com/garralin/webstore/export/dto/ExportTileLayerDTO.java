/*
 * Mutable holder for one tile layer export request: the dataset to read, the name to write it
 * under, the tile format and the list of tile levels to include.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.constant.ExportTileFormatEnum;

import java.util.List;

public class ExportTileLayerDTO {
    private String datasetId;
    private String targetName;
    private ExportTileFormatEnum format;
    /**
     * Stored and returned exactly as given, with no copy or checks, so a null or empty list passes
     * through unchanged.
     */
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

    public ExportTileFormatEnum getFormat() {
        return format;
    }

    public void setFormat(ExportTileFormatEnum format) {
        this.format = format;
    }

    public List<Integer> getTileLevels() {
        return tileLevels;
    }

    public void setTileLevels(List<Integer> tileLevels) {
        this.tileLevels = tileLevels;
    }
}
