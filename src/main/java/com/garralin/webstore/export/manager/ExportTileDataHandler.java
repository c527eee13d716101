/*
 * Exports the tiles of one zoom level that fall inside a filter geometry from a source tile
 * dataset into a Guobiao, MBTiles, or ArcGIS exploded or compact tile store. export parses the
 * task parameters, marks the task as processing, runs exportTile and records one success or one
 * failure on the task. exportTile checks the level and narrows the source metadata to the
 * geometry's bounding box. It then opens or creates the target through createTargetTileDataset and
 * walks every tile cell in the box, copying only tiles whose extent intersects the geometry.
 * Cancellation is polled after each intersecting tile, and both data sources are closed on exit.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileDataSource;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileMeta;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileStorageFormat;
import com.garralin.adf.gis.tile.guobiao.GuoBiaoTileDataSource;
import com.garralin.adf.gis.tile.mbtiles.MBTilesTileDataSource;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.adf.gis.tile.meta.TileRange;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.meta.TileTransform;
import com.garralin.webstore.datamodel.util.TileUtil;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.params.ExportTaskTileParams;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.function.Supplier;

/**
 * 导出瓦片数据
 */
public class ExportTileDataHandler extends BaseExportDataHandler {
    /**
     * Looked up once in the constructor and used to load the source dataset's details.
     */
    private DataSourceService dataSourceService;

    public ExportTileDataHandler() {
        // Taken from the Spring context rather than injected, so the handler has to be constructed
        // after that context is available.
        dataSourceService = SpringContextUtil.getBean(DataSourceService.class);
    }

    /**
     * 导出瓦片数据
     *
     * @param taskData 任务数据
     * @return 执行结果
     */
    @Override
    public boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
        try {
            // 参数转换
            String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
            ExportTaskTileParams params = JSON.parseObject(paramString, ExportTaskTileParams.class);

            Date startTime = new Date();
            taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);//导出中
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            // The whole export counts as one unit: the total is 1, and either the success count or
            // the fail count becomes 1.
            taskData.setProgTotal(1);
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("数据[%s]开始提取", taskData.getDataName()));

            // 导出瓦片数据
            boolean success = exportTile(params, cancelCallback);
            if (success) {
                taskData.setProgSuccess(1);//成功数量
                taskData.setResult(1);//成功
            } else {
                // A false result after cancellation is logged as a termination, but it is still
                // counted and stored as a failure.
                if (cancelCallback != null && cancelCallback.get()) {
                    writeLog(taskData, "提取任务终止");
                }
                taskData.setProgFail(1);//失败数量
                taskData.setResult(0);//失败
            }
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("提取%s，耗时%s", success ? "成功" : "失败", DateTimeUtil.getTimeIntervalStr(startTime, new Date())));

            return success;
        } catch (Exception ex) {
            logger.error("数据提取异常：", ex);
            writeLog(taskData, "数据提取异常：" + ex.getMessage());
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);//已完成
            taskData.setResult(0);//失败
            // Any earlier failure message is replaced by this exception's message.
            taskData.setFailMsg(ex.getMessage());
            taskDataDao.updateState(taskData);
            return false;
        }
    }

    /**
     * 导出瓦片
     *
     * @param params 导出参数
     * @return 执行结果
     */
    private boolean exportTile(ExportTaskTileParams params, Supplier<Boolean> cancelCallback) throws Exception {
        IGeometry filterGeometry = GeometryFunc.createGeometry(params.getGeometry());
        // The geometry's bounding box sets the target metadata extent and the row and column range
        // to scan. The geometry itself decides which tiles are copied.
        IEnvelope envelope = filterGeometry.getEnvelope();

        //源瓦片数据集
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(params.getDatasetId());
        ITileDataset srcTileDataset = TileUtil.convertTileDataset(datasetDTO);
        TileMeta tileMeta = srcTileDataset.getTileMeta();
        // The requested level must lie between the source's start and end levels. Example: a
        // source covering levels 3 to 18 rejects level 19. The source is closed before throwing
        // because the finally block below is not yet in effect.
        if (params.getLevel() > tileMeta.getEndLevel() || params.getLevel() < tileMeta.getStartLevel()) {
            srcTileDataset.getDataSource().close();
            throw new RuntimeException("超出层级范围");
        }
        // The extent is written into the metadata object returned by the source dataset, and
        // createTargetTileDataset then builds the target's metadata from it.
        tileMeta.setXmin(envelope.getXMin());
        tileMeta.setYmin(envelope.getYMin());
        tileMeta.setXmax(envelope.getXMax());
        tileMeta.setYmax(envelope.getYMax());

        //创建目标瓦片数据集
        ITileDataset targetTileDataset;
        try {
            targetTileDataset = createTargetTileDataset(params, tileMeta);
        } catch (RuntimeException e) {
            srcTileDataset.getDataSource().close();
            throw e;
        }

        //行列号范围
        TileSchema tileSchema = srcTileDataset.getTileMeta().getTileSchema();
        MapExtent mapExtent = new MapExtent(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
        // Converts the bounding box into a first row, a first column, and row and column counts at
        // the requested level.
        TileRange tileRange = TileTransform.worldToTile(mapExtent, params.getLevel(), tileSchema);

        //迭代抽取瓦片
        targetTileDataset.startWrite();
        try {
            // Rows run from firstRow to firstRow + rowCount - 1, and columns likewise. Example:
            // firstRow 10 with rowCount 3 scans rows 10, 11 and 12.
            for (int i = tileRange.getFirstRow(); i < tileRange.getFirstRow() + tileRange.getRowCount(); i++) {
                for (int j = tileRange.getFirstCol(); j < tileRange.getFirstCol() + tileRange.getColCount(); j++) {
                    MapExtent oneExtent = TileTransform.tileToWorld(new TileRange(j, i), params.getLevel(), tileSchema);
                    // Cells inside the bounding box but outside the geometry, such as corners
                    // beside a diagonal boundary, are skipped.
                    if (intersect(filterGeometry, oneExtent)) {
                        TileData tileData = srcTileDataset.getTile(params.getLevel(), i, j);
                        // Tiles missing from the source are skipped without error.
                        if (tileData != null) {
                            targetTileDataset.writeTile(tileData, true);
                        }
                        // The cancel check runs only after a cell that intersects the geometry.
                        // Returning false here leaves commitWrite uncalled, while the finally
                        // block still closes both data sources.
                        if(cancelCallback!=null && cancelCallback.get()){
                            return false;//取消导出
                        }
                    }
                }
            }
            // commitWrite(true) runs only when the loops finish. Any exception triggers
            // commitWrite(false) and is then rethrown to export.
            targetTileDataset.commitWrite(true);
            return true;
        }catch (Exception e){
            targetTileDataset.commitWrite(false);
            throw e;
        }finally {
            if (srcTileDataset != null) {
                srcTileDataset.getDataSource().close();
            }
            if (targetTileDataset != null) {
                targetTileDataset.getDataSource().close();
            }
        }
    }

    /**
     * 创建目标瓦片
     *
     * @param params          导出参数
     * @param srcTileMetadata 源瓦片元数据
     * @return 目标瓦片数据集
     */
    private ITileDataset createTargetTileDataset(ExportTaskTileParams params, TileMeta srcTileMetadata) {
        ITileDataset tileDataset = null;
        ITileDataSource dataSource = null;
        // meta starts as the same object as the source metadata, so the level changes below are
        // made on it directly. The ArcGIS cases replace meta with a copy that carries the storage
        // format.
        TileMeta meta = srcTileMetadata;

        meta.setLevels(params.getLevels());
        meta.getLevels().sort(Integer::compareTo);
        // The start and end levels are read from the first and last entries of the parameter level
        // list, and an empty list makes get(0) throw.
        meta.setStartLevel(params.getLevels().get(0));
        meta.setEndLevel(params.getLevels().get(params.getLevels().size()-1));

        switch (params.getFormat()) {
            case Guobiao:
                //国标
                if (!FileUtil.isDirExsit(params.getTargetPath())) {
                    FileUtil.mkdirs(params.getTargetPath());
                }
                dataSource = new GuoBiaoTileDataSource(params.getTargetPath());
                break;
            case MBTiles:
                //MBTiles
                if (!FileUtil.isFileExsit(params.getTargetPath())) {
                }
                dataSource = new MBTilesTileDataSource(params.getTargetPath());
                break;
            case ArcGISExploded:
                //ArcGIS文件夹式
                if (!FileUtil.isDirExsit(params.getTargetPath())) {
                    FileUtil.mkdirs(params.getTargetPath());
                }
                dataSource = new ArcGISTileDataSource(params.getTargetPath());
                ArcGISTileMeta arcGISTileMeta = new ArcGISTileMeta();
                arcGISTileMeta.copyFrom(srcTileMetadata);
                // The two ArcGIS cases both copy the source metadata into an ArcGISTileMeta and
                // differ only in the storage format they set.
                arcGISTileMeta.setStorageFormat(ArcGISTileStorageFormat.Exploded);//说明为文件夹类型
                meta = arcGISTileMeta;
                break;
            case ArcGISCompact:
                //ArcGIS bundles
                if (!FileUtil.isDirExsit(params.getTargetPath())) {
                    FileUtil.mkdirs(params.getTargetPath());
                }
                dataSource = new ArcGISTileDataSource(params.getTargetPath());
                ArcGISTileMeta arcGISTileMetaC = new ArcGISTileMeta();
                arcGISTileMetaC.copyFrom(srcTileMetadata);
                arcGISTileMetaC.setStorageFormat(ArcGISTileStorageFormat.Compact);//说明为bundle类型
                meta = arcGISTileMetaC;
                break;

        }

        // A failed connect throws, and exportTile catches that to close the source before
        // rethrowing.
        if (dataSource.connect()) {
            tileDataset = dataSource.getDataset(params.getTargetName());
            // An existing dataset with the target name is reused rather than replaced. A new one
            // is created only when none exists.
            if (tileDataset == null) {
                //创建
                tileDataset = dataSource.createDataset(meta);
            } else {
                TileMeta tileMeta = tileDataset.getTileMeta();
                // An existing dataset with no metadata simply takes the new metadata.
                if (tileMeta == null) {
                    //更新
                    tileDataset.updateTileMeta(meta);
                } else {
                    //合并范围和层级信息
                    tileDataset.getTileMeta().setXmin(Math.min(meta.getXmin(), tileMeta.getXmin()));
                    tileDataset.getTileMeta().setYmin(Math.min(meta.getYmin(), tileMeta.getYmin()));
                    tileDataset.getTileMeta().setXmax(Math.max(meta.getXmax(), tileMeta.getXmax()));
                    tileDataset.getTileMeta().setYmax(Math.max(meta.getYmax(), tileMeta.getYmax()));
                    if (tileMeta.getLevels() == null) {
                        tileMeta.setLevels(meta.getLevels());
                    }
                    // The levels are merged without duplicates and then sorted to reset the start
                    // and end levels. Example: existing [5, 6] and new [6, 8] give [5, 6, 8], with
                    // start 5 and end 8.
                    for (Integer level : meta.getLevels()) {
                        if (!tileMeta.getLevels().contains(level)) {
                            tileMeta.getLevels().add(level);
                        }
                    }
                    tileMeta.getLevels().sort(Integer::compareTo);
                    tileMeta.setStartLevel(tileMeta.getLevels().get(0));
                    tileMeta.setEndLevel(tileMeta.getLevels().get(tileMeta.getLevels().size()-1));
                    tileDataset.updateTileMeta(tileMeta);
                }
            }
        } else {
            throw new RuntimeException("目标瓦片数据源打开失败");
        }

        return tileDataset;
    }

    private boolean intersect(IGeometry filterGeometry, MapExtent tileExtent) {
        // The tile's extent is turned into an envelope and tested against the full geometry, not
        // just its bounding box.
        IEnvelope tileEnvelope = GeometryFunc.createEnvelope(tileExtent.getMinX(), tileExtent.getMinY(), tileExtent.getMaxX(), tileExtent.getMaxY());
        if (tileEnvelope.intersects(filterGeometry)) {
            return true;
        }
        return false;
    }
}
