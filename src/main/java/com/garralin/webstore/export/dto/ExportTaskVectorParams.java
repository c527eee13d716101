/*
 * Vector export task parameters: the ExportTaskLayerParams fields plus an output format, a clip
 * flag and a field mapping string.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.constant.ExportVectorFormatEnum;
import com.garralin.webstore.export.params.ExportTaskLayerParams;

public class ExportTaskVectorParams extends ExportTaskLayerParams{
    /**
     * 导出格式
     */
    private ExportVectorFormatEnum format;
    /**
     * 裁切方式
     */
    private Boolean clip;

    /**
     * 字段映射配置字符串
     */
    private String fieldsMapStr;

    public ExportVectorFormatEnum getFormat() {
        return format;
    }

    public void setFormat(ExportVectorFormatEnum format) {
        this.format = format;
    }

    /**
     * This is a boxed Boolean, so it is null until set, and callers that unbox it must handle
     * that.
     */
    public Boolean getClip() {
        return clip;
    }

    public void setClip(Boolean clip) {
        this.clip = clip;
    }

    public String getFieldsMapStr() {
        return fieldsMapStr;
    }

    /**
     * The string is stored unparsed; this class applies no format check or validation.
     */
    public void setFieldsMapStr(String fieldsMapStr) {
        this.fieldsMapStr = fieldsMapStr;
    }
}
