/*
 * Row of tbdm_inputspatialdata mapped by column name. It links a dataset's map sheet to its
 * metadata file and to its metadata-table record.
 */
package com.garralin.webstore.datamodel.entity;

import lombok.Data;

/**
 * 入库空间数据记录（tbdm_inputspatialdata）：图幅的元数据文件，及元数据表中对应的记录
 */
@Data
public class InputSpatialData {
    private Integer id;
    private String dsKey;
    private String datasetName;
    private String mapNo;
    private String metadataPath;
    private String metaTableName;
    private String oidFieldName;
    private String metaDataId;
}
