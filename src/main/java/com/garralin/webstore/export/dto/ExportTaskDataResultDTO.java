/*
 * Result entry for a task unit or for a data item. A unit's data items nest in datas, so one type
 * serves both levels of the tree.
 */
package com.garralin.webstore.export.dto;

import lombok.Data;

import java.util.List;

/**
 * 任务单元（含其数据）或数据的提取结果
 */
@Data
public class ExportTaskDataResultDTO {
    private String uuid;
    private String name;
    private String message;
    private Integer totalCount;
    private Integer successCount;
    // 待执行、执行中、成功、失败
    private String result;
    private List<ExportTaskDataResultDTO> datas;
}
