/*
 * Runs one vector extraction task from start to finish. It decodes the task's UTF-8 JSON
 * parameters and opens the source feature class. It opens the target workspace or reuses one
 * already set, and builds a map from source field names to target field names. It then creates the
 * target layer, or opens it for spatial database targets, and copies the filtered features with a
 * VectorDataTransfer whose callbacks feed progress, errors and cancellation back into the task
 * record. Every failure path marks the task FINISHED with result 0 and returns false, and the
 * source workspace is closed in finally whatever the outcome.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.gis.GdbUtil;
import com.garralin.adf.dms.common.gis.ShpfileUtil;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.constant.ExportVectorFormatEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.params.ExportTaskVectorParams;
import com.garralin.webstore.export.params.ExportVectorFieldsMath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Relies on the base class for the task DAO, logger, geodatabase service, the shared
 * targetWorkspace field and the helpers that open workspaces, create layers, build filters and
 * report progress.
 */
public class ExtractVectorDataHandler extends ExportVectorDataHandler {
    @Override
    public boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback)
    {
        // Declared outside the try so the finally block can close it on every return path,
        // including the early failures.
        IFeatureWorkspace srcWorkspace=null;
        try {
            // Parameters are stored as raw bytes. A malformed JSON payload throws here and is
            // handled by the outer catch, which records the message as the failure.
            String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
            ExportTaskVectorParams params = JSON.parseObject(paramString, ExportTaskVectorParams.class);

            Date startTime = new Date();

            // Resets the counters before work starts. The total of 1 holds only until the
            // transfer's count callback passes the real feature count to
            // invokeProgressTotalChanged.
            taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            taskData.setProgTotal(1);
            taskData.setFailMsg(null);
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("数据[%s]开始提取", taskData.getDataName()));

            //获取源数据
            IFeatureClass srcFc = null;
            try {
                // Resolves the dataset id into the data source key used to open the workspace and
                // the layer name used to open the feature class.
                DatasetNameInfo srcNameInfo = DatasetUtil.getDatasetNameInfo(params.getDatasetId());
                srcWorkspace = geoDatabaseService.openGeoWorkspace(srcNameInfo.getDsKey());
                srcFc = srcWorkspace.openFeatureClass(srcNameInfo.getName());
                // A missing layer ends the task as failed without throwing, while the workspace
                // opened just before is still closed by finally.
                if (srcFc == null) {
                    writeLog(taskData, "源数据打开失败");
                    taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                    taskData.setResult(0);
                    taskDataDao.updateState(taskData);
                    return false;
                }
            }
            catch(Exception e){
                // Any error while resolving or opening the source ends the task the same way as a
                // missing layer, but the stack trace is also logged.
                logger.error("数据提取异常：", e);
                writeLog(taskData, "源数据打开失败");
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            // The workspace is kept in the shared field, so a handler that already holds one
            // reuses it instead of opening a new one.
            if(targetWorkspace==null) {
                //创建目标工作空间
                targetWorkspace = openTargetWorkspace(params);
            }

            if (targetWorkspace == null) {
                writeLog(taskData, "目标数据创建失败：" + params.getTargetPath());
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            //获取模板字段
            List<ExportVectorFieldsMath> templateFields = params.getExportFields();
            // Fails before any target layer is created, so no empty output is left behind.
            if (templateFields==null || templateFields.size()==0) {
                writeLog(taskData, "未配置字段映射！");
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            //初始化字段映射
            Map<String,String> fieldMap=new LinkedHashMap<>(0);
            IFields srcFields = srcFc.getFields();
            ExportVectorFieldsMath templateField=null;
            // Matches each source field to a template case-insensitively and keeps only templates
            // with a non-blank target name. For example, source field NAME with template
            // sourceField "name" and targetField "Title" gives NAME→Title. The LinkedHashMap keeps
            // the source field order.
            for (IField field: srcFields) {
                templateField = ListUtil.find(templateFields
                            ,f->field.getName().equalsIgnoreCase(f.getSourceField()));
                if(templateField!=null && !StringUtil.isEmptyOrWhiteSpace(templateField.getTargetField()))
                {
                    fieldMap.put(field.getName(),templateField.getTargetField());
                }
            }
            // Thrown rather than returned so that the outer catch stores the message in failMsg.
            if(fieldMap.size()==0)
            {
                throw new RuntimeException("未找到提取字段");
            }
            // Shapefile field names are shortened by ShpfileUtil, which returns a map from each
            // requested name to the name it will use. The loop only replaces values of existing
            // keys, so changing the map while iterating its key set is allowed.
            if (params.getFormat() == ExportVectorFormatEnum.SHAPEFILE) {
                Map<String, String> nameMap = ShpfileUtil.fieldNameTruncate(new ArrayList<>(fieldMap.values()));
                for (String srcName : fieldMap.keySet()) {
                    fieldMap.put(srcName,nameMap.get(fieldMap.get(srcName)));
                }
            }
            else if (params.getFormat() == ExportVectorFormatEnum.FGDB) {
                // File geodatabase names are renamed by GdbUtil in the same way and written back
                // into fieldMap through the same value-only loop.
                Map<String, String> nameMap = GdbUtil.sensitiveFieldNameReName(new ArrayList<>(fieldMap.values()));
                for (String srcName : fieldMap.keySet()) {
                    fieldMap.put(srcName,nameMap.get(fieldMap.get(srcName)));
                }
            }

            //创建目标图层或打开目标图层
            IFeatureClass targetFc=null;
            String msg;
            // Spatial database targets must already hold a layer with the target name. It is
            // opened, not created, and fieldMap is applied only during the copy.
            if(params.getFormat()==ExportVectorFormatEnum.SPATIALDB)
            {
                targetFc = targetWorkspace.openFeatureClass(params.getTargetName());
                msg="打开";
            }
            else {
                //获取空间参考及字段信息的创建图层
                ISpatialReferenceSystem tarSR = srcFc.getSpatialReferenceSystem();
                if (params.getTargetSrid() != null && params.getTargetSrid() != 0) {
                    tarSR = SpatialReferenceSystemFunc.createSpatialReference(params.getTargetSrid());
                }

                //创建目标图层
                targetFc = createFeatureClass(srcFc
                        , targetWorkspace
                        , params.getTargetName()
                        , null
                        , srcFc.getOidFieldName()
                        , srcFc.getShapeFieldName()
                        , tarSR
                        , null
                        , fieldMap);
                msg="创建";
            }
            // msg records whether opening or creating failed, and both the log and failMsg report
            // it.
            if (targetFc == null) {
                writeLog(taskData, String.format("目标图层%s失败",msg));
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setFailMsg(String.format("目标图层%s失败",msg));
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            //获取过滤条件
            IQueryFilter filter = getFilter(srcFc, params);

            //提取属性和要素------------------------
            VectorDataTransfer featureCopyUtil= new VectorDataTransfer();
            //1:是否裁切
            featureCopyUtil.setClip(params.getClip()!=null&&params.getClip());
            //2：设置要素个数回调
            featureCopyUtil.setCountCallback(iCount->invokeProgressTotalChanged(taskData,iCount));
            //3：设置成功失败个数回调
            featureCopyUtil.setProgressCallback((successCount,failCount)->
                    invokeProgressChanged(taskData,successCount,failCount));
            //4：设置错误信息回调
            featureCopyUtil.setErrorCallback(errorMsg->writeLog(taskData,errorMsg));
            //5：设置任务取消回调
            featureCopyUtil.setCancelCallback(cancelCallback);
            //6：设置属性字段映射
            featureCopyUtil.setFieldMap(fieldMap);

            //属性计算
            List<ExportVectorFieldsMath> fieldsMath = params.getExportFields();
            if(fieldsMath!=null && fieldsMath.size()>0) {
                //7：属性值设置
                Map<String, DmDictValueDTO> fieldCodeMap = getFieldCodeMap(fieldsMath);
                // The value-setting callback is installed only when the field configuration yields
                // code entries. It gets each source row with its target row and the same fieldMap
                // used for the copy.
                if (fieldCodeMap.size() > 0) {
                    featureCopyUtil.setPropertyValueSettingCallback((srcRow, tarRow) -> setValueByFieldCodeMap(fieldCodeMap, fieldMap, srcRow, tarRow));
                }
            }

            //开始提取要素
            featureCopyUtil.copyFeature(srcFc, targetFc, filter);


            //更新任务状态--------------------------
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            // Success requires a non-negative total that equals the success count. For example, 10
            // total and 9 copied gives result 0. The equals call compares the boxed values by
            // value.
            taskData.setResult(taskData.getProgTotal()<0||!taskData.getProgTotal().equals(taskData.getProgSuccess())?0:1);
            taskDataDao.updateState(taskData);
            // Reports the copied and total counts, with the elapsed time measured from startTime.
            writeLog(taskData, String.format("提取完成，成功导出要素%d个，共%d个要素，耗时%s"
                    , taskData.getProgSuccess()
                    , taskData.getProgTotal()
                    , DateTimeUtil.getTimeIntervalStr(startTime,new Date())));
        }
        catch(Exception ex)
        {
            logger.error("数据提取异常：", ex);
            writeLog(taskData,"数据提取异常："+ex.getMessage());

            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            taskData.setResult(0);
            // Appends the exception message to any earlier failure message, separated by "|".
            taskData.setFailMsg(taskData.getFailMsg() == null ? ex.getMessage() : taskData.getFailMsg()+ "|" +ex.getMessage());
            taskDataDao.updateState(taskData);
            return false;
        }
        finally {
            // Only the source workspace is closed. The target workspace stays in the shared field.
            if(srcWorkspace!=null) {
                srcWorkspace.close();
            }
        }

        // Only the normal path reaches this line, and it returns true only when every counted
        // feature was copied.
        return taskData.getResult()>0;
    }

}
