/*
 * Extends the task entity with display fields for a task view: a formatted duration, unit and data
 * import result texts, and a page of the task's units. Lombok's @Data generates accessors for the
 * added fields, but the hand-written getTimeCost is used in place of a generated getter.
 */
package com.garralin.webstore.export.dto;

import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskUnit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class ExportTaskDTO extends ExportTask{

    //耗时
    @ApiModelProperty(value = "耗时")
    private String timeCost;

    private String unitImportResult;
    private String dataImportResult;
    private PageList<ExportTaskUnit> units;

    /**
     * With a start time, formats the interval up to the end time, or up to now while no end time
     * is set, so a running task's cost grows on each call. Without a start time it returns
     * whatever value was set.
     */
    public String getTimeCost() {
        if(this.getStartTime() != null){
            Date endTime = this.getEndTime() == null ? new Date() : this.getEndTime();
            return DateTimeUtil.getTimeIntervalStr(this.getStartTime(), endTime);
        }else{
            return timeCost;
        }
    }

}
