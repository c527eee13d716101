/*
 * Parameters for a custom data item run by the handler class named in className. The constructor
 * sets dataType to Custom, so an instance built without that value in its JSON still has it.
 */
package com.garralin.webstore.export.params;

import com.garralin.webstore.export.constant.ExportDataTypeEnum;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 自定义导出参数，className为BaseExportDataHandler实现类
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExportTaskCustomParams extends ExportTaskLayerParams {
    private String className;

    public ExportTaskCustomParams() {
        this.dataType = ExportDataTypeEnum.Custom;
    }
}
