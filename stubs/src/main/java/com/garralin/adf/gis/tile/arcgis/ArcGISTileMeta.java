// Stand-in for the platform's ArcGISTileMeta: a TileMeta with its ArcGIS storage format.
package com.garralin.adf.gis.tile.arcgis;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.gis.tile.TileMeta;

public class ArcGISTileMeta extends TileMeta {
    private ArcGISTileStorageFormat storageFormat = ArcGISTileStorageFormat.Exploded;

    public ArcGISTileStorageFormat getStorageFormat() {
        return storageFormat;
    }

    public void setStorageFormat(ArcGISTileStorageFormat storageFormat) {
        this.storageFormat = storageFormat;
    }

    public void copyFrom(TileMeta meta) {
        TileMeta copy = JSON.parseObject(JSON.toJSONString(meta), TileMeta.class);
        setName(copy.getName());
        setFormat(copy.getFormat());
        setXmin(copy.getXmin());
        setYmin(copy.getYmin());
        setXmax(copy.getXmax());
        setYmax(copy.getYmax());
        setStartLevel(copy.getStartLevel());
        setEndLevel(copy.getEndLevel());
        setLevels(copy.getLevels());
        setTileSchema(copy.getTileSchema());
    }
}
