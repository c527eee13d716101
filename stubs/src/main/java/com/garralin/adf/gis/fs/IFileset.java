// Stand-in for the platform's IFileset: a file or folder in a file storage.
package com.garralin.adf.gis.fs;

import java.io.InputStream;
import java.util.List;

public interface IFileset {
    InputStream openFileStream();

    String getName();

    /** The extension with its dot (".tif"); "" when there is none. */
    String getExt();

    IFileset getParentFile();

    List<IFileset> listFiles();

    boolean getIsDirectory();

    String getFullPath();
}
