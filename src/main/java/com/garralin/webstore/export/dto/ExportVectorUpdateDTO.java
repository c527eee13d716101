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
    private Boolean add;
    private Boolean modify;
    private Boolean delete;
}
