// Stand-in for the platform's DatasetTypeEnum.
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum DatasetTypeEnum implements IEnum {
    FeatureClass(1, "要素类"),
    Table(2, "表"),
    MosaicDataset(3, "镶嵌数据集"),
    TileDataset(4, "瓦片数据集"),
    DatumDataset(5, "文件数据集"),
    ModelDataset(6, "模型数据集"),
    ServiceDataset(7, "服务数据集");

    private final int value;
    private final String desc;

    DatasetTypeEnum(int value, String desc) {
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

    /** Null when no type has that value. */
    public static DatasetTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(DatasetTypeEnum.class, value).orElse(null);
    }
}
