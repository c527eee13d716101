// Stand-in for the platform's FileDataService: file packages of the catalog.
package com.garralin.adf.dms.datasource.service;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class FileDataService {
    @Resource
    private DataSourceManager dataSourceManager;

    /** Null when the catalog has no package of that id. */
    public DmFileData getFileData(Long id) {
        JSONArray fileDatas = dataSourceManager.getCatalog().getJSONArray("fileDatas");
        for (int i = 0; fileDatas != null && i < fileDatas.size(); i++) {
            if (id.equals(fileDatas.getJSONObject(i).getLong("id"))) {
                return fileDatas.getJSONObject(i).toJavaObject(DmFileData.class);
            }
        }
        return null;
    }
}
