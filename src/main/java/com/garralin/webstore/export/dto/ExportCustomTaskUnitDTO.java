/*
 * One unit of a custom task as submitted: its name and the extraction parameters of each data item
 * in it, handed to addTaskCustom.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.params.ExportTaskLayerParams;

import lombok.Data;

import java.util.List;

/**
 * 自定义任务单元：单元名称及其各数据的提取参数
 */
@Data
public class ExportCustomTaskUnitDTO {
    private String name;
    private List<ExportTaskLayerParams> taskLayerParamsList;
}
