/*
 * Holds raster export options: output format, a metadata flag, target coordinate system id,
 * sampling interval and target frames. Each field starts null and has a plain getter and setter. A
 * JSON parser can fill the fields through these setters, using the no-argument constructor.
 */
package com.garralin.webstore.export.params;

import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportRasterFormatEnum;

import java.util.List;

/**
 * 栅格数据导出参数
 */
public class ExportTaskRasterParams extends ExportTaskLayerParams {
    /**
     * 格式
     */
    private ExportRasterFormatEnum format;

    /**
     * 包含元数据
     */
    private Boolean withMetaData;

    /**
     * 目标坐标系srid
     */
    private Integer targetSrid;

    /**
     * 采样间隔
     */
    private Double sampleInterval;

    /**
     * 目标框范围
     */
    private List<String> frames;



    /**
     * Sets the data type inherited from the base class to Raster, so an instance always carries
     * the type tag that matches its class.
     */
    public ExportTaskRasterParams(){
        this.dataType = ExportDataTypeEnum.Raster;
    }

    public ExportRasterFormatEnum getFormat() {
        return format;
    }

    public void setFormat(ExportRasterFormatEnum format) {
        this.format = format;
    }

    public Boolean getWithMetaData() {
        return withMetaData;
    }

    public void setWithMetaData(Boolean withMetaData) {
        this.withMetaData = withMetaData;
    }

    public Integer getTargetSrid() {
        return targetSrid;
    }

    public void setTargetSrid(Integer targetSrid) {
        this.targetSrid = targetSrid;
    }

    public Double getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(Double sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public List<String> getFrames() {
        return frames;
    }

    public void setFrames(List<String> frames) {
        this.frames = frames;
    }
}
