// Stand-in for the platform's DatabaseDTO: a geo database (here a GeoPackage file).
package com.garralin.adf.dms.datasource.dto.datasource;

import lombok.Data;

@Data
public class DatabaseDTO {
    private String dsKey;
    private String path;
}
