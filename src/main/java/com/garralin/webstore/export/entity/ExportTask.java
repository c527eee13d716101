/*
 * Row of tbexp_task holding the task's name, data and task type, status, result and progress
 * counters. It also keeps the request parameters as a JSONObject, and its creator and timing.
 */
package com.garralin.webstore.export.entity;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import java.util.Date;

/**
 * 提取任务（tbexp_task）
 */
@Data
public class ExportTask {
    private Integer id;
    private String name;
    private String desc;
    private Short datatype;
    private String taskType;
    private Integer status;
    private Integer result;
    private Integer progTotal;
    private Integer progSuccess;
    private Integer progFail;
    // 进度，查询时计算
    private Integer progress;
    private JSONObject params;
    private String createUser;
    private Date createTime;
    private Date startTime;
    private Date endTime;
    // 耗时（秒），查询时计算
    private Long secondUsed;
    private String failMsg;
}
