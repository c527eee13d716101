/*
 * Copies one vector layer from a registered data source into a file or database target, one export
 * call per task. `export` decodes the task's JSON parameters and opens the source layer. It then
 * opens or creates the target workspace and builds a source-to-target field name map adjusted to
 * the output format. Next it creates or opens the target layer, builds an optional
 * spatial/attribute filter, and streams features through `VectorDataTransfer`, with callbacks that
 * persist progress and optionally replace coded values from dictionaries. The target workspace is
 * kept in a field across export calls and is only closed and cleared by `finishDataUnit`.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.gis.GdbUtil;
import com.garralin.adf.dms.common.gis.ShpfileUtil;
import com.garralin.adf.dms.common.gis.VectorDataTransfer;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.SpatailQueryUtil;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;
import com.garralin.adf.gis.geodb.ogr.OgrWorkspaceFactory;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.constant.ExportVectorFormatEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.params.ExportTaskVectorParams;
import com.garralin.webstore.export.params.ExportVectorFieldsMath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Not safe for concurrent tasks on one instance, because `targetWorkspace` is shared by every
 * export call made between `finishDataUnit` calls; each call after the first reuses the workspace
 * the first one opened.
 */
public class ExportVectorDataHandler extends BaseExportDataHandler {

  // 数据源服务
  protected final GeoDatabaseService geoDatabaseService = SpringContextUtil.getBean(GeoDatabaseService.class);
  // 字典服务
  protected final DictionaryService dictionaryService = SpringContextUtil.getBean(DictionaryService.class);

  // 目标数据集
  protected IFeatureWorkspace targetWorkspace = null;

  /**
   * Returns true only when the task ends with result 1, meaning every counted feature was copied;
   * every failure path records the FINISHED status with result 0 and returns false instead of
   * throwing.
   */
  @Override
  public boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
    // Declared outside the try so the finally block can close the source workspace; `dsKey` is
    // kept for the metadata export at the end.
    IFeatureWorkspace srcWorkspace = null;
    String dsKey = "";

    try {
      // The task parameters are stored as raw bytes and decoded as UTF-8 JSON.
      String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);

      // 解析参数
      ExportTaskVectorParams params = JSON.parseObject(paramString, ExportTaskVectorParams.class);

      Date startTime = new Date();

      // Progress starts at 0 of 1 because the real feature count is only known once the copy
      // reports it through the count callback.
      taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);
      taskData.setProgSuccess(0);
      taskData.setProgFail(0);
      taskData.setProgTotal(1);
      taskData.setFailMsg(null);
      taskDataDao.updateState(taskData);
      writeLog(taskData, String.format("数据[%s]开始提取", taskData.getDataName()));

      // 打开源数据集
      IFeatureClass srcFc = null;

      try {
        // The dataset id resolves to a data source key and a layer name within that source.
        DatasetNameInfo srcNameInfo = DatasetUtil.getDatasetNameInfo(params.getDatasetId());
        dsKey = srcNameInfo.getDsKey();
        srcWorkspace = geoDatabaseService.openGeoWorkspace(srcNameInfo.getDsKey());
        srcFc = srcWorkspace.openFeatureClass(srcNameInfo.getName());
        // A null layer and an exception while opening both finish the task as failed, without
        // reaching the target workspace.
        if (srcFc == null) {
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

      // 打开或创建目标数据集
      if (targetWorkspace == null) {
        targetWorkspace = openTargetWorkspace(params);
      }

      if (targetWorkspace == null) {
        writeLog(taskData, "目标数据创建失败：" + params.getTargetPath());
        taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
        taskData.setResult(0);
        taskDataDao.updateState(taskData);
        return false;
      }

      // 生成字段映射表
      IFields srcFields = srcFc.getFields();
      // A null `fieldNameMap` means all source fields are exported unchanged; once export fields
      // are given, only source fields named in them are kept.
      List<ExportVectorFieldsMath> exportFields = params.getExportFields();
      Map<String, String> fieldNameMap = null;

      if (params.getExportFields() != null) {
        fieldNameMap = new LinkedHashMap<>(0);
        for (IField field : srcFields) {

          // Matching ignores case; for example, source field `NAME` with an entry whose source
          // field is `name` and whose target is blank maps `NAME` to `NAME`.
          ExportVectorFieldsMath extField = ListUtil.find(exportFields,
              (f) -> field.getName().equalsIgnoreCase(f.getSourceField()));
          if (extField == null) {
            continue;
          }

          String newName = extField.getTargetField();
          if (StringUtil.isEmptyOrWhiteSpace(newName)) {
            newName = field.getName();
          }
          fieldNameMap.put(field.getName(), newName);
        }
      }

      if (params.getFormat() == ExportVectorFormatEnum.SHAPEFILE) {
        if (fieldNameMap == null) {
          fieldNameMap =
              ShpfileUtil.fieldNameTruncate(ListUtil.convertAll(srcFields.toArray(), f -> f.getName()));
        } else {
          // The truncation map is keyed by the proposed target name, so each entry becomes source
          // to truncated(target). Calling `put` on an existing key only replaces the value, so it
          // does not disturb the `keySet` iteration.
          Map<String, String> nameMap = ShpfileUtil.fieldNameTruncate(new ArrayList<>(fieldNameMap.values()));
          for (String srcName : fieldNameMap.keySet()) {
            fieldNameMap.put(srcName, nameMap.get(fieldNameMap.get(srcName)));
          }
        }
      } else if (params.getFormat() == ExportVectorFormatEnum.FGDB) {
        if (fieldNameMap == null) {
          fieldNameMap =
              GdbUtil.sensitiveFieldNameReName(ListUtil.convertAll(srcFields.toArray(), f -> f.getName()));
        } else {
          // Same re-keying as the shapefile branch, using the File Geodatabase renaming rules.
          Map<String, String> nameMap = GdbUtil.sensitiveFieldNameReName(new ArrayList<>(fieldNameMap.values()));
          for (String srcName : fieldNameMap.keySet()) {
            fieldNameMap.put(srcName, nameMap.get(fieldNameMap.get(srcName)));
          }
        }
      }

      // 创建目标图层
      IFeatureClass targetFc = null;
      String msg;
      // For a spatial database the target layer must already exist. It is opened as is, so
      // `fieldNameMap` does not shape its schema.
      if (params.getFormat() == ExportVectorFormatEnum.SPATIALDB) {
        targetFc = targetWorkspace.openFeatureClass(params.getTargetName());
        msg = "打开";
      } else {

        ISpatialReferenceSystem tarSR = srcFc.getSpatialReferenceSystem();
        // A null or zero SRID keeps the source layer's reference system.
        if (params.getTargetSrid() != null && params.getTargetSrid() != 0) {
          tarSR = SpatialReferenceSystemFunc.createSpatialReference(params.getTargetSrid());
        }

        // No extra fields and no parent dataset are passed, so the layer is created at the
        // workspace root.
        targetFc = createFeatureClass(srcFc, targetWorkspace, params.getTargetName(), null, srcFc.getOidFieldName(),
            srcFc.getShapeFieldName(), tarSR, null, fieldNameMap);
        msg = "创建";
      }

      // `msg` records whether opening or creating failed, for the log and the failure message.
      if (targetFc == null) {
        writeLog(taskData, String.format("目标图层%s失败", msg));
        taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
        taskData.setFailMsg(String.format("目标图层%s失败", msg));
        taskData.setResult(0);
        taskDataDao.updateState(taskData);
        return false;
      }

      // 空间拓扑过滤
      IQueryFilter filter = getFilter(srcFc, params);

      // 复制数据
      VectorDataTransfer featureCopyUtil = new VectorDataTransfer();
      // A null clip flag is treated as false.
      featureCopyUtil.setClip(params.getClip() != null && params.getClip());
      // When the copier reports its count, the stored total is replaced and progress reset, as
      // done in `invokeProgressTotalChanged`.
      featureCopyUtil.setCountCallback((iCount) -> {
        invokeProgressTotalChanged(taskData, iCount);
      });
      featureCopyUtil.setProgressCallback((successCount, failCount) -> {
        invokeProgressChanged(taskData, successCount, failCount);
      });
      featureCopyUtil.setErrorCallback((errorMsg) -> {
        writeLog(taskData, errorMsg);
      });
      featureCopyUtil.setCancelCallback(cancelCallback);
      featureCopyUtil.setFieldMap(fieldNameMap);

      // 字典
      if (exportFields != null && exportFields.size() > 0) {
        Map<String, DmDictValueDTO> fieldCodeMap = getFieldCodeMap(exportFields);
        if (fieldCodeMap.size() > 0) {
          // `fieldNameMap` is reassigned above, so the lambda needs this effectively final copy.
          Map<String, String> finalFieldNameMap = fieldNameMap;
          featureCopyUtil.setPropertyValueSettingCallback((srcRow, tarRow) -> {
            setValueByFieldCodeMap(fieldCodeMap, finalFieldNameMap, srcRow, tarRow);
          });
        }
      }

      // The progress, error, cancel and value callbacks set above are invoked from within this
      // copy.
      featureCopyUtil.copyFeature(srcFc, targetFc, filter);

      // 导出元数据
      if (Boolean.TRUE.equals(params.getWithMetaData()) && StringUtil.isNotEmpty(srcFc.getParentDatasetName())) {
        String outputPath = FileUtil.getDirectoryName(params.getTargetPath());
        exportMetaData(taskData, dsKey, srcFc.getParentDatasetName(), params.getFrames(),
            Paths.get(outputPath, "元数据").toString());
      }

      // 更新结果并记录日志
      taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
      // Result 1 needs success to equal total; for example, total 100 with 98 copied gives 0 and
      // `export` returns false.
      taskData.setResult(
          taskData.getProgTotal() >= 0 && taskData.getProgTotal().equals(taskData.getProgSuccess()) ? 1 : 0);
      taskDataDao.updateState(taskData);
      writeLog(taskData, String.format("提取完成，成功导出要素%d个，共%d个要素，耗时%s", taskData.getProgSuccess(),
          taskData.getProgTotal(), DateTimeUtil.getTimeIntervalStr(startTime, new Date())));

      return taskData.getResult() > 0;
    } catch (Exception ex) {
      logger.error("数据提取异常：", ex);
      writeLog(taskData, "数据提取异常：" + ex.getMessage());

      taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
      taskData.setResult(0);
      // A new exception message is appended after `|` to any failure message already recorded.
      taskData.setFailMsg(taskData.getFailMsg() == null ? ex.getMessage()
          : taskData.getFailMsg() + "|" + ex.getMessage());
      taskDataDao.updateState(taskData);
      return false;
    } finally {
      // Only the source workspace is closed here; the target stays open for the next call in the
      // unit.
      if (srcWorkspace != null) {
        srcWorkspace.close();
      }
    }
  }

  @Override
  public void beginDataUnit(ExportTaskUnit taskUnit) {

  }

  /**
   * Close errors are ignored and the field is always cleared, so the next unit opens a fresh
   * target workspace.
   */
  @Override
  public void finishDataUnit(ExportTaskUnit taskUnit) {
    try {
      if (targetWorkspace != null) {
        targetWorkspace.close();
      }
    } catch (Exception ignored) {
    }
    targetWorkspace = null;
  }

  /**
   * The count is narrowed to int, and success and failure are zeroed so earlier progress does not
   * mix with the new total.
   */
  protected void invokeProgressTotalChanged(ExportTaskData taskData, long totalCount) {
    taskData.setProgTotal((int)totalCount);
    taskData.setProgFail(0);
    taskData.setProgSuccess(0);
    taskDataDao.updateState(taskData);
    writeLog(taskData, String.format("待提取要素数量%d条", totalCount));
  }

  /**
   * Every progress report is written through to the task record.
   */
  protected void invokeProgressChanged(ExportTaskData taskData, long successCount, long failCount) {
    taskData.setProgSuccess((int)successCount);
    taskData.setProgFail((int)failCount);
    taskDataDao.updateState(taskData);
  }

  /**
   * For a spatial database the target path is used as a data source key, and a failure returns
   * null. For file formats an existing path is opened first, and the path is created when it is
   * absent or opening yields null. Other formats return null.
   */
  protected IFeatureWorkspace openTargetWorkspace(ExportTaskVectorParams params) throws Exception {
    String exportFile = params.getTargetPath();
    if (params.getFormat() == ExportVectorFormatEnum.SPATIALDB) {
      try {
        return geoDatabaseService.openGeoWorkspace(exportFile);
      } catch (Exception e) {
        logger.error(exportFile + "打开失败", e);
        return null;
      }
    } else {
      OgrWorkspaceFactory ogrWorkspaceFactory = new OgrWorkspaceFactory();
      IFeatureWorkspace targetWorkspace = null;
      File dataFile = new File(exportFile);
      if (dataFile.exists()) {
        //尝试作为文件数据源打开
        switch (params.getFormat()) {
          case FGDB:
          case GeoPackage:
          case SHAPEFILE:
            targetWorkspace = ogrWorkspaceFactory.openLocalFileWorkspace(exportFile);
            break;
          default:
            break;
        }
        if (targetWorkspace != null) {
          return targetWorkspace;
        }
      }

      //尝试作为文件数据源创建
      switch (params.getFormat()) {
        case FGDB:
          targetWorkspace = ogrWorkspaceFactory.createFileGDBWorkspace(exportFile);
          break;
        case GeoPackage:
          targetWorkspace = ogrWorkspaceFactory.createGeoPackageWorkspace(exportFile);
          break;
        case SHAPEFILE:
          targetWorkspace = ogrWorkspaceFactory.createShpfileWorkspace(exportFile);
          break;
        default:
          break;
      }
      return targetWorkspace;
    }
  }

  /**
   * 获取空间拓扑过滤器
   */
  protected IQueryFilter getFilter(IFeatureClass srcFc, ExportTaskVectorParams params) {
    // 空间拓扑过滤；
    String queryGeoWkt = params.getGeometry();
    // The geometry parameter, when present, must parse; otherwise a RuntimeException ends the
    // task.
    IGeometry queryGeo = null;
    if (StringUtil.isNotEmpty(queryGeoWkt)) {
      queryGeo = GeometryFunc.createGeometry(params.getGeometry());
      if (queryGeo == null) {
        logger.error(params.getGeometry());
        throw new RuntimeException("几何图形错误");
      }

      // The query geometry is projected from the given SRID into the source layer's reference
      // system. If no reference system is built from the SRID, the geometry is used unprojected.
      if (params.getSrid() != null) {
        ISpatialReferenceSystem srcSpf = SpatialReferenceSystemFunc.createSpatialReference(params.getSrid());
        if (srcSpf != null) {
          queryGeo = queryGeo.projectToCopy(srcSpf, srcFc.getSpatialReferenceSystem());
          if (queryGeo == null) {
            throw new RuntimeException("几何图形投影失败");
          }
        }
      }

      // 拓扑关系
      SpatialRelationType spatialRelationType = SpatialRelationType.valueOf(params.getRelation());

      SpatialQueryFilter filter = new SpatialQueryFilter();
      // A null condition becomes an empty where clause, so only the spatial test applies.
      filter.setWhereClause(params.getCondition() == null ? "" : params.getCondition());
      filter.setGeometry(queryGeo);
      filter.setSpatialRel(spatialRelationType);
      filter.setGeometryField(srcFc.getShapeFieldName());
      // With clipping on an Intersects query, the filter also gets the relationship set that
      // `SpatailQueryUtil` derives for Overlaps with this geometry and the layer's feature type.
      if (spatialRelationType == SpatialRelationType.Intersects && Boolean.TRUE.equals(params.getClip())) {
        filter.setSpatialRels(SpatailQueryUtil.getSpatialRelationships(SpatialRelationType.Overlaps, queryGeo,
            srcFc.getFeatureType()));
      }

      return filter;
    } else {
      // Without a geometry, a condition gives an attribute-only filter; a null return means no
      // filtering.
      if (StringUtil.isNotEmpty(params.getCondition())) {
        IQueryFilter filter = new QueryFilter();
        filter.setWhereClause(params.getCondition());
        return filter;
      } else {
        return null;
      }
    }
  }

  /**
   * 创建图层
   *
   * @param srcFeatClass 原始图层
   * @param tarWorkspace 数据集
   * @param tarFCName 图层名称
   * @param oidFieldName 新id字段
   * @param shapeFieldName 新shape字段
   */
  protected IFeatureClass createFeatureClass(IFeatureClass srcFeatClass, IFeatureWorkspace tarWorkspace,
      String tarFCName, IFields pExFields, String oidFieldName, String shapeFieldName, ISpatialReferenceSystem tarSR,
      String parentDatasetName, Map<String, String> fieldMap) {
    // A blank layer name yields null, which `export` reports as a creation failure.
    if (tarFCName.trim().length() == 0) {
      return null;
    }

    IFields fields = new Fields();
    for (int i = 0; i < srcFeatClass.getFields().getFieldCount(); i++) {
      // Each source field is cloned before it is renamed or retyped.
      IField tempField = srcFeatClass.getFields().getField(i).clone();
      // The shape and OID fields are always kept, even when the map omits them. They take the
      // mapped name when present and otherwise the supplied default name.
      if (tempField.getFieldType() == FieldType.Shape) {
        if (fieldMap != null && fieldMap.containsKey(tempField.getName())) {
          tempField.setName(fieldMap.get(tempField.getName()));
        } else {
          tempField.setName(shapeFieldName);
        }

        ((GeometryField)tempField).setSpatialReferenceSystem(tarSR);
        ((GeometryField)tempField).setCoordinateType(CoordinateType.XY);
        fields.addField(tempField);
      } else if (tempField.getFieldType() == FieldType.OID) {
        if (fieldMap != null && fieldMap.containsKey(tempField.getName())) {
          tempField.setName(fieldMap.get(tempField.getName()));
        } else {
          tempField.setName(oidFieldName);
        }

        fields.addField(tempField);
      } else {
        // With a map, unmapped ordinary fields are dropped. Duplicate names are skipped, so if two
        // source fields both map to `NAME`, only the first is added.
        if (fieldMap != null) {
          if (!fieldMap.containsKey(tempField.getName())) {
            continue;
          }

          tempField.setName(fieldMap.get(tempField.getName()));
        }

        if (fields.findFieldIndex(tempField.getName()) < 0) {
          fields.addField(tempField);
        }
      }
    }

    if (pExFields != null) {
      for (int i = 0; i < pExFields.getFieldCount(); i++) {
        // Extra fields are appended unless they are OID fields or their names already exist.
        if (pExFields.getField(i).getFieldType() != FieldType.OID &&
            fields.findFieldIndex(pExFields.getField(i).getName()) < 0) {
          fields.addField(pExFields.getField(i));
        }
      }
    }

    IFeatureClass iFeatClass = null;
    // When a parent dataset is named but cannot be opened, no layer is created and null is
    // returned.
    if (parentDatasetName != null && parentDatasetName.length() > 0) {
      IFeatureDataset parentDataset =
          tarWorkspace.openFeatureDataset(parentDatasetName);
      if (parentDataset != null) {
        iFeatClass = parentDataset.createFeatureClass(tarFCName, fields, srcFeatClass.getFeatureType(), shapeFieldName,
            srcFeatClass.getSubTypeFieldName());
      }
    } else {
      iFeatClass = tarWorkspace.createFeatureClass(tarFCName, fields, srcFeatClass.getFeatureType(), shapeFieldName,
          srcFeatClass.getSubTypeFieldName());
    }

    // A spatial index is built on every layer this method creates.
    if (iFeatClass != null) {
      iFeatClass.createSpatialIndex();
    }
    return iFeatClass;
  }

  /**
   * 获取字段编码映射规则
   */
  protected Map<String, DmDictValueDTO> getFieldCodeMap(List<ExportVectorFieldsMath> fieldsMath) {
    // Keys are source field names as written in the parameters. Dictionaries without children are
    // skipped, and a lookup failure throws with the dictionary code, failing the whole task.
    Map<String, DmDictValueDTO> fieldCodeMap = new HashMap<>(0);
    for (ExportVectorFieldsMath item : fieldsMath) {
      if (StringUtil.isNotEmpty(item.getCodeMapDic())) {
        DmDictValueDTO dmDictionary = null;
        try {
          dmDictionary = dictionaryService.getDictionaryTree(item.getCodeMapDic());
        } catch (Exception e) {
          logger.error(item.getCodeMapDic(), e);
          throw new RuntimeException(item.getCodeMapDic() + "字典获取失败：" + e.getMessage(), e);
        }

        if (dmDictionary != null && dmDictionary.getChildren() != null && dmDictionary.getChildren().size() > 0) {
          fieldCodeMap.put(item.getSourceField(), dmDictionary);
        }
      }
    }

    return fieldCodeMap;
  }

  /**
   * 字段编码映射
   */
  protected void setValueByFieldCodeMap(Map<String, DmDictValueDTO> fieldCodeMap, Map<String, String> fieldMap,
      IRow srcRow, IRow tarRow) {
    for (String codeFieldName : fieldCodeMap.keySet()) {
      // 源字段名不区分大小写，与字段映射表一致
      String srcFieldName = fieldMap.keySet().stream().filter(codeFieldName::equalsIgnoreCase).findFirst().orElse(null);
      if (srcFieldName == null) {
        continue;
      }

      String targetFieldName = fieldMap.get(srcFieldName);
      int srcIndex = srcRow.getFields().findFieldIndex(srcFieldName);
      int tarIndex = tarRow.getFields().findFieldIndex(targetFieldName);
      // Both fields must exist in their rows. The value is compared by its string form, so Integer
      // 3 matches code `3`. Null or unmatched values keep what the copy already wrote.
      if (srcIndex > -1 && tarIndex > -1) {
        Object srcValue = srcRow.getValue(srcIndex);
        if (srcValue == null) {
          continue;
        }

        DmDictValueDTO mapping = ListUtil.find(fieldCodeMap.get(codeFieldName).getChildren(),
            (f) -> f.getCode().equals(srcValue.toString()));
        if (mapping == null) {
          continue;
        }

        tarRow.setValue(tarIndex, mapping.getName());
      }
    }
  }
}
