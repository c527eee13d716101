/*
 * Handles terrain export tasks by checking the task parameters for a default terrain service URL.
 * A non-empty URL marks the task finished and successful with all progress counters at 100, and a
 * missing one marks it finished and failed. No data is read or written. Any exception is logged,
 * appended to the failure message and ends the task as failed.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.params.ExportTaskTerrainParams;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.Supplier;

public class ExportTerrainDataHandler extends BaseExportDataHandler{
    @Override
    protected boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
        try {
            // 参数转换
            String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
            // The parameters come from the task as UTF-8 JSON bytes.
            ExportTaskTerrainParams params = JSON.parseObject(paramString, ExportTaskTerrainParams.class);

            Date startTime = new Date();
            taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);//导出中
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("数据[%s]开始提取", params.getTargetName()));

            // The only test for success is a non-empty default URL, and the cancel callback is
            // never consulted.
            if(!StringUtil.isEmpty(params.getDefaultUrl())){
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
                taskData.setResult(1);//成功
                taskData.setProgress(100);
                // Progress, success count and total are all set to 100 so that the task reads as
                // complete.
                taskData.setProgSuccess(100);
                taskData.setProgTotal(100);
                taskDataDao.updateState(taskData);
                writeLog(taskData, String.format("提取%s，耗时%s", "成功", DateTimeUtil.getTimeIntervalStr(startTime, new Date())));
                return true;
            }else{
                writeLog(taskData, "未找到地形服务！");
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
                taskData.setResult(0);//失败
                taskDataDao.updateState(taskData);
                return false;
            }
        } catch (Exception ex) {
            logger.error("数据提取异常：", ex);
            writeLog(taskData, "数据提取异常：" + ex.getMessage());
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
            taskData.setResult(0);//失败
            // An existing failure message is kept, and the exception message is appended after
            // "|".
            taskData.setFailMsg(taskData.getFailMsg() == null ? ex.getMessage() : taskData.getFailMsg()+"|"+ex.getMessage());
            taskDataDao.updateState(taskData);
            return false;
        }
    }
}
