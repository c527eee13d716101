/*
 * Declares the MyBatis mapper for the data rows of an export task, addressable by their own id, by
 * task unit, by a list of unit ids or by task id. It offers full and selective insert and update,
 * separate state and time updates, and a state reset. It also has error-only queries and a
 * statistics query returning an ExportTaskSataResultDTO.
 */
package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.dto.ExportTaskSataResultDTO;
import com.garralin.webstore.export.entity.ExportTaskData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExportTaskDataDao {
    int deleteByPrimaryKey(Integer id);

    int insert(ExportTaskData record);

    int insertSelective(ExportTaskData record);

    ExportTaskData selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(ExportTaskData record);

    int updateByPrimaryKey(ExportTaskData record);

    int updateState(ExportTaskData record);

    int updateTime(ExportTaskData record);


    List<ExportTaskData> queryByTaskUnitId(@Param("taskUnitId") Integer taskUnitId);

    List<ExportTaskData> queryByUnitIdList(@Param("list") List<Integer> taskUnitId);

    List<ExportTaskData> queryErrByTaskUnitId(@Param("taskUnitId") Integer taskUnitId);

    List<ExportTaskData> queryErrById(@Param("taskId") Integer taskId);

    List<ExportTaskData> queryById(@Param("taskId") Integer taskId);

    int deleteByTaskId(Integer taskId);


    List<Integer> queryDataIdsByTaskId(@Param("taskId") Integer taskId);

    int resetState(Integer id);

    ExportTaskSataResultDTO selectTaskDataStatResult(Integer id);
}
