// Stand-in for the platform's GuoBiaoTileDataSource: a folder <root>/<level>/<row>/<col>.<format>.
package com.garralin.adf.gis.tile.guobiao;

import com.garralin.adf.gis.tile.FolderTileDataSource;
import com.garralin.adf.gis.tile.TileMeta;

import java.io.File;

public class GuoBiaoTileDataSource extends FolderTileDataSource {
    public GuoBiaoTileDataSource(String path) {
        super(path);
    }

    @Override
    protected File tileFile(int level, int row, int col) {
        return new File(root, level + "/" + row + "/" + col + "." + meta.getFormat());
    }

    @Override
    protected Class<? extends TileMeta> metaClass() {
        return TileMeta.class;
    }
}
