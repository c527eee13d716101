package com.garralin.webstore.export.dto;

import lombok.Data;

import java.util.List;

/**
 * ClassName: ExportTaskParamDTO<br>
 *
 * @description: 数据量集下载任务参数<br>
 */

@Data
public class ExportTaskParamDTO{
    /**
     * 数据包类型
     */
    private String datumType;
    /**
     * 数据类型
     */
    private String dataType;
    /**
     * 范围类型
     */
    private String extentType;
    /**
     * 图幅号列表
     */
    private List<String> mapNumbers;
    /**
     * 相交方式
     */
    private String relation;
    /**
     * 裁切方式
     */
    private Boolean clip;
    /**
     * 图层标识
     */
    private List<String> layers;
    /**
     * 输出路径
     */
    private String outPutPath;
}
