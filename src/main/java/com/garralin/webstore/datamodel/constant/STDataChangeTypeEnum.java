/*
 * Lists the kinds of change a spatio-temporal record can have. Each kind has an integer value and
 * the text stored in the work database's F_UPDATETYPE field.
 */
package com.garralin.webstore.datamodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 时空数据变化类型，desc为工作库F_UPDATETYPE字段存储的文本
 */
public enum STDataChangeTypeEnum implements IEnum {
    Add(1, "新增"),
    Delete(2, "删除"),
    /**
     * Value 3 means both shape and attributes changed, as opposed to 4 and 5, which each cover one
     * aspect.
     */
    AllChange(3, "图形属性变化"),
    PropertyChange(4, "属性变化"),
    ShapeChange(5, "图形变化");

    private final int value;
    private final String desc;

    STDataChangeTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
