/*
 * One layer of an extraction template: source dataset, target name, filter, data phase and field
 * mappings, which getDetail fills per layer.
 */
package com.garralin.webstore.datamodel.dto.extractTemplate;

import lombok.Data;

import java.util.List;

/**
 * 抽取模板图层
 */
@Data
public class ExtractTemplateLayerDTO {
    private Integer id;
    private String datasetId;
    private String targetName;
    private String condition;
    // 时相
    private String dataPhase;
    private List<ExtractTemplateFieldDTO> fieldsMapping;
}
