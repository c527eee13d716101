// Stand-in for the platform's ArcGISTileStorageFormat: exploded folders or compact bundles.
package com.garralin.adf.gis.tile.arcgis;

public enum ArcGISTileStorageFormat {
    Exploded,
    Compact
}
