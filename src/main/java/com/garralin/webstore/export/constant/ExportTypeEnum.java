/*
 * Names the three ways an export selects its scope: by geometry, by map frame or by attribute
 * condition, coded 0 to 2.
 */
package com.garralin.webstore.export.constant;

public enum ExportTypeEnum {
    GEOMETRY("范围提取", 0),
    FRAME("分幅提取",1),
    CONDITION("属性提取",2);

    public String description;
    public int value;

    ExportTypeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    /**
     * Scans the constants one by one; any code outside 0 to 2 throws a RuntimeException.
     */
    public static ExportTypeEnum getByValue(int value) {
        for (ExportTypeEnum exportTypeEnum : ExportTypeEnum.values()) {
            if (exportTypeEnum.value == value) {
                return exportTypeEnum;
            }
        }
        throw new RuntimeException("参数有误");
    }
}
