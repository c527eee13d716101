package com.garralin.webstore.export.service;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.export.dto.ExportCustomTaskUnitDTO;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.dto.ExportTaskDTO;
import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.github.pagehelper.PageInfo;

import java.util.List;

public interface ExportTaskService {
    /**
     * Returns PageHelper's PageInfo, while listDataUnit returns PageList, so callers handle two
     * paging types.
     */
    PageInfo<ExportTask> list(int page,int pageSize,String sortType,String status,boolean success,String keyword,Integer dataType,String taskTypes);
    // 分页查询数据
    PageList<ExportTaskUnit> listDataUnit(int page, int pageSize,Integer task_id,String status,String keyword);
    // 分页查询数据结果
    PageInfo<ExportTaskDataResultDTO> getTaskDataResults(Integer task_id, int page, int pageSize,String status,String keyword);
    // 查询任务数据
    PageInfo<ExportTaskData> listData(int page, int pageSize,Integer taskId);
    ExportTask addTask(ExportParamsDTO exportParams);

    /**
     * 自定义任务
     */
    ExportTask addTaskCustom(ExportParamsDTO task, List<ExportCustomTaskUnitDTO> customTaskUnitDTOList);

    void delete(Integer id);

    void execute(Integer id);

    void stop(Integer id);

    /**
     * queryData is a boxed Boolean; the remaining arguments page and filter the task's units the
     * same way as listDataUnit.
     */
    ExportTaskDTO getDetail(Integer id,Boolean queryData,int page,int pageSize,String status,String keyword);
    ExportTaskDTO getDetail(Integer id);

    /**
     * The logs of a task, of a unit or of a data, by the first id that is not null.
     */
    List<ExportTaskLog> getLogs(Integer taskId,Integer taskUnitId,Integer taskDataId);

    void update(Integer id,String name,String description);
    /**
     * 日志下载
     */
    void downloadLogs(Integer id);

    /**
     * word日志下载
     */
    void downloadWordLogs(Integer id);

    /**
     * 导出数据下载
     */
    void downloadExportData(Integer id);
}
