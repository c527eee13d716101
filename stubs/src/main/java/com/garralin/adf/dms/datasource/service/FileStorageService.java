// Stand-in for the platform's FileStorageService: the file storages of the catalog, each a root
// folder on local disk.
package com.garralin.adf.dms.datasource.service;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.local.LocalFileStorage;

import java.io.File;
import java.nio.file.Paths;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class FileStorageService {
    @Resource
    private DataSourceManager dataSourceManager;

    /** Null when the catalog has no storage of that id. */
    public IFileStorage openFileStorage(String serverId) {
        JSONObject storages = dataSourceManager.getCatalog().getJSONObject("fileStorages");
        String root = storages == null ? null : storages.getString(serverId);
        return root == null ? null : new LocalFileStorage(root);
    }

    /** The storage whose root holds the path; for a path outside them, the root of the disk. */
    public IFileStorage openFileStorageByFilePath(String filePath) {
        return new LocalFileStorage(getRoot(filePath));
    }

    public DataSourceDTO getFileDataSourceByFilePath(String filePath) {
        DataSourceDTO dataSource = new DataSourceDTO();
        dataSource.setType("LOCAL");
        dataSource.setUrl(getRoot(filePath));
        return dataSource;
    }

    private String getRoot(String filePath) {
        JSONObject storages = dataSourceManager.getCatalog().getJSONObject("fileStorages");
        if (storages != null) {
            for (Object root : storages.values()) {
                if (Paths.get(filePath).toAbsolutePath().startsWith(Paths.get(root.toString()).toAbsolutePath())) {
                    return root.toString();
                }
            }
        }
        return File.listRoots()[0].getPath();
    }
}
