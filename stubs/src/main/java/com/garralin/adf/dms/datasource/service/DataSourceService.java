// Stand-in for the platform's DataSourceService: dataset details from the catalog.
package com.garralin.adf.dms.datasource.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DataSourceService {
    @Resource
    private DataSourceManager dataSourceManager;

    /** Throws when the catalog has no dataset of that id. */
    public DatasetDTO getDatasetDetail(String datasetId) {
        JSONArray datasets = dataSourceManager.getCatalog().getJSONArray("datasets");
        for (int i = 0; datasets != null && i < datasets.size(); i++) {
            JSONObject item = datasets.getJSONObject(i);
            if (datasetId.equals(item.getString("id"))) {
                Integer type = item.getInteger("type");
                if (type != null && type == DatasetTypeEnum.ServiceDataset.getValue()) {
                    return item.toJavaObject(ServiceDatasetDTO.class);
                } else if (type != null && type == DatasetTypeEnum.DatumDataset.getValue()) {
                    return item.toJavaObject(DatumDatasetDTO.class);
                }
                return item.toJavaObject(DatasetDTO.class);
            }
        }
        throw new RuntimeException("数据集不存在：" + datasetId);
    }
}
