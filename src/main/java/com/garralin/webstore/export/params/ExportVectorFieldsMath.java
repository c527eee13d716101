/*
 * One field mapping: a source field, its target field and a code-mapping dictionary.
 */
package com.garralin.webstore.export.params;

import lombok.Data;

/**
 * 字段映射：源字段、目标字段、编码映射字典
 */
@Data
public class ExportVectorFieldsMath {
    private String sourceField;
    private String targetField;
    private String codeMapDic;
}
