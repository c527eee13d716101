// Stand-in for the platform's file storage: a root folder on local disk.
package com.garralin.adf.gis.fs.local;

import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.nio.file.Paths;

public class LocalFileStorage implements IFileStorage {
    private final String root;

    public LocalFileStorage(String root) {
        this.root = root;
    }

    @Override
    public IFileset getFile(String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(root, path);
        }
        return file.exists() ? new LocalFileset(file) : null;
    }

    @Override
    public String getStorageUrl() {
        return root;
    }

    @Override
    public String combinePaths(String first, String second) {
        return Paths.get(first, second).toString();
    }

    @Override
    public void close() {
    }
}
