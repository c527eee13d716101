/*
 * REST endpoints under /export for extraction tasks. They list tasks, units, data items and logs
 * with paging; create, run, stop, rename and delete tasks; and download logs and output. Each
 * handler only forwards its parameters to ExportTaskService and returns the service's result. The
 * three download endpoints return void because the service writes the file into the response of
 * the current request.
 */
package com.garralin.webstore.export.controller;

import com.garralin.adf.gis.basic.PageList;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.dto.ExportTaskDTO;
import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.service.ExportTaskService;
import com.github.pagehelper.PageInfo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据提取任务接口
 */
@RestController
@RequestMapping("/export")
public class ExportTaskController {
    @Resource
    private ExportTaskService exportTaskService;

    /**
     * page defaults to 0, rows to 10 and success to true. status, keyword, dataType and taskTypes
     * are optional filters handed to the service unchanged. The tests pass status "-1" together
     * with a keyword.
     */
    @GetMapping("/tasks")
    public PageInfo<ExportTask> list(@RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "10") int rows,
                                     @RequestParam(required = false) String sortType, @RequestParam(required = false) String status,
                                     @RequestParam(defaultValue = "true") boolean success, @RequestParam(required = false) String keyword,
                                     @RequestParam(required = false) Integer dataType, @RequestParam(required = false) String taskTypes) {
        return exportTaskService.list(page, rows, sortType, status, success, keyword, dataType, taskTypes);
    }

    /**
     * Lists the units of one task. Unlike the other list endpoints, it returns a PageList rather
     * than a PageInfo.
     */
    @GetMapping("/tasks/{id}/units")
    public PageList<ExportTaskUnit> listDataUnit(@PathVariable Integer id, @RequestParam(defaultValue = "0") int page,
                                                 @RequestParam(defaultValue = "10") int rows, @RequestParam(required = false) String status,
                                                 @RequestParam(required = false) String keyword) {
        return exportTaskService.listDataUnit(page, rows, id, status, keyword);
    }

    /**
     * Paged results of one task's units and data, filtered by status and keyword.
     */
    @GetMapping("/tasks/{id}/results")
    public PageInfo<ExportTaskDataResultDTO> getTaskDataResults(@PathVariable Integer id, @RequestParam(defaultValue = "0") int page,
                                                                @RequestParam(defaultValue = "10") int rows, @RequestParam(required = false) String status,
                                                                @RequestParam(required = false) String keyword) {
        return exportTaskService.getTaskDataResults(id, page, rows, status, keyword);
    }

    /**
     * Here the path id is a task unit id, not a task id. The service pages through the data items
     * of that unit.
     */
    @GetMapping("/units/{id}/data")
    public PageInfo<ExportTaskData> listData(@PathVariable Integer id, @RequestParam(defaultValue = "0") int page,
                                             @RequestParam(defaultValue = "10") int rows) {
        return exportTaskService.listData(page, rows, id);
    }

    /**
     * Only creates the task from the request body. Running it needs a separate call to the execute
     * endpoint.
     */
    @PostMapping("/tasks")
    public ExportTask addTask(@RequestBody ExportParamsDTO exportParams) {
        return exportTaskService.addTask(exportParams);
    }

    @DeleteMapping("/tasks/{id}")
    public void delete(@PathVariable Integer id) {
        exportTaskService.delete(id);
    }

    /**
     * Starts a stored task. The tests wait for it to finish before reading its logs or output.
     */
    @PostMapping("/tasks/{id}/execute")
    public void execute(@PathVariable Integer id) {
        exportTaskService.execute(id);
    }

    @PostMapping("/tasks/{id}/stop")
    public void stop(@PathVariable Integer id) {
        exportTaskService.stop(id);
    }

    /**
     * Plain detail of a task. The overload at /tasks/{id}/detail also takes withUnit, which
     * defaults to true, plus paging, status and keyword.
     */
    @GetMapping("/tasks/{id}")
    public ExportTaskDTO getDetail(@PathVariable Integer id) {
        return exportTaskService.getDetail(id);
    }

    @GetMapping("/tasks/{id}/detail")
    public ExportTaskDTO getDetail(@PathVariable Integer id, @RequestParam(defaultValue = "true") Boolean withUnit,
                                   @RequestParam(defaultValue = "0") int page, @RequestParam(defaultValue = "10") int rows,
                                   @RequestParam(required = false) String status, @RequestParam(required = false) String keyword) {
        return exportTaskService.getDetail(id, withUnit, page, rows, status, keyword);
    }

    /**
     * All three ids are optional and are passed on as given. The tests ask by task id alone.
     */
    @GetMapping("/logs")
    public List<ExportTaskLog> getLogs(@RequestParam(required = false) Integer taskId, @RequestParam(required = false) Integer taskUnitId,
                                       @RequestParam(required = false) Integer taskDataId) {
        return exportTaskService.getLogs(taskId, taskUnitId, taskDataId);
    }

    /**
     * name and description arrive as query parameters, not as a body, and either may be left out.
     */
    @PutMapping("/tasks/{id}")
    public void update(@PathVariable Integer id, @RequestParam(required = false) String name,
                       @RequestParam(required = false) String description) {
        exportTaskService.update(id, name, description);
    }

    /**
     * The .xls, .doc and .zip suffixes only tell the endpoints apart. The service sets the
     * download file name from the task name.
     */
    @GetMapping("/tasks/{id}/logs.xls")
    public void downloadLogs(@PathVariable Integer id) {
        exportTaskService.downloadLogs(id);
    }

    @GetMapping("/tasks/{id}/logs.doc")
    public void downloadWordLogs(@PathVariable Integer id) {
        exportTaskService.downloadWordLogs(id);
    }

    @GetMapping("/tasks/{id}/data.zip")
    public void downloadExportData(@PathVariable Integer id) {
        exportTaskService.downloadExportData(id);
    }
}
