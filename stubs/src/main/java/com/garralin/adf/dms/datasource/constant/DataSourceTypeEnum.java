// Stand-in for the platform's DataSourceTypeEnum: the object storages a raster may lie in.
package com.garralin.adf.dms.datasource.constant;

public enum DataSourceTypeEnum {
    OSS,
    S3
}
