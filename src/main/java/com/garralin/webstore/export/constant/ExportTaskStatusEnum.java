/*
 * Defines the lifecycle states of an export task with codes 1, 2, 4 and 8. It implements IEnum so
 * a generic lookup can map stored codes back to states.
 */
package com.garralin.webstore.export.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ExportTaskStatusEnum implements IEnum {
    INITIALIZED("未执行", 1),
    PROCESSING("执行中", 2),
    PAUSED("暂停", 4),
    FINISHED("已完成", 8),
    ;

    public String description;
    public int value;

    ExportTaskStatusEnum(String description, int value) {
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
     * Whenever the generic lookup comes back empty, for example for code 3, which no constant
     * holds, the result is INITIALIZED rather than an error.
     */
    public static ExportTaskStatusEnum getByValue(Integer value) {
        return IEnum.getByValue(ExportTaskStatusEnum.class, value).orElse(ExportTaskStatusEnum.INITIALIZED);
    }

}
