// Stand-in for the platform's DataSourceManager: reads the catalog, the JSON file named by the
// property adf.catalog (a missing file is an empty catalog), afresh at each call.
package com.garralin.adf.dms.datasource.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataSourceManager {
    @Value("${adf.catalog:catalog.json}")
    private String catalogPath;

    public JSONObject getCatalog() {
        Path path = Paths.get(catalogPath);
        if (!Files.isRegularFile(path)) {
            return new JSONObject();
        }
        try {
            return JSON.parseObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The GeoPackage file of a data source. */
    public String getDataSourcePath(String dsKey) {
        JSONObject dataSources = getCatalog().getJSONObject("dataSources");
        String path = dataSources == null ? null : dataSources.getString(dsKey);
        if (path == null) {
            throw new RuntimeException("数据源不存在：" + dsKey);
        }
        return path;
    }
}
