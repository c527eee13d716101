/*
 * Counts of units or data items in total, succeeded and failed.
 */
package com.garralin.webstore.export.dto;

import lombok.Data;

/**
 * 任务单元或数据的数量统计
 */
@Data
public class ExportTaskSataResultDTO {
    private Integer count;
    private Integer success;
    private Integer error;
}
