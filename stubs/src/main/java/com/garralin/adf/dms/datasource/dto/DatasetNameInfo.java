// Stand-in for the platform's DatasetNameInfo: the parts of a dataset id dsKey:type:name.
package com.garralin.adf.dms.datasource.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DatasetNameInfo {
    private String dsKey;
    private Integer type;
    private String name;
}
