// Stand-in for the platform's IGeoDataset: anything stored in a workspace.
package com.garralin.adf.gis.geodb;

public interface IGeoDataset {
    String getName();
}
