/*
 * Dispatches each data item to a handler chosen by the item's data type, so one task can mix
 * export kinds. At the start of each unit it builds one handler from the unit's first item and
 * keeps it in fields. Later items of the same type reuse that handler, and for Custom the class
 * name must also match. The kept handler also receives the unit's begin and finish hooks; any
 * other item gets a fresh handler per call, which never sees those hooks.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.params.ExportTaskCustomParams;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

public class ExportCustomDataHandler extends BaseExportDataHandler {
    /**
     * These three fields change only when a unit has items; after an empty unit they still hold
     * the previous unit's handler, and finishDataUnit calls that handler again.
     */
    private BaseExportDataHandler unitExportDataHandler;
    private ExportDataTypeEnum unitType;
    private String unitHandlerClassName;

    @Override
    protected void beginDataUnit(ExportTaskUnit taskUnit) {
        //只考虑同一个数据单元里，用同一种方式导出
        List<ExportTaskData> taskDataList = taskDataDao.queryByTaskUnitId(taskUnit.getId());
        if (taskDataList != null && taskDataList.size() > 0) {
            unitType = ExportDataTypeEnum.getByValue(taskDataList.get(0).getDataType());
            // The class name is set only for Custom and is not cleared for other types; export
            // guards it by also comparing unitType.
            if (unitType == ExportDataTypeEnum.Custom) {
                String paramString = new String(taskDataList.get(0).getParams(), StandardCharsets.UTF_8);
                ExportTaskCustomParams params = JSON.parseObject(paramString, ExportTaskCustomParams.class);
                unitHandlerClassName = params.getClassName();
            }
            unitExportDataHandler = createExportDataHandler(unitType, taskDataList.get(0));
            //执行该单元全局参数设置
            unitExportDataHandler.beginDataUnit(taskUnit);
        }
    }

    @Override
    protected boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
        ExportDataTypeEnum dataType = ExportDataTypeEnum.getByValue(taskData.getDataType());
        if (dataType == ExportDataTypeEnum.Custom) {
            String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
            ExportTaskCustomParams params = JSON.parseObject(paramString, ExportTaskCustomParams.class);
            // Class names must match exactly; a Custom item naming another class falls through to
            // a fresh handler.
            if (dataType == unitType && unitHandlerClassName != null && unitHandlerClassName.equals(params.getClassName())) {
                //同一种导出方式
                return unitExportDataHandler.export(taskData, cancelCallback);
            }
        } else if (dataType == unitType) {
            //同一种导出方式，由单元处理器导出，单元结束时由其收尾
            return unitExportDataHandler.export(taskData, cancelCallback);
        }
        // A fresh handler gets neither beginDataUnit nor finishDataUnit.
        BaseExportDataHandler exportDataHandler = createExportDataHandler(dataType, taskData);
        return exportDataHandler.export(taskData, cancelCallback);
    }

    @Override
    protected void finishDataUnit(ExportTaskUnit taskUnit) {
        if (unitExportDataHandler != null) {
            unitExportDataHandler.finishDataUnit(taskUnit);
        }
    }

    private BaseExportDataHandler createExportDataHandler(ExportDataTypeEnum dataType, ExportTaskData taskData) {
        BaseExportDataHandler exportDataHandler;
        // Work and Vector both go to the vector handler.
        switch (dataType) {
            case Work:
            case Vector:
                exportDataHandler = new ExportVectorDataHandler();
                break;
            case Table:
                exportDataHandler = new ExportTableDataHandler();
                break;
            case Extract:
                exportDataHandler = new ExtractVectorDataHandler();
                break;
            case Raster:
                exportDataHandler = new ExportRasterDataHandler();
                break;
            case Tile:
                exportDataHandler = new ExportTileDataHandler();
                break;
            case Datum:
                exportDataHandler = new ExportDatumDataHandler();
                break;
            case Terrain:
                exportDataHandler = new ExportTerrainDataHandler();
                break;
            case Model:
                exportDataHandler = new ExportModelDataHandler();
                break;
            case Custom:
                String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
                ExportTaskCustomParams params = JSON.parseObject(paramString, ExportTaskCustomParams.class);
                try {
                    // Loads the class by name and calls its no-arg constructor; a missing class, a
                    // failing constructor or a type that is not a BaseExportDataHandler all become
                    // a RuntimeException, which the base walk turns into a failed task.
                    Class<?> aClass = Class.forName(params.getClassName());
                    exportDataHandler = (BaseExportDataHandler) aClass.newInstance();
                } catch (Exception e) {
                    logger.error("初始化CustomDataHandler失败！" + e.getMessage(), e);
                    throw new RuntimeException("请指定CustomDataHandler实现类！");
                }
                break;
            default:
                // Reached by types not listed above; if getByValue returned null, the switch
                // itself throws a NullPointerException before any case runs.
                throw new RuntimeException("不支持的提取类型：" + dataType);
        }
        return exportDataHandler;
    }
}
