/*
 * Maps one source field to a target field within an extraction template layer, with a code-mapping
 * dictionary.
 */
package com.garralin.webstore.datamodel.dto.extractTemplate;

import lombok.Data;

/**
 * 抽取模板字段映射
 */
@Data
public class ExtractTemplateFieldDTO {
    private String srcFieldName;
    private String targetFieldName;
    // 编码映射字典
    private String mappingCode;
}
