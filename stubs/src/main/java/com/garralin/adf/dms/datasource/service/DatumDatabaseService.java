// Stand-in for the platform's DatumDatabaseService: a datum database is the catalog data source of
// the same dsKey.
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DatumDatabaseService {
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private DataSourceService dataSourceService;

    public DatumDatabaseDTO getDatumDatabaseDetail(String dsKey) {
        DatabaseDTO geoDatabase = new DatabaseDTO();
        geoDatabase.setDsKey(dsKey);
        geoDatabase.setPath(dataSourceManager.getDataSourcePath(dsKey));
        DatumDatabaseDTO datumDatabase = new DatumDatabaseDTO();
        datumDatabase.setDsKey(dsKey);
        datumDatabase.setGeoDatabase(geoDatabase);
        return datumDatabase;
    }

    public DatumDatasetDTO getDatasetDetail(String datasetId) {
        return (DatumDatasetDTO) dataSourceService.getDatasetDetail(datasetId);
    }
}
