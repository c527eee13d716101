/*
 * Names tile output layouts with codes 0 to 3. Label and code are private and final behind the
 * IEnum getters, unlike the public non-final fields of the other export enums.
 */
package com.garralin.webstore.export.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ExportTileFormatEnum implements IEnum {
    Guobiao("国标离散", 0),
    ArcGISExploded("arcgis离散", 1),
    ArcGISCompact("arcgis紧凑", 2),
    MBTiles("MBTiles", 3),
    ;

    private final String description;
    private final int value;

    ExportTileFormatEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDesc() {
        return this.description;
    }

    /**
     * Falls back to Guobiao whenever the generic lookup finds nothing, so an unexpected code
     * silently selects code 0 instead of failing.
     */
    public static ExportTileFormatEnum getByValue(final Integer value) {
        return IEnum.getByValue(ExportTileFormatEnum.class, value).orElse(Guobiao);
    }
}
