// Stand-in for the platform's DictionaryService: dictionaries of the catalog.
package com.garralin.adf.dms.config.service;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DictionaryService {
    @Resource
    private DataSourceManager dataSourceManager;

    public DmDictValueDTO getDictionaryTree(String code) {
        JSONObject dictionaries = dataSourceManager.getCatalog().getJSONObject("dictionaries");
        return dictionaries == null ? null : dictionaries.getObject(code, DmDictValueDTO.class);
    }
}
