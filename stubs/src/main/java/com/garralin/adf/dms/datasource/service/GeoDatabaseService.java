// Stand-in for the platform's GeoDatabaseService: opens and queries the data sources of the catalog.
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.gpkg.GpkgWorkspace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class GeoDatabaseService {
    @Resource
    private DataSourceManager dataSourceManager;

    public IFeatureWorkspace openGeoWorkspace(String dsKey) {
        return new GpkgWorkspace(dataSourceManager.getDataSourcePath(dsKey), dsKey);
    }

    /** The rows that the condition keeps, as attribute maps (the shape left out). */
    public DataQueryResult queryGeoDataset(String dsKey, String datasetName, QueryFilterDTO filter) {
        IFeatureWorkspace workspace = openGeoWorkspace(dsKey);
        try {
            ITable table = workspace.openTable(datasetName);
            if (table == null) {
                throw new RuntimeException("数据集不存在：" + datasetName);
            }
            QueryFilter queryFilter = new QueryFilter();
            queryFilter.setWhereClause(filter == null ? null : filter.getCondition());
            List<Object> data = new ArrayList<>();
            ICursor cursor = table.searchRow(queryFilter);
            try {
                for (IRow row = cursor.nextRow(); row != null; row = cursor.nextRow()) {
                    Map<String, Object> attributes = new LinkedHashMap<>();
                    for (int i = 0; i < row.getFields().getFieldCount(); i++) {
                        if (row.getFields().getField(i).getFieldType() != FieldType.Shape) {
                            attributes.put(row.getFields().getField(i).getName(), row.getValue(i));
                        }
                    }
                    FeatureResult feature = new FeatureResult();
                    feature.setAttributes(attributes);
                    data.add(feature);
                }
            } finally {
                cursor.release();
            }
            DataQueryResult result = new DataQueryResult();
            result.setData(data);
            if (filter != null && Boolean.TRUE.equals(filter.getReturnCount())) {
                result.setCount((long) data.size());
            }
            return result;
        } finally {
            workspace.close();
        }
    }
}
