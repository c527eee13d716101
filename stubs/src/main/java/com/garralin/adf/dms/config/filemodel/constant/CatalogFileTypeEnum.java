// Stand-in for the platform's CatalogFileTypeEnum: the kinds of entry in a file package.
package com.garralin.adf.dms.config.filemodel.constant;

public enum CatalogFileTypeEnum {
    SingleFile,
    SingleFolder,
    FolderWithChildren
}
