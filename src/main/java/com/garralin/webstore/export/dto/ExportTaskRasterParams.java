/*
 * Raster export task parameters: the ExportTaskLayerParams fields plus an output format chosen
 * from ExportRasterFormatEnum.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.constant.ExportRasterFormatEnum;
import com.garralin.webstore.export.params.ExportTaskLayerParams;

public class ExportTaskRasterParams extends ExportTaskLayerParams{
    /**
     * 导出格式
     */
    private ExportRasterFormatEnum format;

    public ExportRasterFormatEnum getFormat() {
        return format;
    }

    /**
     * Stores the value as given, null included; no default format is applied here.
     */
    public void setFormat(ExportRasterFormatEnum format) {
        this.format = format;
    }
}
