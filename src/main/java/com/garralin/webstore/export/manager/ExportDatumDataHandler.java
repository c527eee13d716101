/*
 * Exports the file packages referenced by the rows of a datum dataset into a local target folder,
 * recording progress and the result on an export task. export parses the task's JSON parameters,
 * marks the task as processing, opens the source geodatabase and the table that matches the
 * dataset's datum type, and builds a query filter with getFilter. It then walks the matching rows,
 * reading F_DATAID from each one and passing that id to copyFileData. copyFileData looks up the
 * package record, opens its storage node and recreates each catalog entry under the output path.
 * Task state is saved through taskDataDao after every row, and the cursor and workspace are
 * released in finally.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.filemodel.constant.CatalogFileTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.params.ExportTaskDatumParams;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

public class ExportDatumDataHandler extends BaseExportDataHandler {
    /**
     * These services are fetched from the Spring context when the handler is constructed, so the
     * context must be initialised before any instance is created.
     */
    private final DatumDatabaseService datumDatabaseService = SpringContextUtil.getBean(DatumDatabaseService.class);
    private final FileDataService fileDataService = SpringContextUtil.getBean(FileDataService.class);
    private final DataSourceManager dataSourceManager = SpringContextUtil.getBean(DataSourceManager.class);
    private final FileStorageService fileStorageService = SpringContextUtil.getBean(FileStorageService.class);
    
    /**
     * Returns true only when at least one row matched, every matched row's package was copied, and
     * cancellation did not stop the loop. A null cancelCallback means the run can never be
     * cancelled.
     */
    @Override
    public boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
        IFeatureWorkspace srcWorkspace = null;
        ICursor cursor = null;

        try {
            Date startTime = new Date();
            // The parameters are stored as UTF-8 bytes holding the JSON form of
            // ExportTaskDatumParams.
            String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
            ExportTaskDatumParams params = JSON.parseObject(paramString, ExportTaskDatumParams.class);

            //更新状态处理中
            taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            // Progress starts at 0 of 1, and the total is replaced by the real row count once the
            // filter has been counted.
            taskData.setProgTotal(1);
            taskDataDao.updateState(taskData);

            writeLog(taskData, String.format("数据[%s]开始提取", taskData.getDataName()));
            Boolean success = true;

            //打开数据源
            DatumDatasetDTO datumDatasetDTO = null;
            // The dataset id yields a data source key and a dataset name; the key selects the
            // datum database and the name selects the table inside it.
            DatasetNameInfo srcNameInfo = DatasetUtil.getDatasetNameInfo(params.getDatasetId());

            try {
                DatumDatabaseDTO datumDatabaseDTO = datumDatabaseService.getDatumDatabaseDetail(srcNameInfo.getDsKey());
                datumDatasetDTO = datumDatabaseService.getDatasetDetail(params.getDatasetId());
                DatabaseDTO geoDatabase = datumDatabaseDTO.getGeoDatabase();
                srcWorkspace = GeoDatabaseUtil.openGeoDatabase(geoDatabase);
            } catch (Exception e) {
                // An open failure is handled here rather than in the outer catch, so the task ends
                // with result 0 and no failMsg.
                logger.error("源数据打开失败", e);
                writeLog(taskData, "源数据打开失败：" + e.getMessage());
                // 提取失败
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            // The datum type chooses how the source is opened: as a plain table, as a feature
            // class, or as the catalog table of a mosaic dataset. Any other type leaves srcTable
            // null, which ends the task as failed just below.
            DatumDatasetTypeEnum datumDatasetTypeEnum = DatumDatasetTypeEnum.getByValue(datumDatasetDTO.getDatumType());
            ITable srcTable = null;
            switch (datumDatasetTypeEnum) {
                case DatumDataset:
                    srcTable = srcWorkspace.openTable(srcNameInfo.getName());
                    break;
                case GeoDatumDataset:
                    srcTable = srcWorkspace.openFeatureClass(srcNameInfo.getName());
                    break;
                case GeoMosaicDatumDataset:
                    IMosaicDataset mosaicDataset = srcWorkspace.openMosaicDataset(srcNameInfo.getName());
                    srcTable = mosaicDataset.getCatalog();
                    break;
                default:
                    break;
            }
            if (srcTable == null) {
                writeLog(taskData, "源数据打开失败");
                // 提取失败
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            //根据查询参数，查询要素
            IQueryFilter queryFilter = getFilter(srcTable, params);
            // When no row matches, the task ends as failed rather than succeeding with nothing
            // exported.
            long count = srcTable.count(queryFilter);
            if (count <= 0) {
                writeLog(taskData, "未查询到待提取数据");
                // 提取失败
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }
            // The long count is narrowed to int for the progress fields, and the progress counters
            // are reset before copying begins.
            taskData.setProgTotal((int) count);
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            taskData.setFailMsg(null);
            taskDataDao.updateState(taskData);

            // 逐条提取数据包
            cursor = srcTable.searchRow(queryFilter);
            IRow row = cursor.nextRow();
            // Cancellation is checked once before each row, so a package that is already being
            // copied always finishes.
            while (row != null && (cancelCallback == null || !cancelCallback.get())) {
                Long dataId = null;
                try {
                    // A null F_DATAID becomes -1 and takes the else branch. That branch sets
                    // success to false without raising progFail. A non-numeric value throws
                    // NumberFormatException, which the catch counts as a failure and logs with a
                    // null id.
                    dataId = Long.valueOf(row.getValue("F_DATAID") == null?"-1":row.getValue("F_DATAID").toString());

                    // Ids of zero or below are treated as having no package.
                    if (dataId > 0) {
                        if (copyFileData(taskData, params.getTargetPath(), dataId)) {
                            taskData.setProgSuccess(taskData.getProgSuccess() + 1);
                        } else {
                            taskData.setProgFail(taskData.getProgFail() + 1);
                            success = false;
                        }
                    } else {
                        writeLog(taskData, "未查询到待提取数据");
                        success = false;
                    }
                } catch (Exception e) {
                    // A failure is contained to its own row, so the remaining rows are still
                    // processed.
                    logger.error(dataId + "下载失败", e);
                    writeLog(taskData, dataId + "下载失败:" + e.getMessage());

                    taskData.setProgFail(taskData.getProgFail() + 1);
                    success = false;
                }

                row = cursor.nextRow();
                // State is saved after every row so that progress can be observed while the task
                // runs.
                taskDataDao.updateState(taskData);
            }
            // The row is non-null here only when cancellation ended the loop. A cancelled task
            // therefore ends with result 0 even if every row it processed succeeded.
            if (row != null) {
                //任务中止，未提取完
                success = false;
            }

            if (success) {
                taskData.setResult(1);
            } else {
                taskData.setResult(0);
            }
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("提取%s，耗时%s", success ? "成功" : "失败", DateTimeUtil.getTimeIntervalStr(startTime, new Date())));

            return success;
        } catch (Exception ex) {
            // This catches errors outside the per-row handling, such as a bad geometry or relation
            // from getFilter or a failing count or search. It ends the task as failed and stores
            // the message in failMsg.
            logger.error("数据提取异常：", ex);
            writeLog(taskData, "数据提取异常：" + ex.getMessage());

            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            taskData.setResult(0);
            taskData.setFailMsg(ex.getMessage());
            taskDataDao.updateState(taskData);
            return false;
        } finally {
            // finally also runs on the early failure returns above; the cursor is released before
            // its workspace is closed.
            if (cursor != null) {
                cursor.release();
            }
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
        }
    }

    /**
     * A spatial filter is built only when a geometry WKT is given and the dataset is a feature
     * class. Otherwise an attribute filter is built when a condition is given, and otherwise null
     * is returned. Either filter reads only F_DATAID, the one column export uses.
     */
    private IQueryFilter getFilter(IGeoDataset srcDataset, ExportTaskDatumParams params) {
        String queryGeoWkt = params.getGeometry();

        IGeometry queryGeo = null;
        // A geometry given for a non-spatial table is ignored, and the condition branch decides
        // the filter.
        if (StringUtil.isNotEmpty(queryGeoWkt) && srcDataset instanceof IFeatureClass) {
            IFeatureClass srcFc = (IFeatureClass)srcDataset;

            queryGeo = GeometryFunc.createGeometry(params.getGeometry());
            if (queryGeo == null) {
                logger.error(params.getGeometry());
                throw new RuntimeException("几何图形错误");
            }

            //做srid投影，匹配目标数据
            if (params.getSrid() != null) {
                // The srid gives the coordinate system of the input WKT, and the geometry is
                // projected into the feature class's system. An srid that yields no reference
                // system leaves the geometry unprojected.
                ISpatialReferenceSystem srcSpf = SpatialReferenceSystemFunc.createSpatialReference(params.getSrid());
                if (srcSpf != null) {
                    queryGeo = queryGeo.projectToCopy(srcSpf, srcFc.getSpatialReferenceSystem());
                    if (queryGeo == null) {
                        throw new RuntimeException("几何图形投影失败");
                    }
                }
            }

            SpatialQueryFilter filter = new SpatialQueryFilter();
            filter.setWhereClause(params.getCondition() == null ? "" : params.getCondition());
            filter.setGeometry(queryGeo);
            // The relation string must exactly match a SpatialRelationType constant name. Any
            // other value makes valueOf throw, and export's outer catch reports it.
            filter.setSpatialRel(SpatialRelationType.valueOf(params.getRelation()));
            filter.setGeometryField(srcFc.getShapeFieldName());
            filter.setSubFields("F_DATAID");
            return filter;
        } else if (StringUtil.isNotEmpty(params.getCondition())) {
            IQueryFilter filter = new QueryFilter();
            filter.setWhereClause(params.getCondition());
            filter.setSubFields("F_DATAID");
            return filter;
        } else {
            return null;
        }
    }

    /**
     * Any failure is logged against dataId and returns false. Files copied before the failure stay
     * in the output folder.
     */
    private boolean copyFileData(ExportTaskData taskData, String outputPath, long dataId) {
        try {
            DmFileData dmFileData = fileDataService.getFileData(dataId);
            if (dmFileData == null) {
                throw new RuntimeException("数据包不存在！");
            }

            // A null main path becomes empty, and leading and trailing slashes are removed.
            String mainPath = StringUtil.trim(dmFileData.getMainPath() == null ? "" : dmFileData.getMainPath(), "/");
            // catalogFiles is a JSON array of FileDataUnit entries, each carrying a location and a
            // catalog file type.
            List<FileDataUnit> lstFile = JSONArray.parseArray(dmFileData.getCatalogFiles(), FileDataUnit.class);
            String serverId = dmFileData.getServerId();

            IFileStorage fileStorage = fileStorageService.openFileStorage(serverId);
            if (fileStorage == null) {
                throw new RuntimeException("未找到对应存储节点！");
            }

            String fileStorageUrl = fileStorage.getStorageUrl();

            lstFile.forEach(cFile -> {
                String fileLocation = StringUtil.trim(cFile.getFileLocation(), "\\");
                String mainPathTemp = StringUtil.trim(mainPath, "\\");
                // The main path plus one separator character is cut from the front of the
                // location. For example, with mainPath "pkg/a" (length 5) and location
                // "pkg/a/img/1.tif", substring(6) gives "img/1.tif", which is placed under
                // outputPath. An empty main path keeps the whole location.
                String targetFile = Paths.get(outputPath, mainPathTemp.isEmpty() ? fileLocation : fileLocation.substring(mainPathTemp.length() + 1)).toString();
                String targetParentPath = FileUtil.getDirectoryName(targetFile);

                // The parent directory is created first, so that both folder entries and file
                // copies have somewhere to go.
                if (!FileUtil.isDirExsit(targetParentPath)) {
                    FileUtil.mkdirs(targetParentPath);
                }

                // SingleFolder entries only create a directory. SingleFile and FolderWithChildren
                // entries are copied as a stream from storage, and other types get only their
                // parent directory.
                if (cFile.getCatalogFileType() == CatalogFileTypeEnum.SingleFolder) {
                    if (!FileUtil.isDirExsit(targetFile)) {
                        FileUtil.mkdirs(targetFile);
                    }
                } else if (cFile.getCatalogFileType() == CatalogFileTypeEnum.SingleFile || cFile.getCatalogFileType() == CatalogFileTypeEnum.FolderWithChildren) {
                    // The source path joins the storage URL with the untrimmed location, while the
                    // target path uses the trimmed one.
                    String srcFile = fileStorage.combinePaths(fileStorageUrl, cFile.getFileLocation());

                    IFileset fileset = fileStorage.getFile(srcFile);
                    FileUtil.copyFile(fileset.openFileStream(), targetFile);
                }
            });
            return true;
        } catch (Exception ex) {
            logger.error(dataId + "数据提取异常：", ex);
            writeLog(taskData, dataId + "数据提取异常：" + ex.getMessage());
            return false;
        }
    }
}
