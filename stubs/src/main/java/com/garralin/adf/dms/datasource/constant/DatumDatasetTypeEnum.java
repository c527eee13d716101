// Stand-in for the platform's DatumDatasetTypeEnum: how a datum dataset lists its file packages.
package com.garralin.adf.dms.datasource.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum DatumDatasetTypeEnum implements IEnum {
    DatumDataset(1, "文件数据集"),
    GeoDatumDataset(2, "空间文件数据集"),
    GeoMosaicDatumDataset(3, "影像文件数据集");

    private final int value;
    private final String desc;

    DatumDatasetTypeEnum(int value, String desc) {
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

    public static DatumDatasetTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(DatumDatasetTypeEnum.class, value).orElse(null);
    }
}
