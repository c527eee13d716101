// Stand-in for the platform's DmFileData: a file package in a file storage.
package com.garralin.adf.dms.config.entity;

import lombok.Data;

@Data
public class DmFileData {
    private Long id;
    private String serverId;
    private String mainPath;
    /** JSON list of FileDataUnit. */
    private String catalogFiles;
}
