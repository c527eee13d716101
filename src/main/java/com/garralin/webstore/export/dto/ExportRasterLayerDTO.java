/*
 * Describes one raster dataset to export: the source dataset id, the name of the exported
 * resource, and the output format. The format is kept as the enum, so its label and code travel
 * together. Accessors are plain, with no checks.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.constant.ExportRasterFormatEnum;

public class ExportRasterLayerDTO {
    /*
    * datasetId
    * */
    private String datasetId;
    /*
    * 资源名称
    * */
    private String targetName;
    /*
    * 导出格式
    * */
    private ExportRasterFormatEnum format;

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
     * Null when no format was set; no default such as TIFF is applied here.
     */
    public ExportRasterFormatEnum getFormat() {
        return format;
    }

    public void setFormat(ExportRasterFormatEnum format) {
        this.format = format;
    }
}
