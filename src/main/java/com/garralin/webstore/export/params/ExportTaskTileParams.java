/*
 * Tile extraction parameters: output format, the level being processed now, and every level
 * requested for the layer. The constructor sets dataType to Tile.
 */
package com.garralin.webstore.export.params;

import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTileFormatEnum;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 瓦片导出参数
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExportTaskTileParams extends ExportTaskLayerParams {
    private ExportTileFormatEnum format;
    /**
     * 当前级别
     */
    private Integer level;
    /**
     * 该图层提取的全部级别
     */
    private List<Integer> levels;

    public ExportTaskTileParams() {
        this.dataType = ExportDataTypeEnum.Tile;
    }
}
