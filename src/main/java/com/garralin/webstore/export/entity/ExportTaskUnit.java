/*
 * Row of tbexp_taskunit, a named group of data items within a task. It carries its own status,
 * result, progress and timing. children holds the unit's data items when it is loaded as a tree.
 */
package com.garralin.webstore.export.entity;

import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * 提取任务单元（tbexp_taskunit）
 */
@Data
public class ExportTaskUnit {
    private Integer id;
    private Integer taskId;
    private String unitName;
    private Integer status;
    private Integer result;
    private Integer progTotal;
    private Integer progSuccess;
    private Integer progFail;
    private Date startTime;
    private Date endTime;
    // 以下查询时填充
    private Integer progress;
    private String uuid;
    private List<ExportTaskData> children;
}
