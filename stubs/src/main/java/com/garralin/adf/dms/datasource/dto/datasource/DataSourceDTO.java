// Stand-in for the platform's DataSourceDTO: the storage a file lies in (here the local disk).
package com.garralin.adf.dms.datasource.dto.datasource;

import lombok.Data;

@Data
public class DataSourceDTO {
    private String type;
    private String url;
}
