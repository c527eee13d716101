/*
 * Datum export parameters, which only set their data type to Datum when created.
 */
package com.garralin.webstore.export.params;

import com.garralin.webstore.export.constant.ExportDataTypeEnum;

/**
 * 基准数据导出参数
 */
public class ExportTaskDatumParams extends ExportTaskLayerParams {

    public ExportTaskDatumParams(){
        this.dataType = ExportDataTypeEnum.Datum;
    }
}
