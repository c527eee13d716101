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
    PageInfo<ExportTask> list(int page,int pageSize,String name,String type,boolean onlyMy,String userId,Integer status,String keyword);
    // 分页查询数据
    PageList<ExportTaskUnit> listDataUnit(int page, int pageSize,Integer task_id,String keyword,String desc);
    // 分页查询数据结果
    PageInfo<ExportTaskDataResultDTO> getTaskDataResults(Integer task_id, int page, int pageSize,String keyword,String desc);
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
     * queryData is a boxed Boolean, so null can be passed; the remaining arguments page and filter
     * the task's data the same way as the listing methods.
     */
    ExportTaskDTO getDetail(Integer id,Boolean queryData,int page,int pageSize,String keyword,String desc);
    ExportTaskDTO getDetail(Integer id);

    /**
     * Unlike the int paging arguments elsewhere, page and pageSize are boxed here, so null is a
     * legal argument.
     */
    List<ExportTaskLog> getLogs(Integer id,Integer page,Integer pageSize);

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
