// Stand-in for the platform's GeoDatabaseService: opens and queries the data sources of the catalog.
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.gpkg.GpkgWorkspace;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class GeoDatabaseService {
    @Resource
    private DataSourceManager dataSourceManager;

    public IFeatureWorkspace openGeoWorkspace(String dsKey) {
        return new GpkgWorkspace(dataSourceManager.getDataSourcePath(dsKey), dsKey);
    }

    public DataQueryResult queryGeoDataset(String dsKey, String datasetName, QueryFilterDTO filter) {
        throw new UnsupportedOperationException();
    }
}
