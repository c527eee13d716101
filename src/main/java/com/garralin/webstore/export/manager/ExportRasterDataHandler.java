/*
 * Runs one raster export task for a mosaic dataset and records its state, progress and log on the
 * task record. export decodes the UTF-8 JSON parameters and marks the task as processing. It then
 * opens the source mosaic from its workspace and dispatches on the export type. FRAME copies or
 * converts the first catalog raster that matches a condition, with optional metadata. GEOMETRY
 * clips every catalog raster that intersects a shape into one output. The workspace opened in
 * export stays open for both paths and is closed in its finally block, so the helpers must not
 * close it themselves.
 */
package com.garralin.webstore.export.manager;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.fs.IFileset;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.RasterProcessFunc;
import com.garralin.adf.gis.raster.info.RasterStorageInfo;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.params.ExportTaskRasterParams;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/**
 * 影像数据提取处理器
 *
 **/

public class ExportRasterDataHandler extends BaseExportDataHandler {

    /**
     * Progress is counted as a single unit, so the total is 1 and exactly one of success or fail
     * ends at 1. Every exit path sets the status to FINISHED and the result to 0 or 1 before
     * returning. A failure to open the source returns early, but the finally block still closes
     * the workspace if it was opened.
     */
    @Override
    public boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
        // Declared outside the try so the finally block can close the workspace on every return
        // path, including the early ones.
        IFeatureWorkspace srcWorkspace = null;
        try {
            String paramString=new String(taskData.getParams(), StandardCharsets.UTF_8);
            ExportTaskRasterParams params = JSON.parseObject(paramString, ExportTaskRasterParams.class);
            Date startTime = new Date();

            // The counters and the old failure message are reset before work starts, so a task
            // that is run again does not keep the figures from an earlier run.
            taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            taskData.setProgTotal(1);
            taskData.setFailMsg(null);
            taskDataDao.updateState(taskData);
            writeLog(taskData, String.format("数据[%s]开始提取",taskData.getDataName()));

            IMosaicDataset srcMosaicDataset = null;
            String dsKey = null;
            try {
                // Both a thrown exception and a null mosaic are treated as the same "source open
                // failed" outcome. dsKey is kept for the metadata export.
                DatasetNameInfo srcNameInfo = DatasetUtil.getDatasetNameInfo(params.getDatasetId());
                dsKey = srcNameInfo.getDsKey();
                srcWorkspace = geoDatabaseService.openGeoWorkspace(srcNameInfo.getDsKey());
                srcMosaicDataset = srcWorkspace.openMosaicDataset(srcNameInfo.getName());
                if (srcMosaicDataset == null) {
                    writeLog(taskData, "源数据打开失败");
                    taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                    taskData.setResult(0);
                    taskDataDao.updateState(taskData);
                    return false;
                }
            } catch (Exception e) {
                logger.error("数据提取异常：", e);
                writeLog(taskData, "源数据打开失败");
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            boolean success = false;
            StringBuilder errorStrBuilder = new StringBuilder();
            // The switch has no default branch. Any other type leaves success false and the error
            // builder empty, so the task fails and an empty line is logged.
            switch (params.getType()) {
                case FRAME:
                    success = exportMosaicDatasetByCatalog(params, srcMosaicDataset, errorStrBuilder);
                    // Metadata is written only for FRAME exports, and only when the flag is
                    // exactly TRUE. It goes to a folder next to the target file. For a target of
                    // /out/a.tif, that folder is /out/元数据. Its outcome does not affect success.
                    if (Boolean.TRUE.equals(params.getWithMetaData())){
                        String outputPath=FileUtil.getDirectoryName(params.getTargetPath());
                        exportMetaData(taskData, dsKey, srcMosaicDataset.getName(), params.getFrames(), Paths.get(outputPath, "元数据").toString());
                    }
                    break;
                case GEOMETRY:
                    success = exportMosaicDatasetByGeometry(params, srcMosaicDataset, errorStrBuilder);
                    break;
            }

            if (success) {
                taskData.setProgSuccess(1);
                taskData.setResult(1);
            }else{
                // The helpers append their reasons to errorStrBuilder instead of throwing, so
                // their failures are reported here in the task log.
                writeLog(taskData,errorStrBuilder.toString());
                taskData.setProgFail(1);
                taskData.setResult(0);
            }
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            taskDataDao.updateState(taskData);

            writeLog(taskData, String.format("提取%s，耗时%s", success ? "成功" : "失败", DateTimeUtil.getTimeIntervalStr(startTime, new Date())));

            return success;
        } catch (Exception ex) {
            logger.error("数据提取异常：", ex);
            writeLog(taskData, "数据提取异常：" + ex.getMessage());
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            taskData.setResult(0);
            taskData.setFailMsg(ex.getMessage());
            taskDataDao.updateState(taskData);
            return false;
        } finally {
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
        }
    }

    /**
     * Clips every catalog raster that intersects the requested geometry into one output file at
     * the target path. The output can optionally be reprojected and resampled. The geometry is
     * built from the params, moved into the mosaic's coordinate system for the query, and
     * projected again for the output if a target SRID is given.
     */
    private boolean exportMosaicDatasetByGeometry(ExportTaskRasterParams params, IMosaicDataset mosaicDataset, StringBuilder errorStrBuilder) {
        params.getFormat();
        IGeometry filterGeom = GeometryFunc.createGeometry(params.getGeometry());
        if (filterGeom == null) {
            logger.error(params.getGeometry());
            errorStrBuilder.append("几何图形错误");
            return false;
        }
        ISpatialReferenceSystem sourceRef = mosaicDataset.getSpatialReferenceSystem();
        // A positive SRID means the geometry was given in that system, so it is projected into the
        // mosaic's system before the spatial query. A missing or non-positive SRID means the
        // geometry is taken as already being in the source system.
        if (params.getSrid() != null && params.getSrid() > 0) {
            ISpatialReferenceSystem filterRef = SpatialReferenceSystemFunc.createSpatialReference(params.getSrid());
            if (!SpatialReferenceSystemFunc.equals(sourceRef, filterRef)) {
                filterGeom = filterGeom.projectToCopy(filterRef, sourceRef);
            }
            if (filterGeom == null){
                errorStrBuilder.append("提取范围投影后为空");
                return false;
            }
        }

        List<String> srcRasterFiles = new ArrayList<>();
        IFeatureCursor searchCursor = null;
        try {
            // Only the urihash column is fetched. It holds the path of each raster file. The
            // filter keeps features where category is 1 and the shape intersects the geometry.
            String fieldUri = "urihash";

            SpatialQueryFilter pFilter = new SpatialQueryFilter();
            pFilter.setGeometry(filterGeom);
            pFilter.setSpatialRel(SpatialRelationType.Intersects);
            pFilter.setSubFields(fieldUri);
            pFilter.setWhereClause("category = 1");
            IFeatureClass catalogClass = mosaicDataset.getCatalog();
            searchCursor = catalogClass.searchFeature(pFilter);
            // Features whose urihash is null are skipped silently, so the list can end up smaller
            // than the number of matching features.
            for (IFeature feature = searchCursor.nextFeature(); feature != null; feature = searchCursor.nextFeature()) {
                if (feature.getValue(fieldUri) != null) {
                    srcRasterFiles.add(feature.getValue(fieldUri).toString());
                }
            }

            if (srcRasterFiles.size() == 0) {
                errorStrBuilder.append("未查询到数据");
                return false;
            }

            // When the mosaic has a storage type, every path is rewritten into a virtual path that
            // carries the storage user name and password. The type OSS uses the OSS form, and any
            // other non-null type uses the S3 form. With no storage info or a null type, the plain
            // paths are kept.
            if (mosaicDataset.getRasterInfo().getStorageInfo() != null) {
                RasterStorageInfo rasterStorageInfo = mosaicDataset.getRasterInfo().getStorageInfo();
                String type = rasterStorageInfo.getType();
                if (type != null) {
                    List<String> rasterFiles = new ArrayList<>();
                    for (String file : srcRasterFiles) {
                        if (type.equals(DataSourceTypeEnum.OSS.name())) {
                            rasterFiles.add(GeoDatabaseUtil.vsiOSSPath(file, rasterStorageInfo.getUserName(), rasterStorageInfo.getPassword()));
                        } else {
                            rasterFiles.add(GeoDatabaseUtil.vsiS3Path(file, rasterStorageInfo.getUserName(), rasterStorageInfo.getPassword()));
                        }
                    }
                    srcRasterFiles = rasterFiles;
                }
            }
        } catch (Exception ex) {
            logger.error("数据提取异常：", ex);
            errorStrBuilder.append(ex.getMessage());
            return false;
        } finally {
            if (searchCursor != null) {
                // The cursor is released in every case, including the early return when nothing
                // matched.
                searchCursor.release();
            }
        }

        String fileFullPath = params.getTargetPath();
        Integer resultSrid = sourceRef.getSrid();
        IGeometry resultGeom = filterGeom;

        // With no target SRID, or an SRID of 0, the output stays in the mosaic's system and uses
        // the source-projected geometry as the clip shape.
        if (params.getTargetSrid() != null && params.getTargetSrid() != 0) {
            //指定坐标系
            resultSrid = params.getTargetSrid();
            ISpatialReferenceSystem targetRef = SpatialReferenceSystemFunc.createSpatialReference(resultSrid);
            resultGeom = filterGeom.projectToCopy(sourceRef, targetRef);
        }
        //计算采样间隔
        double resolution = params.getSampleInterval()==null?-1:params.getSampleInterval();
        // The sample interval is given in metres. For a geographic output it is turned into
        // degrees along the equator: interval / (2π·6378137) · 360. For example, 30 m gives 30 /
        // 40075016.69 · 360 ≈ 0.000270 degrees. A missing or non-positive interval is passed on as
        // -1.
        if (resolution > 0) {
            ISpatialReferenceSystem resultRef = SpatialReferenceSystemFunc.createSpatialReference(resultSrid);
            if (resultRef.getType().equals(SpatialReferenceSystemType.Geographic)) {
                BigDecimal zhou = NumberUtil.mul(2, Math.PI, 6378137); //地球赤道
                BigDecimal pre = NumberUtil.div(resolution, zhou);
                resolution = NumberUtil.mul(pre, 360).doubleValue();
            }
        }

        // Passes only the first element of the mosaic's invalid-value array, or null when there is
        // no array.
        boolean isSuccess = RasterProcessFunc.clipRasterFile(srcRasterFiles, fileFullPath, resultGeom, resultSrid, resolution,
                mosaicDataset.getRasterInfo().getInvalidValue() == null ? null : mosaicDataset.getRasterInfo().getInvalidValue()[0]);
        if (!isSuccess) {
            errorStrBuilder.append("裁剪失败，请设置正确的采样间隔！");
        }
        return isSuccess;
    }

    /**
     * Exports the first catalog raster that matches the caller's condition. If its extension
     * matches the target's extension, the files are copied as they are. Otherwise the raster is
     * opened and saved in the target format. The condition is wrapped in parentheses so that an OR
     * inside it cannot escape the category = 1 restriction.
     */
    private boolean exportMosaicDatasetByCatalog(ExportTaskRasterParams params, IMosaicDataset mosaicDataset, StringBuilder errorStrBuilder) {
        IQueryFilter pFilter = new QueryFilter();
        pFilter.setWhereClause(String.format("(%s) and category = 1", params.getCondition()));

        boolean isSuccess = false;
        IFeatureCursor searchCursor = null;
        IFileStorage fileStorage = null;
        try {
            IFeatureClass catalogClass = mosaicDataset.getCatalog();
            // The field index is looked up once and used to read the raster path from the matched
            // feature.
            int fieldIndex = catalogClass.getFields().findFieldIndex("urihash");  //影像文件路径
            searchCursor = catalogClass.searchFeature(pFilter);

            IFeature feature = null;
            if (searchCursor != null) {
                // Only the first matching feature is used. Any further matches are ignored.
                feature = searchCursor.nextFeature();
            }
            if (feature == null) {
                errorStrBuilder.append("未查询到数据");
                return false;
            }
            Object iValue = feature.getValue(fieldIndex); //影像文件路径
            if (iValue == null || StringUtil.isEmpty(iValue.toString())) {
                errorStrBuilder.append("影像路径为空");
                return false;
            }
            String srcRasterPath = iValue.toString();

            // The file storage is opened from the raster path itself and closed in the finally
            // block together with the cursor.
            fileStorage = fileStorageService.openFileStorageByFilePath(srcRasterPath);
            IFileset srcRasterFile = fileStorage.getFile(srcRasterPath);
            if (srcRasterFile == null) {
                errorStrBuilder.append("影像文件不存在：" + srcRasterPath);
                return false;
            }

            // If the catalog points at a file named hdr.adf, its parent directory is used as the
            // raster to export.
            if (srcRasterFile.getName().equalsIgnoreCase("hdr.adf")) {
                srcRasterFile = srcRasterFile.getParentFile();
            }

            String outputFullName = params.getTargetPath();
            // Extensions are compared without regard to case, so TIF and tif count as the same
            // type and are copied rather than converted.
            if (srcRasterFile.getExt().equalsIgnoreCase(FileUtil.getExtension(outputFullName))) { //类型相同走文件复制
                isSuccess = copyRasterFile(srcRasterFile, outputFullName, errorStrBuilder);
            } else { //类型不同走转换流程
                DataSourceDTO dataSourceDTO = fileStorageService.getFileDataSourceByFilePath(srcRasterPath);
                IRasterDataset sourceRasterDataset = GeoDatabaseUtil.openRasterDataset(dataSourceDTO, srcRasterPath);
                if (sourceRasterDataset != null) {
                    // The source raster is closed after saving whether or not the save succeeded.
                    isSuccess = sourceRasterDataset.saveAs(outputFullName);
                    if (!isSuccess) {
                        errorStrBuilder.append("影像另存为失败");
                    }
                    sourceRasterDataset.closeRaster();
                } else {
                    errorStrBuilder.append("影像打开失败：" + srcRasterPath);
                }
            }
        } catch (Exception ex) {
            // An exception leaves isSuccess at whatever it held, normally false, and its message
            // becomes the reported error.
            logger.error("数据提取异常：", ex);
            errorStrBuilder.append(ex.getMessage());
        } finally {
            if (searchCursor != null) {
                searchCursor.release();
            }
            if (fileStorage != null) {
                fileStorage.close();
            }
        }
        return isSuccess;
    }

    /**
     * 复制影像文件
     */
    private boolean copyRasterFile(IFileset srcRasterFile, String outputFullName,StringBuilder errorStrBuilder) {
        // Copies the source raster and its companion files into the folder of outputFullName,
        // renaming them to the output base name. A file counts as a companion when its name, up to
        // the first dot, equals the source name without regard to case. For example, with source
        // scene.tif and output result.tif, scene.tif and scene.tfw become result.tif and
        // result.tfw.
        String outputName = FileUtil.getFileNameWithoutExtension(outputFullName);
        String outputPath = FileUtil.getDirectoryName(outputFullName);
        String srcName = getFileNameWithoutExtension(srcRasterFile.getName());

        // The output folder is created first. If it cannot be created, a RuntimeException is
        // thrown, which the caller turns into an error message.
        File outputDir = new File(outputPath);
        if (!outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                throw new RuntimeException("文件夹创建失败！"+ outputPath);
            }
        }

        // A source with no extension, such as a raster directory, is copied in full to
        // outputFullName. Same-named sibling files are then copied as well.
        if (srcRasterFile.getExt().length() == 0) {
            copy(srcRasterFile, outputFullName);
            IFileset parentFile = srcRasterFile.getParentFile();
            if (parentFile != null) {
                List<IFileset> ovrFiles = parentFile.listFiles();
                for (IFileset file : ovrFiles) {
                    if (!file.getIsDirectory() && getFileNameWithoutExtension(file.getName()).equalsIgnoreCase(srcName)) {
                        try {
                            try (InputStream inputStream = file.openFileStream()) {
                                // The suffix keeps everything after the source base name. For
                                // scene.tif.ovr with source scene, the suffix .tif.ovr is added to
                                // the output name.
                                FileUtil.copyFile(inputStream, Paths.get(outputPath, outputName + file.getName().substring(srcName.length())).toString());
                            }
                        } catch (Exception e) {
                            // A failed companion copy is only logged, so the method still returns
                            // true.
                            logger.error("[{}]文件保存到[{}]失败！",file.getFullPath(), outputPath);
                        }
                    }
                }
            }
            return true;
        } else {
            // For a source with an extension, the raster file itself is copied by this loop,
            // because its own name matches srcName within its parent's listing.
            IFileset parentFile = srcRasterFile.getParentFile();
            if (parentFile != null) {
                List<IFileset> ovrFiles = parentFile.listFiles();
                for (IFileset file : ovrFiles) {
                    if (!file.getIsDirectory() && getFileNameWithoutExtension(file.getName()).equalsIgnoreCase(srcName)) {
                        try {
                            try (InputStream inputStream = file.openFileStream()) {
                                FileUtil.copyFile(inputStream, Paths.get(outputPath, outputName + file.getName().substring(srcName.length())).toString());
                            }
                        } catch (Exception e) {
                            logger.error("[{}]文件保存到[{}]失败！",file.getFullPath(), outputPath);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Copies a file, or a directory tree by recursion, to targetPath. Each child is placed at
     * targetPath plus the separator plus its name.
     */
    private void copy(IFileset sourceFile, String targetPath) {
        if (!sourceFile.getIsDirectory()) {
            FileUtil.copyFile(sourceFile.openFileStream(), targetPath);
            return;
        }
        File targetFile = new File(targetPath);
        // The target directory is created only when nothing exists at that path.
        if (!targetFile.exists() && !targetFile.isFile()) {
            targetFile.mkdirs();
        }

        List<IFileset> files = sourceFile.listFiles();
        // A null listing is treated as an empty directory, so only the folder itself is created.
        if (files == null) {
            return;
        }

        for (IFileset file : files) {
            if (file.getIsDirectory()) {
                FileUtil.mkdirs(targetPath + File.separator + file.getName());
                this.copy(file, targetPath + File.separator + file.getName());
            } else {
                String filePath = targetPath + File.separator + file.getName();
                FileUtil.copyFile(file.openFileStream(), filePath);
            }
        }
    }

    /**
     * 获取不含后缀的文件名
     * @param fileName 完整文件
     */
    private String getFileNameWithoutExtension(String fileName) {
        // Cuts at the first dot rather than the last, so a.tif.ovr gives a, and a name with no dot
        // is returned unchanged.
        int index = fileName.indexOf(".");
        if (index >= 0) {
            return fileName.substring(0, index);
        } else {
            return fileName;
        }
    }
}
