/*
 * Loads an extraction template in three stages: the template row, then its layers ordered by id,
 * then each layer's field mappings ordered by id. BeanPropertyRowMapper maps the snake_case
 * columns to the DTO properties, so a renamed column silently leaves a property null.
 */
package com.garralin.webstore.datamodel.service;

import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateFieldDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateLayerDTO;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 数据抽取模板（tbdm_extracttemplate及其图层、字段映射表）
 */
@Service
public class ExtractTemplateService {
    @Resource
    private JdbcTemplate jdbcTemplate;

    public ExtractTemplateDTO getDetail(String id) {
        List<ExtractTemplateDTO> templates = jdbcTemplate.query("select id, name from tbdm_extracttemplate where id = ?",
                new BeanPropertyRowMapper<>(ExtractTemplateDTO.class), id);
        // An unknown id throws instead of returning null. If several rows share the id, only the
        // first is used.
        if (templates.isEmpty()) {
            throw new RuntimeException("抽取模板不存在：" + id);
        }
        ExtractTemplateDTO template = templates.get(0);
        List<ExtractTemplateLayerDTO> layers = jdbcTemplate.query("select id, dataset_id, target_name, condition, data_phase " +
                "from tbdm_extracttemplatelayer where template_id = ? order by id", new BeanPropertyRowMapper<>(ExtractTemplateLayerDTO.class), id);
        // Runs one mapping query per layer, so a template with N layers costs N+2 queries in
        // total.
        for (ExtractTemplateLayerDTO layer : layers) {
            layer.setFieldsMapping(jdbcTemplate.query("select src_field_name, target_field_name, mapping_code " +
                    "from tbdm_extracttemplatefield where layer_id = ? order by id", new BeanPropertyRowMapper<>(ExtractTemplateFieldDTO.class), layer.getId()));
        }
        template.setLayers(layers);
        return template;
    }
}
