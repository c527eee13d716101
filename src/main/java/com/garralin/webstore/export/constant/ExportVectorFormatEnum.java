/*
 * Lists vector and tabular output formats with their file-extension labels. Codes run 0 to 4 and
 * then jump to 42, 43 and 44 for the spreadsheet and CSV formats, so codes are not contiguous.
 */
package com.garralin.webstore.export.constant;

public enum ExportVectorFormatEnum {
        GeoPackage("gpkg", 0),
        PGDB("mdb", 1),
        FGDB("gdb", 2),
        SHAPEFILE("shp", 3),
        SPATIALDB("系统空间库", 4),
    xls("xls", 42),xlsx("xlsx", 43),csv("csv", 44);

    public String description;
    public int value;

    ExportVectorFormatEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }
}
