/*
 * Declares the MyBatis mapper for export log rows, readable per task, per task unit or per task
 * data item, with a bulk delete keyed by data ids.
 */
package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.entity.ExportTaskLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExportTaskLogDao {
    int deleteByPrimaryKey(Integer id);

    int insert(ExportTaskLog record);

    int insertSelective(ExportTaskLog record);

    ExportTaskLog selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(ExportTaskLog record);

    int updateByPrimaryKey(ExportTaskLog record);

    List<ExportTaskLog> queryByTaskId(@Param("taskId") Integer taskId);

    List<ExportTaskLog> queryByTaskUnitId(@Param("taskUnitId") Integer taskUnitId);

    List<ExportTaskLog> queryByTaskDataId(@Param("taskDataId") Integer taskDataId);

    /**
     * Despite the method name, only task data ids are passed, bound to the statement as "list".
     */
    int deleteByTaskIdDataIds(@Param("list") List<Integer> taskDataIds);
}
