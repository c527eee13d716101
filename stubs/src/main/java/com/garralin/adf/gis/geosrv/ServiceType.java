// Stand-in for the platform's ServiceType of a dataset's render service.
package com.garralin.adf.gis.geosrv;

public enum ServiceType {
    Tiles3dService(5);

    private final int value;

    ServiceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
