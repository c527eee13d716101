// Stand-in for the platform's DatasetUtil: dataset ids of the form dsKey:type:name.
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;

public final class DatasetUtil {
    private DatasetUtil() {
    }

    public static DatasetNameInfo getDatasetNameInfo(String datasetId) {
        String[] parts = datasetId.split(":", 3);
        if (parts.length < 3) {
            throw new RuntimeException("数据集标识有误：" + datasetId);
        }
        return new DatasetNameInfo(parts[0], Integer.valueOf(parts[1]), parts[2]);
    }

    public static String getDatasetId(String dsKey, DatasetTypeEnum type, String name) {
        return dsKey + ":" + type.getValue() + ":" + name;
    }
}
