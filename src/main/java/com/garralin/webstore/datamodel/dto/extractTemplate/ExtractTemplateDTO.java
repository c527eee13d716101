/*
 * Holds an extraction template's id, name and ordered layers, as assembled by
 * ExtractTemplateService.getDetail.
 */
package com.garralin.webstore.datamodel.dto.extractTemplate;

import lombok.Data;

import java.util.List;

/**
 * 数据抽取模板
 */
@Data
public class ExtractTemplateDTO {
    private String id;
    private String name;
    private List<ExtractTemplateLayerDTO> layers;
}
