// Stand-in for the platform's UploadPathConfig: the working folder of property upload.path.
package com.garralin.adf.dms.common.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UploadPathConfig {
    private static Path uploadPath = Paths.get(System.getProperty("java.io.tmpdir"));

    @Value("${upload.path:}")
    public void setUploadPath(String path) {
        if (path != null && !path.trim().isEmpty()) {
            uploadPath = Paths.get(path);
            uploadPath.toFile().mkdirs();
        }
    }

    public static Path getUploadPath() {
        return uploadPath;
    }
}
