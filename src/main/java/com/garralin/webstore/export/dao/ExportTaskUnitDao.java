/*
 * Declares the MyBatis mapper for task unit rows, which are listed by task id or by an id list,
 * deleted per task, and reset by id. Their statistics come back through the same result DTO the
 * data mapper uses.
 */
package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.dto.ExportTaskSataResultDTO;
import com.garralin.webstore.export.entity.ExportTaskUnit;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExportTaskUnitDao {
    int deleteByPrimaryKey(Integer id);

    int insert(ExportTaskUnit record);

    int insertSelective(ExportTaskUnit record);

    ExportTaskUnit selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(ExportTaskUnit record);

    int updateByPrimaryKey(ExportTaskUnit record);

    int updateState(ExportTaskUnit record);

    List<ExportTaskUnit> queryByTaskId(@Param("taskId") Integer taskId);

    /**
     * The id list is bound as "list" even though the Java parameter is named taskUnitId.
     */
    List<ExportTaskUnit> queryByIds(@Param("list") List<Integer> taskUnitId);

    int deleteByTaskId(Integer taskId);

    int resetState(Integer id);

    ExportTaskSataResultDTO selectTaskDataStatResult(Integer id);
}
