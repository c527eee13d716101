// Stand-in for the platform's QueryFilterDTO: an attribute query.
package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;

@Data
public class QueryFilterDTO {
    private String condition;
    private Boolean returnCount;
}
