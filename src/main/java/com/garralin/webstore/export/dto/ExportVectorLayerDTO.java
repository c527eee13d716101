/*
 * Mutable holder for one vector layer export request: the source dataset, the target name, the
 * vector format, a condition string and the list of field entries to export. Getters and setters
 * store and return values as given, without checks or copies.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.export.constant.ExportVectorFormatEnum;
import com.garralin.webstore.export.params.ExportVectorFieldsMath;

import java.util.List;

public class ExportVectorLayerDTO {
    private String datasetId;
    private String targetName;
    private ExportVectorFormatEnum format;
    /**
     * Kept as a plain string; nothing here parses or checks it.
     */
    private String condition;
    private List<ExportVectorFieldsMath> exportFields;

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public ExportVectorFormatEnum getFormat() {
        return format;
    }

    public void setFormat(ExportVectorFormatEnum format) {
        this.format = format;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<ExportVectorFieldsMath> getExportFields() {
        return exportFields;
    }

    public void setExportFields(List<ExportVectorFieldsMath> exportFields) {
        this.exportFields = exportFields;
    }
}
