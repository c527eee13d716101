/*
 * A timestamped log message tied to one task data item, and through it to a unit and a task.
 */
package com.garralin.webstore.export.entity;

import lombok.Data;

import java.util.Date;

/**
 * 提取任务日志（tbexp_tasklog），单元名称和数据名称查询时关联得到
 */
@Data
public class ExportTaskLog {
    private Integer id;
    private Integer taskDataId;
    private Date time;
    private String content;
    private String unitName;
    private String dataName;
}
