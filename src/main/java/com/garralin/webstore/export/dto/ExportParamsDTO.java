/*
 * Carries the request body for creating an export task, with Swagger annotations describing each
 * field for the API docs. Per those descriptions, geometry, geometryList, relation and srid scope
 * a range extraction. frames and frameAndGeometrys serve a frame extraction, and the template,
 * phase and format fields a data extraction. Accessors are plain get and set pairs with no
 * validation, so the required flags only document intent.
 */
package com.garralin.webstore.export.dto;

import com.garralin.webstore.datamodel.dto.indexLayer.SysIndexLayerQueryResultDTO;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportTypeEnum;
import com.garralin.webstore.export.constant.ExportVectorFormatEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("提取任务创建参数")
public class ExportParamsDTO {

    /**
     * Marked required in the API docs, but nothing here checks it, so a null name passes through
     * the setter unchanged.
     */
    @ApiModelProperty(value = "任务名称", required = true)
    private String taskName;

    // 提取方式
    @ApiModelProperty(value = "提取方式", required = true)
    private ExportTypeEnum exportType;

    // 提取类型
    @ApiModelProperty(value = "提取类型", required = true)
    private ExportDataTypeEnum dataType;

    @ApiModelProperty(value = "描述")
    private String taskDesc;

    @ApiModelProperty(value = "提取空间过滤几何wkt")
    private String geometry;

    /**
     * The description says an empty list means geometry is used instead; this class does not apply
     * that fallback, so a reader must check both getters.
     */
    @ApiModelProperty(value = "提取空间过滤几何wkt列表（如果为空则使用geometry）")
    private List<String> geometryList;

    /**
     * Held as free text; no spatial relation value is checked here.
     */
    @ApiModelProperty(value = "过滤空间关系")
    private String relation;

    @ApiModelProperty(value = "输出路径",required = true)
    private String targetPath;

    /**
     * SRID of the filter geometry, with 4490 as the documented example. Being a boxed Integer, it
     * stays null when omitted rather than defaulting to 0.
     */
    @ApiModelProperty(value = "过滤几何srid", example = "4490")
    private Integer srid;

    /**
     * A boxed Boolean, so callers must handle null as a third state besides true and false.
     */
    @ApiModelProperty(value = "是否裁切")
    private Boolean clip;

    /**
     * Described as defaulting to 0, yet the field itself starts null, so the default has to be
     * applied by whoever reads it.
     */
    @ApiModelProperty(value = "任务类型，默认为0，可扩展")
    private String taskType;

    @ApiModelProperty(value = "输出文件名称")
    private String targetFileName;

    @ApiModelProperty(value = "分幅提取方式时的提取图幅号列表")
    private List<String> frames;

    /**
     * Each element pairs a frame number with its geometry WKT, used when frames are extracted by
     * range.
     */
    @ApiModelProperty(value = "分幅按范围提取时的图幅号和几何wkt列表")
    private List<SysIndexLayerQueryResultDTO> frameAndGeometrys;

    @ApiModelProperty(value = "分幅提取时导出元数据")
    private Boolean withMetaData;

    /**
     * Distinct from srid: this is the SRID of the target imagery in frame-by-range extraction,
     * while srid describes the filter geometry.
     */
    @ApiModelProperty(value = "分幅按范围提取时目标影像数据的srid")
    private Integer targetSrid;

    /**
     * A boxed Double, so null means no sampling interval was given.
     */
    @ApiModelProperty(value = "采样间隔")
    private Double sampleInterval;

    /**
     * The layer list travels as one string rather than a typed list, so no structure or emptiness
     * is checked here.
     */
    @ApiModelProperty(value = "带提取图层列表", required = true)
    private String layerListStr;

    @ApiModelProperty(value = "增量提取参数")
    private String updateParam;

    @ApiModelProperty(value = "数据抽取模板标识")
    private String extractTemplateId;

    /**
     * The getter and setter hand out the same array reference, so a caller changing an element
     * changes this DTO.
     */
    @ApiModelProperty(value = "数据抽取时相")
    private String[] dataPhaseArray;

    /**
     * Reuses the vector format enum, so the spreadsheet and CSV codes 42 to 44 are also accepted
     * as extraction formats.
     */
    @ApiModelProperty(value = "数据抽取格式")
    private ExportVectorFormatEnum extractFormat;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public ExportTypeEnum getExportType() {
        return exportType;
    }

    public void setExportType(ExportTypeEnum exportType) {
        this.exportType = exportType;
    }

    public ExportDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(ExportDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    /**
     * Returns the stored list itself, not a copy, so edits by the caller change this DTO; frames
     * and frameAndGeometrys behave the same way.
     */
    public List<String> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<String> geometryList) {
        this.geometryList = geometryList;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    public Boolean getClip() {
        return clip;
    }

    public void setClip(Boolean clip) {
        this.clip = clip;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public List<String> getFrames() {
        return frames;
    }

    public void setFrames(List<String> frames) {
        this.frames = frames;
    }

    public List<SysIndexLayerQueryResultDTO> getFrameAndGeometrys() {
        return frameAndGeometrys;
    }

    public void setFrameAndGeometrys(List<SysIndexLayerQueryResultDTO> frameAndGeometrys) {
        this.frameAndGeometrys = frameAndGeometrys;
    }

    public Boolean getWithMetaData() {
        return withMetaData;
    }

    public void setWithMetaData(Boolean withMetaData) {
        this.withMetaData = withMetaData;
    }

    public Integer getTargetSrid() {
        return targetSrid;
    }

    public void setTargetSrid(Integer targetSrid) {
        this.targetSrid = targetSrid;
    }

    public Double getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(Double sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public String getLayerListStr() {
        return layerListStr;
    }

    public void setLayerListStr(String layerListStr) {
        this.layerListStr = layerListStr;
    }

    public String getUpdateParam() {
        return updateParam;
    }

    public void setUpdateParam(String updateParam) {
        this.updateParam = updateParam;
    }

    public String getExtractTemplateId() {
        return extractTemplateId;
    }

    public void setExtractTemplateId(String extractTemplateId) {
        this.extractTemplateId = extractTemplateId;
    }

    public String[] getDataPhaseArray() {
        return dataPhaseArray;
    }

    public void setDataPhaseArray(String[] dataPhaseArray) {
        this.dataPhaseArray = dataPhaseArray;
    }

    public ExportVectorFormatEnum getExtractFormat() {
        return extractFormat;
    }

    public void setExtractFormat(ExportVectorFormatEnum extractFormat) {
        this.extractFormat = extractFormat;
    }
}
