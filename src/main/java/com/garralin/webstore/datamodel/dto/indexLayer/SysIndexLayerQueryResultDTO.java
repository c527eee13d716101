/*
 * Carries one index-layer hit: a map sheet number and its extent as WKT.
 */
package com.garralin.webstore.datamodel.dto.indexLayer;

import lombok.Data;

/**
 * 索引图层查询结果：图幅号及其范围wkt
 */
@Data
public class SysIndexLayerQueryResultDTO {
    private String mapNumber;
    private String geometry;
}
