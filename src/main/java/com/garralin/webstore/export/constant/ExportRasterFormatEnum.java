/*
 * Lists raster output formats, each pairing a short format label with an integer code from 0 to 2;
 * it offers no lookup by code.
 */
package com.garralin.webstore.export.constant;

public enum ExportRasterFormatEnum {
    TIFF("tif", 0),
    IMAGE("image", 1),
    GRID("grid", 2);

    public String description;
    public int value;

    ExportRasterFormatEnum(String description,int value) {
        this.description = description;
        this.value = value;
    }
}
