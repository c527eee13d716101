// Stand-in for the platform's render settings of a dataset.
package com.garralin.adf.dms.datasource.dto.dataset;

import lombok.Data;

@Data
public class DatasetRenderDTO {
    private Integer serviceType;
    private String url;
}
