/*
 * Names a dataset to extract, the target name for its output and a filter condition.
 */
package com.garralin.webstore.export.dto;

import lombok.Data;

@Data
public class ExportDatumLayerDTO {
    private String datasetId;
    private String targetName;
    private String condition;
}
