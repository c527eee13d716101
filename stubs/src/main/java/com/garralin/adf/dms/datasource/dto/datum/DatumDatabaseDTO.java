// Stand-in for the platform's DatumDatabaseDTO: a datum database and the geo database behind it.
package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;

import lombok.Data;

@Data
public class DatumDatabaseDTO {
    private String dsKey;
    private DatabaseDTO geoDatabase;
}
