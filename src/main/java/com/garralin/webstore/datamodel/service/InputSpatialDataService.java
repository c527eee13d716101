/*
 * Returns the input records of one data source key and dataset, optionally narrowed to a list of
 * map sheet numbers.
 */
package com.garralin.webstore.datamodel.service;

import com.garralin.webstore.datamodel.entity.InputSpatialData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 入库空间数据记录查询
 */
@Service
public class InputSpatialDataService {
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * 查询数据集下指定图幅的入库记录，图幅列表为空时返回全部
     */
    public List<InputSpatialData> getInputSpatialDatas(String dsKey, String datasetName, List<String> mapNumList) {
        List<InputSpatialData> result = new ArrayList<>();
        // Every row of the dataset is loaded first and the sheet filter is applied in memory, so
        // the SQL does not change with the size of the list.
        for (InputSpatialData data : jdbcTemplate.query("select * from tbdm_inputspatialdata where ds_key = ? and dataset_name = ? order by id",
                new BeanPropertyRowMapper<>(InputSpatialData.class), dsKey, datasetName)) {
            // Sheet numbers match case-insensitively, e.g. 'h50e001001' keeps a row whose mapNo is
            // 'H50E001001'. A null or empty list keeps every row.
            if (mapNumList == null || mapNumList.isEmpty() || mapNumList.stream().anyMatch(m -> m.equalsIgnoreCase(data.getMapNo()))) {
                result.add(data);
            }
        }
        return result;
    }
}
