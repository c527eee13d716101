/*
 * Runs an export task as a three-level walk over the task, its units and each unit's data items,
 * saving status, times and success or fail counts through the DAOs after each step. Subclasses
 * supply export for a single data item and may hook beginDataUnit and finishDataUnit around each
 * unit. Units and items already FINISHED with a positive result are skipped, so running a task
 * again resumes it. The cancel callback is checked before each unit and item; a cancel becomes a
 * TaskStopException that marks everything paused, while any other exception marks the task failed.
 * Helpers write log rows and copy or rebuild metadata files as text or Excel.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.webstore.datamodel.entity.InputSpatialData;
import com.garralin.webstore.datamodel.service.InputSpatialDataService;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.dao.ExportTaskDao;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskLogDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.exception.TaskStopException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseExportDataHandler {
    /**
     * Uses the runtime class, so log lines carry the concrete subclass name.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Beans are looked up at construction rather than injected, so handlers built with new, as
     * ExportCustomDataHandler does, still get them.
     */
    protected final ExportTaskDao taskDao = SpringContextUtil.getBean(ExportTaskDao.class);
    protected final ExportTaskUnitDao taskUnitDao = SpringContextUtil.getBean(ExportTaskUnitDao.class);
    protected final ExportTaskDataDao taskDataDao = SpringContextUtil.getBean(ExportTaskDataDao.class);
    protected final ExportTaskLogDao taskLogDao = SpringContextUtil.getBean(ExportTaskLogDao.class);
    protected final InputSpatialDataService inputSpatialDataService = SpringContextUtil.getBean(InputSpatialDataService.class);
    protected final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
    protected final FileStorageService fileStorageService = SpringContextUtil.getBean(FileStorageService.class);

    /**
     * Final so subclasses cannot change the walk; a null cancelCallback turns off all cancel
     * checks.
     */
    public final void doExecuteTask(ExportTask task, Supplier<Boolean> cancelCallback) {
        // Loaded before the try so both catch blocks can mark these same unit objects.
        List<ExportTaskUnit> taskUnits = taskUnitDao.queryByTaskId(task.getId());
        try {
            // 恢复未开始的任务
            task.setStatus(ExportTaskStatusEnum.PROCESSING.value);
            task.setStartTime(new Date());
            task.setEndTime(null);
            // progFail is reset and progTotal becomes the unit count; progSuccess is not reset
            // here because it is overwritten when the task finishes.
            task.setProgFail(0);
            task.setProgTotal(taskUnits.size());
            taskDao.updateState(task);
            int taskSuccess = 0;
            int taskFail = 0;
            for (ExportTaskUnit taskUnit : taskUnits) {
                // Checked before each unit and again before each item, so a cancel takes effect
                // only between items, never during an export call.
                if (cancelCallback != null && cancelCallback.get()) {
                    // 中止
                    throw new TaskStopException("任务中止");
                }
                // Units finished earlier still count as successes, so final counts cover the whole
                // task; for example, 2 units already done plus 1 succeeding now gives progSuccess
                // 3.
                if (taskUnit.getStatus() == ExportTaskStatusEnum.FINISHED.value &&
                        taskUnit.getResult() > 0) {
                    taskSuccess++;
                    continue;
                }
                // The hook runs before the unit is saved as PROCESSING.
                beginDataUnit(taskUnit);
                // 恢复未开始的数据单元
                taskUnit.setStatus(ExportTaskStatusEnum.PROCESSING.value);
                // progSuccess is not reset, so it keeps the count from an earlier run; items
                // skipped below are not counted a second time.
                taskUnit.setProgFail(0);
                taskUnit.setStartTime(new Date());
                taskUnit.setEndTime(null);
                taskUnitDao.updateState(taskUnit);
                // 数据单元中的图层列表
                List<ExportTaskData> taskDataList = taskDataDao.queryByTaskUnitId(taskUnit.getId());
                for (ExportTaskData taskData : taskDataList) {
                    if (cancelCallback != null && cancelCallback.get()) {
                        // 中止
                        throw new TaskStopException("任务中止");
                    }
                    // Skipped items leave the unit counters untouched.
                    if (taskData.getStatus() == ExportTaskStatusEnum.FINISHED.value &&
                            taskData.getResult() > 0) {
                        continue;
                    }
                    taskData.setStartTime(new Date());
                    taskData.setEndTime(null);
                    // Saving the start time before export keeps it stored even if export throws.
                    taskDataDao.updateTime(taskData);
                    // Unit counters move after each item and the unit is saved each time, so
                    // progress shows while the unit runs.
                    if (export(taskData, cancelCallback)) {
                        taskUnit.setProgSuccess(taskUnit.getProgSuccess() + 1);
                    } else {
                        taskUnit.setProgFail(taskUnit.getProgFail() + 1);
                    }
                    taskData.setEndTime(new Date());
                    taskDataDao.updateTime(taskData);
                    taskUnitDao.updateState(taskUnit);
                }
                // Result is 0 only when progTotal is above zero and at least one item failed; for
                // example, total 4 with 1 fail gives 0, total 4 with 0 fails gives 1, and total 0
                // gives 1 whatever the fail count.
                taskUnit.setResult(taskUnit.getProgTotal() > 0 && taskUnit.getProgFail() > 0 ? 0 : 1);
                if (taskUnit.getResult() > 0) {
                    taskSuccess++;
                } else {
                    taskFail++;
                }
                // finishDataUnit runs while the unit is still PROCESSING, so if it throws, the
                // generic catch below marks this unit failed.
                finishDataUnit(taskUnit);
                taskUnit.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskUnit.setEndTime(new Date());
                taskUnitDao.updateState(taskUnit);
            }
            task.setStatus(ExportTaskStatusEnum.FINISHED.value);
            task.setProgSuccess(taskSuccess);
            task.setProgFail(taskFail);
            // progTotal here is the unit count; 5 units with 1 failed gives result 0, and a task
            // with no units gives 1.
            task.setResult(task.getProgTotal() > 0 && task.getProgFail() > 0 ? 0 : 1);
            task.setEndTime(new Date());
            taskDao.updateState(task);
            logger.info(String.format("数据提取任务[%d]正常结束 : %s", task.getId(), DateTimeUtil.dateString("HH:mm:ss SSS")));
        } catch (TaskStopException ex) {
            // Every unit, finished ones included, becomes PAUSED, so a later run skips no unit as
            // a whole, only the finished items inside each one.
            stopTask(task, taskUnits);
            logger.info(String.format("数据提取任务[%d]被中止 : %s", task.getId(), DateTimeUtil.dateString("HH:mm:ss SSS")));
        } catch (Exception e) {
            // Any other exception ends the whole task; the task's success and fail counts keep the
            // values set at the start.
            logger.error(String.format("数据提取任务[%d]任务执行异常", task.getId()), e);
            // 异常结束：任务和执行中的单元记为失败
            task.setFailMsg(e.getMessage());
            task.setResult(0);
            task.setStatus(ExportTaskStatusEnum.FINISHED.value);
            task.setEndTime(new Date());
            taskDao.updateState(task);
            // Only units still PROCESSING are marked failed; units not yet reached keep their
            // stored status.
            taskUnits.stream().filter(taskUnit -> taskUnit.getStatus() == ExportTaskStatusEnum.PROCESSING.value).forEach(taskUnit -> {
                taskUnit.setResult(0);
                taskUnit.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskUnit.setEndTime(new Date());
                taskUnitDao.updateState(taskUnit);
            });
        }
    }

    /**
     * Returns true for success and false for failure of one item; an exception thrown here ends
     * the whole task through doExecuteTask's catch. cancelCallback may be null.
     */
    protected abstract boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback);

    /**
     * No-op by default; called before a unit's items are exported.
     */
    protected void beginDataUnit(ExportTaskUnit taskUnit) {
    }

    /**
     * No-op by default; called after all of a unit's items, before the unit is marked FINISHED.
     */
    protected void finishDataUnit(ExportTaskUnit taskUnit) {
    }

    /**
     * Keeps the stored unit results and only changes status, so finished items can be skipped when
     * the task is run again.
     */
    private void stopTask(ExportTask task, List<ExportTaskUnit> taskUnits) {
        task.setFailMsg("提取任务中止");
        task.setResult(0);
        task.setStatus(ExportTaskStatusEnum.PAUSED.value);
        task.setEndTime(new Date());
        taskDao.updateState(task);
        taskUnits.forEach(taskUnit -> {
            taskUnit.setStatus(ExportTaskStatusEnum.PAUSED.value);
            taskUnitDao.updateState(taskUnit);
        });
    }

    /**
     * Appends one timestamped log row tied to the data item.
     */
    protected void writeLog(ExportTaskData taskData, String logInfo) {
        ExportTaskLog taskLog = new ExportTaskLog();
        taskLog.setTaskDataId(taskData.getId());
        taskLog.setTime(new Date());
        taskLog.setContent(logInfo);
        taskLogDao.insert(taskLog);
    }

    /**
     * For each input record with a metadata path, copies the stored file into targetPath; when
     * storage has no such file, rebuilds one from the record's row in the metadata table, picking
     * the format by extension. A target file that already exists is left alone, so calls can
     * repeat. A failure on one record is logged and the loop moves on.
     */
    protected void exportMetaData(ExportTaskData taskData, String dsKey, String datasetName, List<String> mapNumList, String targetPath) {
        List<InputSpatialData> inputDataList = inputSpatialDataService.getInputSpatialDatas(dsKey, datasetName, mapNumList);
        for (InputSpatialData inputData : inputDataList) {
            if (StringUtil.isEmptyOrWhiteSpace(inputData.getMetadataPath())) {
                continue;
            }
            IFileStorage fileStorage = null;
            try {
                // Storage is opened per record and closed in finally, which also runs on every
                // continue.
                fileStorage = fileStorageService.openFileStorageByFilePath(inputData.getMetadataPath());
                IFileset file = fileStorage.getFile(inputData.getMetadataPath());
                File targetFile = new File(targetPath, FileUtil.getFileName(inputData.getMetadataPath()));
                if (targetFile.exists()) {
                    //已经导出，跳过
                    continue;
                }
                // Parent folders are created on demand.
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                if (file != null) {
                    FileUtil.copyFile(file.openFileStream(), targetFile.getPath());
                    writeLog(taskData, inputData.getMapNo() + "元数据提取成功！");
                } else {
                    // The id is quoted as text; for example, an OID field named OBJECTID and id 12
                    // give the condition OBJECTID = '12'.
                    QueryFilterDTO queryFilter = new QueryFilterDTO();
                    queryFilter.setReturnCount(true);
                    queryFilter.setCondition(String.format("%s = '%s'", inputData.getOidFieldName(), inputData.getMetaDataId()));
                    try {
                        DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(dsKey, inputData.getMetaTableName(), queryFilter);
                        if (queryResult != null && queryResult.getData() != null && queryResult.getData().size() > 0) {
                            // Only the first returned row is used, and it is cast to
                            // FeatureResult.
                            FeatureResult featureResult = (FeatureResult) queryResult.getData().get(0);
                            Map<String, Object> content = featureResult.getAttributes();
                            // Lowercased and compared with a leading dot, so ".TXT" matches the
                            // ".txt" case.
                            String ext = FileUtil.getExtension(inputData.getMetadataPath()).toLowerCase();
                            switch (ext) {
                                case ".txt":
                                case ".mat":
                                    writeTxtMeta(targetFile.getPath(), content);
                                    writeLog(taskData, "新建元数据文件：" + targetFile.getPath());
                                    break;
                                case ".xls":
                                case ".xlsx":
                                    writeExcelMeta(targetFile.getPath(), content);
                                    writeLog(taskData, "新建元数据文件：" + targetFile.getPath());
                                    break;
                                case ".mdb":
                                    // An .mdb source is rebuilt as .xlsx with the same base name,
                                    // so existence is checked again here; the earlier check used
                                    // the .mdb name.
                                    targetFile = new File(targetPath, FileUtil.getFileNameWithoutExtension(inputData.getMetadataPath()) + ".xlsx");
                                    if (!targetFile.exists()) {
                                        writeExcelMeta(targetFile.getPath(), content);
                                        writeLog(taskData, "新建元数据文件：" + targetFile.getPath());
                                    }
                                    break;
                                default:
                                    writeLog(taskData, "不支持的元数据文件类型: " + ext);
                                    break;
                            }
                        }

                    } catch (Exception e) {
                        logger.error(inputData.getMetadataPath() + "元数据提前失败", e);
                        writeLog(taskData, inputData.getMapNo() + "元数据提取失败！");
                        // The inner catch logs and moves on; the outer finally still closes the
                        // storage.
                        continue;
                    }
                }

            } catch (Exception e) {
                logger.error(inputData.getMetadataPath() + "元数据提前失败", e);
                writeLog(taskData, inputData.getMapNo() + "元数据提取失败！");
            } finally {
                if (fileStorage != null) {
                    fileStorage.close();
                }
            }
        }
    }

    /**
     * Writes a header and then one tab-separated name and value line per field in the map's key
     * order, as UTF-8, replacing any existing file. Any write failure is logged and rethrown as a
     * RuntimeException.
     */
    protected void writeTxtMeta(String filePath, Map<String, Object> content) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("文件:" + FileUtil.getFileNameWithoutExtension(filePath) + "\ndatamark : Metadata\n\n");
        for (String fieldName : content.keySet()) {
            stringBuilder.append(fieldName + "\t" + content.get(fieldName) + "\n");
        }
        try (BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
            writer.write(stringBuilder.toString());
            writer.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new RuntimeException("写元数据失败！");
        }
    }

    protected void writeExcelMeta(String filePath, Map<String, Object> content) {
        ExcelUtil.registerConverter();
        // One sheet named after the file's base name; each row holds a field name followed by its
        // value. try-with-resources closes the writer, which finishes the file.
        try (ExcelWriter excelWriter = EasyExcel.write(filePath).build()) {
            WriteSheet writeSheet = EasyExcel.writerSheet(FileUtil.getFileNameWithoutExtension(filePath)).build();
            List<List<Object>> dataList = new ArrayList<>();
            for (String fieldName : content.keySet()) {
                List<Object> data = new ArrayList<>();
                data.add(fieldName);
                data.add(content.get(fieldName));
                dataList.add(data);
            }
            excelWriter.write(dataList, writeSheet);
        }
    }
}
