/*
 * Export task parameters for datum layers, adding nothing to ExportTaskLayerParams.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.params.ExportTaskLayerParams;

public class ExportTaskDatumParams extends ExportTaskLayerParams{

}
