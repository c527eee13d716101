// Stand-in for the platform's DatasetDTO: a dataset of the catalog.
package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.gis.raster.info.RasterInfo;

import lombok.Data;

@Data
public class DatasetDTO {
    private String id;
    private String name;
    private String aliasName;
    private Integer type;
    private DatasetRenderDTO render;
    private RasterInfo rasterInfo;
}
