/*
 * Parameters common to one extracted data item: extraction type and spatial filter, source
 * dataset, target name and path, and an attribute condition. dataType is protected and has no
 * default, so only a subclass constructor gives it a value.
 */
package com.garralin.webstore.export.params;

import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTypeEnum;

import lombok.Data;

/**
 * 图层导出参数基类
 */
@Data
public class ExportTaskLayerParams {
    /**
     * 提取方式
     */
    private ExportTypeEnum type;
    /**
     * 提取范围wkt
     */
    private String geometry;
    /**
     * 提取范围srid
     */
    private Integer srid;
    /**
     * 空间关系
     */
    private String relation;
    private String datasetId;
    private String targetName;
    private String targetPath;
    /**
     * 过滤条件
     */
    private String condition;
    /**
     * 数据类型，由子类设置
     */
    protected ExportDataTypeEnum dataType;
}
