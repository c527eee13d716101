// Stand-in for the platform's DataQueryResult: the rows of a query and their count.
package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;

import java.util.List;

@Data
public class DataQueryResult {
    private List<Object> data;
    private Long count;
}
