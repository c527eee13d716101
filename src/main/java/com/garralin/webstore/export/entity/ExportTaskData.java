/*
 * Row of tbexp_taskdata, one data item of a task unit. It has its own status, result, progress
 * counters, timing and failure message. Handlers read their parameters by decoding params as UTF-8
 * JSON.
 */
package com.garralin.webstore.export.entity;

import lombok.Data;

import java.util.Date;

/**
 * 提取任务数据（tbexp_taskdata）
 */
@Data
public class ExportTaskData {
    private Integer id;
    private Integer taskId;
    private Integer taskUnitId;
    private String dataName;
    private Short dataType;
    private Integer status;
    private Integer result;
    private Integer progTotal;
    private Integer progSuccess;
    private Integer progFail;
    // 提取参数（json，UTF-8）
    private byte[] params;
    private String failMsg;
    private Date startTime;
    private Date endTime;
    // 以下查询时填充
    private Integer progress;
    private String uuid;
}
