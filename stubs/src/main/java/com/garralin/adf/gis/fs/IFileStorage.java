// Stand-in for the platform's IFileStorage: a storage root with its files.
package com.garralin.adf.gis.fs;

public interface IFileStorage {
    /** The file at that path (absolute, or relative to the storage root); null when absent. */
    IFileset getFile(String path);

    String getStorageUrl();

    String combinePaths(String first, String second);

    void close();
}
