/*
 * Holds vector export options that the extract handler parses from a task's JSON payload. They are
 * output format, metadata flag, target srid, frames, clip flag and the field mapping list, each
 * with a plain getter and setter.
 */
package com.garralin.webstore.export.params;

import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportVectorFormatEnum;

import java.util.List;

/**
 * 矢量图层导出参数,
 *     相对基类多了一些信息
 */
public class ExportTaskVectorParams extends ExportTaskLayerParams {
    /**
     * 格式
     */
    private ExportVectorFormatEnum format;

    /**
     * 包含元数据
     */
    private Boolean withMetaData;

    /**
     * 目标坐标系srid
     */
    private Integer targetSrid;

    /**
     * 目标框范围
     */
    private List<String> frames;

    /**
     * 是否裁切
     */
    private Boolean clip;
    /**
     * 字段映射
     */
    private List<ExportVectorFieldsMath> exportFields;

    /**
     * Sets the inherited data type to Vector on every instance.
     */
    public ExportTaskVectorParams() {
        this.dataType = ExportDataTypeEnum.Vector;
    }

    public ExportVectorFormatEnum getFormat() {
        return format;
    }

    public void setFormat(ExportVectorFormatEnum format) {
        this.format = format;
    }

    public Boolean getWithMetaData() {
        return withMetaData;
    }

    public void setWithMetaData(Boolean withMetaData) {
        this.withMetaData = withMetaData;
    }

    /**
     * The extract handler treats null or 0 as keeping the source layer's spatial reference.
     */
    public Integer getTargetSrid() {
        return targetSrid;
    }

    public void setTargetSrid(Integer targetSrid) {
        this.targetSrid = targetSrid;
    }

    public List<String> getFrames() {
        return frames;
    }

    public void setFrames(List<String> frames) {
        this.frames = frames;
    }

    /**
     * May return null, which the extract handler treats as no clipping.
     */
    public Boolean getClip() {
        return clip;
    }

    public void setClip(Boolean clip) {
        this.clip = clip;
    }

    /**
     * The extract handler uses this list to build the source-to-target field-name map and the code
     * lookup. A null or empty list fails the task.
     */
    public List<ExportVectorFieldsMath> getExportFields() {
        return exportFields;
    }

    public void setExportFields(List<ExportVectorFieldsMath> exportFields) {
        this.exportFields = exportFields;
    }
}
