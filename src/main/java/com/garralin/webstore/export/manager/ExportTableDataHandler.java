/*
 * Exports one attribute table from a source geodatabase into a table in a local file geodatabase,
 * and records progress on the task as it goes. export parses the task's JSON parameters, marks the
 * task as processing, opens the source table, and opens or creates the target workspace. It then
 * builds the target field list from the optional field mapping, creates the target table and hands
 * the row copy to VectorDataTransfer. Progress, errors, cancellation and optional value conversion
 * reach the copy through callbacks bound to the same task record. Every failure path marks the
 * task finished with result 0 and saves it before returning false.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.params.ExportTaskVectorParams;
import com.garralin.webstore.export.params.ExportVectorFieldsMath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 导出矢量表数据
 */
public class ExportTableDataHandler extends ExportVectorDataHandler {
    /**
     * 导出矢量表数据
     *
     * @param taskData 任务数据
     * @return 执行结果
     */
    @Override
    public boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
        // Declared outside the try so the finally block can close it on every path, including the
        // early failure returns.
        IFeatureWorkspace srcWorkspace = null;
        try {
            //获取参数
            String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
            // The parameters are stored on the task as UTF-8 JSON bytes and are decoded here into
            // the vector export settings.
            ExportTaskVectorParams params = JSON.parseObject(paramString, ExportTaskVectorParams.class);

            Date startTime = new Date();
            taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);//导出中
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            // The counters are reset and the total is set to 1 before the copy starts. The copy's
            // count callback later passes its record count to invokeProgressTotalChanged.
            taskData.setProgTotal(1);
            taskData.setFailMsg(null);
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("数据[%s]开始提取", taskData.getDataName()));

            //打开源数据集
            ITable srcTable = null;
            // A source that fails to open ends the task the same way whether it gives a null table
            // or throws: status finished, result 0, state saved and false returned.
            try {
                DatasetNameInfo srcNameInfo = DatasetUtil.getDatasetNameInfo(params.getDatasetId());
                srcWorkspace = geoDatabaseService.openGeoWorkspace(srcNameInfo.getDsKey());
                srcTable = srcWorkspace.openTable(srcNameInfo.getName());
                if (srcTable == null) {
                    writeLog(taskData, "源数据打开失败");
                    taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
                    taskData.setResult(0);//失败
                    taskDataDao.updateState(taskData);
                    return false;
                }
            } catch (Exception e) {
                logger.error("数据提取异常：", e);
                writeLog(taskData, "源数据打开失败");
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
                taskData.setResult(0);//失败
                taskDataDao.updateState(taskData);
                return false;
            }

            //打开/创建目标工作空间
            if (targetWorkspace == null) {
                File dir = new File(FileUtil.getDirectoryName(params.getTargetPath()));
                if (!dir.exists()) {
                    dir.mkdirs(); //创建gdb所在文件夹
                }

                targetWorkspace = WorkspaceUtil.createLocalFileGeodatabase(params.getTargetPath());
            }
            // This second check catches a null result from createLocalFileGeodatabase.
            if (targetWorkspace == null) {
                writeLog(taskData, "目标数据创建失败：" + params.getTargetPath());
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
                taskData.setResult(0);//失败
                taskDataDao.updateState(taskData);
                return false;
            }
            IFields srcFields = srcTable.getFields();
            List<ExportVectorFieldsMath> exportFields = params.getExportFields();
            //导出字段：原字段名-->新字段名
            Map<String, String> fieldNameMap = null;
            // The map is built only when export fields are given. A null list leaves the map null,
            // so every source field is exported under its own name. An empty list yields an empty
            // map, so no field passes the filter below.
            if (params.getExportFields() != null) {
                fieldNameMap = new LinkedHashMap<>(0);
                for (IField field : srcFields) {
                    // Source field names are matched case-insensitively, but the map key keeps the
                    // source table's own spelling so the exact-name lookup below finds it.
                    // Example: source fields ID and Name with one mapping {sourceField "name",
                    // targetField ""} give the map {Name -> Name}, so ID is dropped and Name keeps
                    // its name.
                    ExportVectorFieldsMath extField = ListUtil.find(exportFields, f -> field.getName().equalsIgnoreCase(f.getSourceField()));
                    if (extField == null) {
                        continue;
                    }
                    String newName = extField.getTargetField();
                    // A blank or whitespace-only target name keeps the source field's name.
                    if (StringUtil.isEmptyOrWhiteSpace(newName)) {
                        newName = field.getName();
                    }
                    fieldNameMap.put(field.getName(), newName);
                }
            }
            IFields fields = new Fields();
            for (int i = 0; i < srcTable.getFields().getFieldCount(); i++) {
                // Each field is cloned so that renaming it does not alter the source table's field
                // definitions.
                IField tempField = srcTable.getFields().getField(i).clone();
                if (fieldNameMap != null) {
                    if (!fieldNameMap.containsKey(tempField.getName())) {
                        //不包括的字段
                        continue;
                    }
                    tempField.setName(fieldNameMap.get(tempField.getName()));
                }
                // If two source fields end up with the same target name, only the first in source
                // order is added.
                if (fields.findFieldIndex(tempField.getName()) < 0) {
                    fields.addField(tempField);
                }
            }

            //创建目标表
            ITable targetTable = targetWorkspace.createTable(params.getTargetName(), fields);
            if (targetTable == null) {
                writeLog(taskData, "目标表创建失败");
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
                taskData.setFailMsg("目标表创建失败");
                taskData.setResult(0);//失败
                taskDataDao.updateState(taskData);
                return false;
            }

            //导出矢量数据
            IQueryFilter filter = new QueryFilter();
            // A null condition is passed to the filter as an empty where clause.
            filter.setWhereClause(params.getCondition() == null ? "" : params.getCondition());//根据条件筛选

            VectorDataTransfer featureCopyUtil = new VectorDataTransfer();
            // These callbacks tie the copy to this task: the record count, the success and fail
            // counts, error messages and the cancel check all go through taskData.
            featureCopyUtil.setCountCallback(iCount -> invokeProgressTotalChanged(taskData, iCount));
            featureCopyUtil.setProgressCallback((successCount, failCount) -> invokeProgressChanged(taskData, successCount, failCount));
            featureCopyUtil.setErrorCallback(errorMsg -> writeLog(taskData, errorMsg));
            featureCopyUtil.setCancelCallback(cancelCallback);
            // The copier gets the same source-to-target name map, which is null when no export
            // fields were given.
            featureCopyUtil.setFieldMap(fieldNameMap);
            //属性计算
            if (exportFields != null && exportFields.size() > 0) {
                Map<String, DmDictValueDTO> fieldCodeMap = getFieldCodeMap(exportFields);
                // The value-setting callback is registered only when getFieldCodeMap returns at
                // least one entry for the export fields.
                if (fieldCodeMap.size() > 0) {
                    // fieldNameMap is reassigned above, so the lambda needs this effectively final
                    // copy to capture it.
                    Map<String, String> finalFieldNameMap = fieldNameMap;
                    featureCopyUtil.setPropertyValueSettingCallback((srcRow, tarRow) -> setValueByFieldCodeMap(fieldCodeMap, finalFieldNameMap, srcRow, tarRow));
                }
            }

            featureCopyUtil.copyTable(srcTable, targetTable, filter);

            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
            // The result is 1 only when every counted record succeeded. Example: a total of 250
            // with 250 successes gives 1, and with 249 successes gives 0.
            taskData.setResult(taskData.getProgTotal() >= 0 && taskData.getProgTotal().equals(taskData.getProgSuccess()) ? 1 : 0);//全部成功才算成功
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("提取完成，成功导出记录%d个，共%d个记录，耗时%s", taskData.getProgSuccess(), taskData.getProgTotal(), DateTimeUtil.getTimeIntervalStr(startTime, new Date())));
            // Returns true only when the result stored above is 1.
            return taskData.getResult() > 0;
        } catch (Exception ex) {
            logger.error("数据提取异常：", ex);
            writeLog(taskData, "数据提取异常：" + ex.getMessage());
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
            taskData.setResult(0);//失败
            // An earlier failure message is kept, and the exception message is appended after a
            // "|" separator.
            taskData.setFailMsg(taskData.getFailMsg() == null ? ex.getMessage() : taskData.getFailMsg() + "|" + ex.getMessage());
            taskDataDao.updateState(taskData);
            return false;
        } finally {
            // Runs on normal completion, on every early return and after the catch block.
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
        }
    }
}
