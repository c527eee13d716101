// Stand-in for the platform's fileset on local disk.
package com.garralin.adf.gis.fs.local;

import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.gis.fs.IFileset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class LocalFileset implements IFileset {
    private final File file;

    public LocalFileset(File file) {
        this.file = file;
    }

    @Override
    public InputStream openFileStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getExt() {
        return FileUtil.getExtension(file.getName());
    }

    @Override
    public IFileset getParentFile() {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? null : new LocalFileset(parent);
    }

    @Override
    public List<IFileset> listFiles() {
        List<IFileset> children = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                children.add(new LocalFileset(child));
            }
        }
        return children;
    }

    @Override
    public boolean getIsDirectory() {
        return file.isDirectory();
    }

    @Override
    public String getFullPath() {
        return file.getAbsolutePath();
    }
}
