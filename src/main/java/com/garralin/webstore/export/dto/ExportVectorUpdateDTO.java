/*
 * Incremental extraction settings: an update time window and flags choosing added, modified and
 * deleted records.
 */
package com.garralin.webstore.export.dto;

import lombok.Data;

import java.util.Date;

/**
 * 增量提取参数：更新时间范围和变化类型
 */
@Data
public class ExportVectorUpdateDTO {
    private Date dateStart;
    private Date dateEnd;
    // 未给出的变化类型视为不提取
    private Boolean add = false;
    private Boolean modify = false;
    private Boolean delete = false;
}
