// Stand-in for the platform's RasterStorageInfo: where a mosaic's rasters are stored (object storage).
package com.garralin.adf.gis.raster.info;

public class RasterStorageInfo {
    private String type;
    private String userName;
    private String password;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
