// Stand-in for the platform's ServiceDatasetDTO: a dataset served at a url.
package com.garralin.adf.dms.datasource.dto.dataset;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ServiceDatasetDTO extends DatasetDTO {
    private String serviceUrl;
}
