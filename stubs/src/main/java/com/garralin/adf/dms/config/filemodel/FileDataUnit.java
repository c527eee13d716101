// Stand-in for the platform's FileDataUnit: one entry of a file package.
package com.garralin.adf.dms.config.filemodel;

import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;

import lombok.Data;

@Data
public class FileDataUnit {
    private String fileLocation;
    private CatalogFileTypeEnum catalogFileType;
}
