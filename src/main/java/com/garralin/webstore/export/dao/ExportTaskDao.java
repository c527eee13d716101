/*
 * Declares the MyBatis mapper for export task rows: primary-key insert, select, update and delete,
 * plus a state update and list queries. The three filtered list queries share keyword, data type,
 * task type list and creator filters and a sort type. They differ in also narrowing by a list of
 * status codes, by a success flag, or by neither.
 */
package com.garralin.webstore.export.dao;

import com.garralin.webstore.export.entity.ExportTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ExportTaskDao {

    int deleteByPrimaryKey(Integer id);

    int insert(ExportTask record);

    ExportTask selectByPrimaryKey(Integer id);

    int updateByPrimaryKey(ExportTask record);

    int updateState(ExportTask record);

    List<ExportTask> selectAll(@Param("sortType") String sortType,@Param("keyword") String keyword,@Param("dataType") Integer dataType, @Param("taskTypeList") List<String> taskTypeList,@Param("createUser") String createUser);

    /**
     * The status codes are bound under the name "list", not "status", so the statement must refer
     * to them by that name.
     */
    List<ExportTask> selectByStatus(@Param("sortType") String sortType,@Param("list") List<Integer> status,@Param("keyword") String keyword,@Param("dataType") Integer dataType, @Param("taskTypeList") List<String> taskTypeList,@Param("createUser") String createUser);

    List<ExportTask> selectFinish(@Param("sortType") String sortType,@Param("success") boolean success,@Param("keyword") String keyword,@Param("dataType") Integer dataType, @Param("taskTypeList") List<String> taskTypeList,@Param("createUser") String createUser);

    /**
     * Returns a list, so more than one task sharing the same name can come back.
     */
    List<ExportTask> selectByName( @Param("taskName") String taskName);
}
