// Stand-in for the platform's DatumDatasetDTO: a dataset listing file packages.
package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DatumDatasetDTO extends DatasetDTO {
    /** A DatumDatasetTypeEnum value. */
    private Integer datumType;
}
