/*
 * Enumerates the kinds of data an export task can extract, each with a Chinese label and an
 * integer code from -1 to 8, and maps a stored code back to its constant.
 */
package com.garralin.webstore.export.constant;

public enum ExportDataTypeEnum {
    Custom("自定义类型", -1),
    Vector("矢量数据", 0),
    Raster("栅格数据", 1),
    Tile("瓦片数据", 2),
    Datum("文件数据", 3),
    Work("增量数据", 4),
    Extract("数据抽取", 5),
    Terrain("地形提取", 6),
    Model("模型提取", 7),
    Table("表格提取", 8);

    public String description;
    public int value;

    ExportDataTypeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    /**
     * Scans all constants in declaration order and returns the one whose code matches. An unknown
     * code such as 9 throws a RuntimeException rather than returning null.
     */
    public static ExportDataTypeEnum getByValue(int value) {
        for (ExportDataTypeEnum exportDataTypeEnum : ExportDataTypeEnum.values()) {
            if (exportDataTypeEnum.value == value) {
                return exportDataTypeEnum;
            }
        }
        throw new RuntimeException("参数有误");
    }
}
