/*
 * Pairs a source dataset id with the target name for its extracted output.
 */
package com.garralin.webstore.export.dto;

import lombok.Data;

@Data
public class ExportModelLayerDTO {
    private String datasetId;
    private String targetName;
}
