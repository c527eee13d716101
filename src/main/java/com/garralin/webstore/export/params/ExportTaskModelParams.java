package com.garralin.webstore.export.params;

/**
 * 模型导出参数
 */
public class ExportTaskModelParams extends ExportTaskLayerParams {
}
