/*
 * Manages data export tasks. addTask and addTaskCustom turn a request into one task row, a set of
 * units, and data rows that each carry their own JSON parameters for a handler to run; there is
 * one data row per layer, or for tiles one per level region. The read methods page tasks, units
 * and per-layer results, filtering units in memory, and cache results in exportTaskCache under
 * conditions on their status fields. execute marks a task as processing and hands it to a thread
 * pool, where doExecuteTask picks a handler by data type. The static runningTasks map is the
 * shared state that blocks a second start and carries the stop signal. The other methods report
 * statistics and logs, and stream logs or exported files back as downloads.
 */
package com.garralin.webstore.export.service.impl;

import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.dict.DmDictValueDTO;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.license.LicenseCheckAnnotation;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.service.DictionaryService;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.webstore.datamodel.constant.STDataChangeTypeEnum;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateFieldDTO;
import com.garralin.webstore.datamodel.dto.extractTemplate.ExtractTemplateLayerDTO;
import com.garralin.webstore.datamodel.service.ExtractTemplateService;
import com.garralin.webstore.datamodel.util.TileUtil;
import com.garralin.webstore.export.constant.ExportDataTypeEnum;
import com.garralin.webstore.export.constant.ExportRasterFormatEnum;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.constant.ExportTileFormatEnum;
import com.garralin.webstore.export.constant.ExportTypeEnum;
import com.garralin.webstore.export.constant.ExportVectorFormatEnum;
import com.garralin.webstore.export.dao.ExportTaskDao;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskLogDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;
import com.garralin.webstore.export.dto.ExportCustomTaskUnitDTO;
import com.garralin.webstore.export.dto.ExportDatumLayerDTO;
import com.garralin.webstore.export.dto.ExportModelLayerDTO;
import com.garralin.webstore.export.dto.ExportParamsDTO;
import com.garralin.webstore.export.dto.ExportRasterLayerDTO;
import com.garralin.webstore.export.dto.ExportTaskDTO;
import com.garralin.webstore.export.dto.ExportTaskDataResultDTO;
import com.garralin.webstore.export.dto.ExportTaskSataResultDTO;
import com.garralin.webstore.export.dto.ExportTerrainLayerDTO;
import com.garralin.webstore.export.dto.ExportTileLayerDTO;
import com.garralin.webstore.export.dto.ExportVectorLayerDTO;
import com.garralin.webstore.export.dto.ExportVectorUpdateDTO;
import com.garralin.webstore.export.entity.ExportTask;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.entity.ExportTaskLog;
import com.garralin.webstore.export.entity.ExportTaskUnit;
import com.garralin.webstore.export.manager.BaseExportDataHandler;
import com.garralin.webstore.export.manager.ExportCustomDataHandler;
import com.garralin.webstore.export.manager.ExportDatumDataHandler;
import com.garralin.webstore.export.manager.ExportModelDataHandler;
import com.garralin.webstore.export.manager.ExportRasterDataHandler;
import com.garralin.webstore.export.manager.ExportTableDataHandler;
import com.garralin.webstore.export.manager.ExportTerrainDataHandler;
import com.garralin.webstore.export.manager.ExportTileDataHandler;
import com.garralin.webstore.export.manager.ExportVectorDataHandler;
import com.garralin.webstore.export.manager.ExtractVectorDataHandler;
import com.garralin.webstore.export.params.ExportTaskDatumParams;
import com.garralin.webstore.export.params.ExportTaskLayerParams;
import com.garralin.webstore.export.params.ExportTaskModelParams;
import com.garralin.webstore.export.params.ExportTaskRasterParams;
import com.garralin.webstore.export.params.ExportTaskTerrainParams;
import com.garralin.webstore.export.params.ExportTaskTileParams;
import com.garralin.webstore.export.params.ExportTaskVectorParams;
import com.garralin.webstore.export.params.ExportVectorFieldsMath;
import com.garralin.webstore.export.service.ExportTaskService;
import com.garralin.webstore.export.util.WordUtil;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * All cached reads share the exportTaskCache region. addTask, addTaskCustom, delete, execute, stop
 * and update each evict every entry in it, so a cached page never outlives a change made through
 * those methods. Each read method's unless condition keeps results holding unfinished entries out
 * of the cache.
 */
@Service
@LicenseCheckAnnotation(moduleIds = 65044)
public class ExportTaskServiceImpl implements ExportTaskService {
    /**
     * Column names used only inside generated filter strings. The update time and change type
     * columns build the incremental clause in getUpdateWhereClause, and the sheet column limits
     * rows to one map sheet, as in F_FRAME='AB12'.
     */
    private final String F_MODIFYTIME = "F_UPDATETIME";
    private final String F_CHANGETYPE = "F_UPDATETYPE";
    private final String FRAME_FIELD = "F_FRAME";

    /**
     * Static, so every instance shares one map. A key is present only while doExecuteTask is
     * working on that task id. Its value is TRUE while running and becomes FALSE when stop asks
     * the handler to quit. The finally block in doExecuteTask removes the key.
     */
    private static Map<Integer, Integer> runningTasks = new ConcurrentHashMap<>();

    @Resource
    private ExportTaskDao taskDao;
    @Resource
    private ExportTaskUnitDao taskUnitDao;
    @Resource
    private ExportTaskDataDao taskDataDao;
    @Resource
    private ExportTaskLogDao taskLogDao;
    /**
     * Runs doExecuteTask off the request thread, so execute returns as soon as the task is queued.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;
    @Resource
    private DictionaryService dictionaryService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private ExtractTemplateService extractTemplateService;
    @Resource
    private LoginUserService loginUserService;
    /**
     * Supplies the comma-separated admin role ids that isAdmin matches against.
     */
    @Resource
    private UserRightProperties userRightProperties;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 获取数据提取任务列表
     *
     * @param page
     * @param rows
     * @param keyword
     * @param dataType
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @Cacheable(value = "exportTaskCache", unless = "#result.list.^[status == 2] != null",
            keyGenerator = "customUserKeyGenerator")
    public PageInfo<ExportTask> list(int page, int rows, String sortType, String status, boolean success, String keyword, Integer dataType, String taskTypes) {
        // The caller's page is zero-based and PageHelper's is one-based, hence page + 1.
        // PageHelper applies the limit to the next query this thread runs, which is one of the
        // taskDao selects below.
        PageHelper.startPage(page + 1, rows);
        List<ExportTask> outTasks;
        List<String> taskTypeList = new ArrayList<>();
        if (!StringUtil.isEmptyOrWhiteSpace(taskTypes)) {
            // A comma list such as "1,3" becomes ["1","3"]. An empty or blank value leaves an
            // empty list, which the DAO receives as it is.
            taskTypeList = Arrays.asList(taskTypes.split(","));
        }
        String allStatus = "-1";
        LoginUserInfo userInfo = getUserInfo();
        String userName = null;
        //当前用户不是admin，只能查询自己创建的任务
        if (!"admin".equals(userInfo.getUserId()) && !isAdmin(userInfo)) {
            userName = userInfo.getUserName();
        }
        // Three status modes. Empty or "-1" returns every status. The FINISHED value as a string
        // uses selectFinish, with success choosing successful or failed tasks. Anything else is
        // parsed as a comma list of integers, so a non-numeric part throws NumberFormatException.
        if (StringUtil.isEmpty(status) || allStatus.equals(status)) {
            outTasks = taskDao.selectAll(sortType, keyword, dataType, taskTypeList, userName);
        } else if (String.valueOf(ExportTaskStatusEnum.FINISHED.value).equals(status)) {
            outTasks = taskDao.selectFinish(sortType, success, keyword, dataType, taskTypeList, userName);
        } else {
            List<Integer> list = Arrays.stream(status.split(",")).map(Integer::valueOf).collect(Collectors.toList());
            outTasks = taskDao.selectByStatus(sortType, list, keyword, dataType, taskTypeList, userName);
        }
        // Progress is computed only for the rows on the current page, after the paged query has
        // run.
        outTasks.forEach(task -> {
            int dataProgress = getDataProgress(task.getProgSuccess(), task.getProgFail(), task.getProgTotal());
            task.setProgress(dataProgress);
        });
        // PageInfo reads the total from the Page list PageHelper returned, so the count covers all
        // matching tasks, not just this page.
        return new PageInfo(outTasks);
    }

    /**
     * 获取任务单位列表
     *
     * @param page
     * @param rows
     * @param taskId
     * @param status
     * @param keyword
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @Cacheable(value = "exportTaskCache", unless = "#result.list.^[status == 2 || status == 4] != null",
            keyGenerator = "customKeyGenerator")
    public PageList<ExportTaskUnit> listDataUnit(int page, int rows, Integer taskId, String status, String keyword) {
        // The units are filtered by keyword and status in memory, so the total below is the size
        // after filtering. page is zero-based: page 1 with rows 10 skips the first 10 units.
        List<ExportTaskUnit> outTaskDataUnits = queryExportTaskUnit(taskId, status, keyword);
        long total = outTaskDataUnits.size();
        //单元在内存中筛选，分页也在内存中截取
        outTaskDataUnits = outTaskDataUnits.stream().skip((long) page * rows).limit(rows).collect(Collectors.toList());
        List<Integer> ids = ListUtil.convertAll(outTaskDataUnits, ExportTaskUnit::getId);
        // An empty page returns at once with the full total and skips the data query, which would
        // otherwise run with an empty id list.
        if (ids == null || ids.size() == 0) {
            return new PageList<>(outTaskDataUnits, total);
        }
        // One query fetches the data rows of every unit on the page. They are then grouped in
        // memory by task unit id, instead of one query per unit.
        List<ExportTaskData> allOutTaskData = taskDataDao.queryByUnitIdList(ids);

        //填充数据
        outTaskDataUnits.forEach(taskUnit -> {
            int progress = getDataProgress(taskUnit.getProgSuccess(), taskUnit.getProgFail(), taskUnit.getProgTotal());
            taskUnit.setProgress(progress);
            // The "unit-" and "data-" prefixes keep unit and data ids distinct when both appear as
            // nodes in one tree.
            taskUnit.setUuid("unit-" + taskUnit.getId());
            List<ExportTaskData> outTaskData = ListUtil.findAll(allOutTaskData, f -> taskUnit.getId().equals(f.getTaskUnitId()));
            outTaskData.forEach(taskData -> {
                int dataProgress = getDataProgress(taskData.getProgSuccess(), taskData.getProgFail(), taskData.getProgTotal());
                taskData.setProgress(dataProgress);
                taskData.setUuid("data-" + taskData.getId());
            });
            taskUnit.setChildren(outTaskData);
        });
        return new PageList<>(outTaskDataUnits, total);
    }

    /**
     * 获取任务单位和图层结果
     *
     * @param taskId
     * @param pageIndex
     * @param rows
     * @param status
     * @param keyword
     * @return
     */
    @Override
    @Cacheable(value = "exportTaskCache", unless = "#result.list.^[result == '执行中' || result == '待执行'] != null",
            keyGenerator = "customKeyGenerator")
    public PageInfo<ExportTaskDataResultDTO> getTaskDataResults(Integer taskId, int pageIndex, int rows, String status, String keyword) {
        // pageIndex is zero-based. Page(pageIndex + 1, rows) gives startRow = pageIndex * rows, so
        // pageIndex 2 with rows 10 starts at row 20 of the filtered units.
        Page<ExportTaskDataResultDTO> results = new Page<>(pageIndex + 1, rows);
        List<ExportTaskUnit> outTaskDataUnits = queryExportTaskUnit(taskId, status, keyword);
        //单元在内存中筛选，分页也在内存中截取
        results.setTotal(outTaskDataUnits.size());
        outTaskDataUnits = outTaskDataUnits.stream().skip(results.getStartRow()).limit(rows).collect(Collectors.toList());
        List<Integer> ids = ListUtil.convertAll(outTaskDataUnits, ExportTaskUnit::getId);
        if (ids == null || ids.size() == 0) {
            return new PageInfo<>(results);
        }
        // As in listDataUnit, all data rows for the page come back in one query and are matched to
        // units by task unit id.
        List<ExportTaskData> allData = taskDataDao.queryByUnitIdList(ids);
        outTaskDataUnits.forEach(unit -> {
            ExportTaskDataResultDTO groupDTO = new ExportTaskDataResultDTO();
            groupDTO.setUuid("unit-" + unit.getId());
            groupDTO.setName(unit.getUnitName());

            List<ExportTaskData> dataList = ListUtil.findAll(allData, f -> unit.getId().equals(f.getTaskUnitId()));
            groupDTO.setDatas(ListUtil.convertAll(dataList, f -> convertDataResultDTO(unit.getUnitName(), f)));
            List<String> errorData = new ArrayList<>();
            int successCount = 0;
            // Only finished rows are counted. Result 0 adds the data name to the failure list and
            // result 1 counts a success. Pending or running rows count toward the total only.
            for (ExportTaskData data : dataList) {
                if (data.getStatus() == ExportTaskStatusEnum.FINISHED.value && 0 == data.getResult()) {
                    errorData.add(data.getDataName());
                } else if (data.getStatus() == ExportTaskStatusEnum.FINISHED.value && 1 == data.getResult()) {
                    successCount++;
                }
            }
            // The message lists the names of failed layers, for example "roads,rivers". It is
            // empty when nothing has failed.
            groupDTO.setMessage(String.join(",", errorData));
            groupDTO.setTotalCount(dataList.size());
            groupDTO.setSuccessCount(successCount);
            // This string is one of the four labels from getResultStatus. The cache condition on
            // this method compares the running and pending labels, so a page with any such unit is
            // not cached.
            groupDTO.setResult(getResultStatus(unit.getStatus(), unit.getResult()));
            results.add(groupDTO);
        });
        return new PageInfo<>(results);
    }

    /**
     * Pages the data rows of one unit straight from the database. page is zero-based like the
     * other list methods.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @Cacheable(value = "exportTaskCache", unless = "#result.list.^[status == 2] != null",
            keyGenerator = "customKeyGenerator")
    public PageInfo<ExportTaskData> listData(int page, int rows, Integer taskUnitId) {
        PageHelper.startPage(page + 1, rows);
        return new PageInfo<>(taskDataDao.queryByTaskUnitId(taskUnitId));
    }

    /**
     * The task row is inserted first so that every unit created after it can record task.getId().
     * The rollback rule then undoes the task, units and data together if any creation step throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "exportTaskCache", allEntries = true)
    public ExportTask addTask(ExportParamsDTO exportParamsDTO) {
        // A name already used by any task stops creation with an exception.
        List<ExportTask> taskList = taskDao.selectByName(exportParamsDTO.getTaskName());
        if (null != taskList && taskList.size() >= 1) {
            throw new RuntimeException("任务名称已存在");
        }
        LoginUserInfo userInfo = getUserInfo();
        String userName = userInfo.getUserName();

        //处理geometryList多个范围合并的情况
        setExportGeometry(exportParamsDTO);

        ExportTask task = new ExportTask();
        task.setName(exportParamsDTO.getTaskName());
        task.setDesc(exportParamsDTO.getTaskDesc());
        // The data type is stored as its numeric enum value. doExecuteTask maps it back with
        // getByValue to choose the handler.
        task.setDatatype((short) exportParamsDTO.getDataType().value);
        // A blank task type is stored as "0".
        if (StringUtil.isEmptyOrWhiteSpace(exportParamsDTO.getTaskType())) {
            task.setTaskType("0");
        } else {
            task.setTaskType(exportParamsDTO.getTaskType());
        }
        task.setCreateUser(userName);
        task.setCreateTime(new Date());
        task.setStatus(ExportTaskStatusEnum.INITIALIZED.value);
        task.setResult(0);
        task.setProgFail(0);
        task.setProgSuccess(0);
        // The task starts with a total of 1 and zero success and failure, so getDataProgress
        // reports 0 until a handler updates the counts.
        task.setProgTotal(1);
        //保存导出参数，去掉范围参数
        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(exportParamsDTO);
        jsonObject.put("geometry", null);
        jsonObject.put("geometryList", null);
        task.setParams(jsonObject);

        taskDao.insert(task);
        //创建任务单位和任务数据
        switch (exportParamsDTO.getDataType()) {
            // Vector and Work share one builder, which tells them apart by data type. Types not
            // listed here, such as Custom, create no units in this method; addTaskCustom builds
            // those.
            case Vector:
            case Work:
                createVectorTaskUnits(task, exportParamsDTO);
                break;
            case Extract:
                createExtractTaskUnits(task, exportParamsDTO);
                break;
            case Raster:
                createRasterTaskUnits(task, exportParamsDTO);
                break;
            case Tile:
                createTileTaskUnits(task, exportParamsDTO);
                break;
            case Datum:
                createDatumTaskUnits(task, exportParamsDTO);
                break;
            case Terrain:
                createTerrainTaskUnits(task, exportParamsDTO);
                break;
            case Model:
                createModelTaskUnits(task, exportParamsDTO);
                break;
            case Table:
                createTableTaskUnits(task, exportParamsDTO);
                break;
            default:
                break;
        }

        return task;
    }

    /**
     * Same task setup as addTask, but the units come from the caller. Each custom unit becomes one
     * unit whose total is its number of layer parameters, and each parameter becomes one data row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "exportTaskCache", allEntries = true)
    public ExportTask addTaskCustom(ExportParamsDTO exportParamsDTO, List<ExportCustomTaskUnitDTO> customTaskUnitDTOS) {
        List<ExportTask> taskList = taskDao.selectByName(exportParamsDTO.getTaskName());
        if (null != taskList && taskList.size() >= 1) {
            throw new RuntimeException("任务名称已存在");
        }
        LoginUserInfo userInfo = getUserInfo();
        String userName = userInfo.getUserName();

        //处理geometryList多个范围合并的情况
        setExportGeometry(exportParamsDTO);

        ExportTask task = new ExportTask();
        task.setName(exportParamsDTO.getTaskName());
        task.setDesc(exportParamsDTO.getTaskDesc());
        task.setDatatype((short) exportParamsDTO.getDataType().value);
        if (StringUtil.isEmptyOrWhiteSpace(exportParamsDTO.getTaskType())) {
            task.setTaskType("0");
        } else {
            task.setTaskType(exportParamsDTO.getTaskType());
        }
        task.setCreateUser(userName);
        task.setCreateTime(new Date());
        task.setStatus(ExportTaskStatusEnum.INITIALIZED.value);
        task.setResult(0);
        task.setProgFail(0);
        task.setProgSuccess(0);
        task.setProgTotal(1);
        //保存导出参数，去掉范围参数
        JSONObject jsonObject = (JSONObject) JSONObject.toJSON(exportParamsDTO);
        jsonObject.put("geometry", null);
        jsonObject.put("geometryList", null);
        task.setParams(jsonObject);

        taskDao.insert(task);

        for (ExportCustomTaskUnitDTO taskUnitDTO : customTaskUnitDTOS) {
            ExportTaskUnit taskUnit = createTaskUnit(task.getId(), taskUnitDTO.getName(), taskUnitDTO.getTaskLayerParamsList().size());
            taskUnitDTO.getTaskLayerParamsList().forEach(params -> {
                // A layer parameter without its own data type takes the task's type, so one custom
                // task can mix data types across rows.
                ExportDataTypeEnum dataType = params.getDataType() == null ? exportParamsDTO.getDataType() : params.getDataType();
                saveTaskData(taskUnit, dataType, params);
            });
        }

        return task;
    }

    /**
     * Inside a servlet request the user comes from loginUserService. The remote address and
     * User-Agent header are filled in only where the returned info lacks them. Outside any
     * request, for example on a pool thread, a local user with id and name "admin" is built from
     * the host's address and name.
     */
    private LoginUserInfo getUserInfo() {

        LoginUserInfo userInfo = null;
        Object requestAttributes = RequestContextHolder.getRequestAttributes();
        // When a request is present, a lookup that fails or returns null ends in an exception. The
        // admin fallback is used only when there is no servlet request at all.
        if (requestAttributes instanceof ServletRequestAttributes) {
            try {
                ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) requestAttributes;
                HttpServletRequest request = servletRequestAttributes.getRequest();
                userInfo = loginUserService.getUserInfo(request);
                if (userInfo.getRequestRemoteAddr() == null) {
                    userInfo.setRequestRemoteAddr(request.getRemoteAddr());
                }
                if (userInfo.getRequestUserAgent() == null) {
                    userInfo.setRequestUserAgent(request.getHeader("User-Agent"));
                }
            } catch (Exception e) {
                logger.error("获取用户信息失败:" + e.getMessage());
            }
            // A lookup that throws is logged in the catch and leaves userInfo null, which reaches
            // this exception.
            if (userInfo == null) {
                throw new RuntimeException("获取用户信息失败");
            }
        }

        if (userInfo == null) {
            userInfo = new LoginUserInfo();
            userInfo.setUserId("admin");
            userInfo.setUserName("admin");
            try {
                userInfo.setRequestRemoteAddr(InetAddress.getLocalHost().getHostAddress());
                userInfo.setRequestUserAgent(SystemUtil.getHostInfo().getName());
            } catch (Exception e) {
                logger.error("获取本机ip失败:" + e.getMessage());
            }
        }
        return userInfo;
    }

    /**
     * Merges every WKT in geometryList into one geometry and writes it back as the single
     * geometry. A null or empty list leaves the geometry already set untouched.
     */
    private void setExportGeometry(ExportParamsDTO exportParamsDTO) {
        if (exportParamsDTO.getGeometryList() == null || exportParamsDTO.getGeometryList().size() <= 0) {
            return;
        }
        IGeometry unionGeo = null;
        for (String geoWkt : exportParamsDTO.getGeometryList()) {
            // Strings that do not parse to a geometry are skipped. Three polygons of which one is
            // invalid give the union of the other two.
            IGeometry geo = GeometryFunc.createGeometry(geoWkt);
            if (geo != null) {
                if (unionGeo != null) {
                    unionGeo = unionGeo.union(geo);
                } else {
                    unionGeo = geo;
                }
            }
        }
        // This throws only when none of the strings produced a geometry.
        if (unionGeo == null) {
            throw new RuntimeException("范围合并错误");
        }
        exportParamsDTO.setGeometry(unionGeo.toWkt());
    }

    /**
     * Maps the front-end status codes to unit status and result values, then filters the task's
     * units in memory.
     */
    private List<ExportTaskUnit> queryExportTaskUnit(Integer taskId, String status, String keyword) {
        List<Integer> statusList = new ArrayList<>();

        if (StringUtil.isNotEmpty(status)) {
            // A string such as "3,4" becomes [3, 4]. Parts that are not integers throw.
            statusList = StringUtil.split(status, ",", Integer::valueOf);
        }

        List<ExportTaskUnit> outTaskDataUnits = taskUnitDao.queryByTaskId(taskId);

        if (StringUtil.isNotEmpty(keyword)) {
            // The keyword match is a plain substring test on the unit name.
            outTaskDataUnits = ListUtil.findAll(outTaskDataUnits, f -> f.getUnitName().contains(keyword));
        }
        // Codes 3 and 4 both mean FINISHED and are told apart only by result, 1 for success and 0
        // for failure. "3,4" therefore keeps finished units with either result. Codes outside 0 to
        // 4 are ignored, so a string of only unknown codes leaves the status list empty and
        // removes every unit.
        if (statusList.size() > 0) {
            List<Integer> unitStatusList = new ArrayList<>();
            List<Integer> unitResult = new ArrayList<>();
            for (Integer value : statusList) {
                switch (value) {
                    case 0:
                        //待执行
                        unitStatusList.add(ExportTaskStatusEnum.INITIALIZED.value);
                        break;
                    case 1:
                        //暂停
                        unitStatusList.add(ExportTaskStatusEnum.PAUSED.value);
                        break;
                    case 2:
                        //进行中
                        unitStatusList.add(ExportTaskStatusEnum.PROCESSING.value);
                        break;
                    case 3:
                        //成功
                        unitResult.add(1);
                        unitStatusList.add(ExportTaskStatusEnum.FINISHED.value);
                        break;
                    case 4:
                        //失败
                        unitResult.add(0);
                        unitStatusList.add(ExportTaskStatusEnum.FINISHED.value);
                        break;
                    default:
                        break;
                }
            }
            outTaskDataUnits = ListUtil.findAll(outTaskDataUnits, f -> unitStatusList.contains(f.getStatus()));
            // The result filter is added only when code 3 or 4 was requested.
            if (unitResult.size() > 0) {
                outTaskDataUnits = ListUtil.findAll(outTaskDataUnits, f -> unitResult.contains(f.getResult()));
            }
        }
        return outTaskDataUnits;
    }

    private ExportTaskDataResultDTO convertDataResultDTO(String unitName, ExportTaskData taskData) {
        ExportTaskDataResultDTO dto = new ExportTaskDataResultDTO();
        dto.setUuid("data-" + taskData.getId());
        dto.setName(taskData.getDataName());
        dto.setMessage(taskData.getFailMsg());
        dto.setTotalCount(taskData.getProgTotal());
        dto.setSuccessCount(taskData.getProgSuccess());
        dto.setResult(getResultStatus(taskData.getStatus(), taskData.getResult()));
        return dto;
    }

    /**
     * Labels, in order: pending by default, running, success, failure. FINISHED with result 1
     * gives success and result 0 gives failure. Any status other than PROCESSING or FINISHED,
     * including PAUSED, shows as pending.
     */
    private String getResultStatus(Integer status, Integer result) {
        ExportTaskStatusEnum statusEnum = ExportTaskStatusEnum.getByValue(status);
        //待执行(默认),执行中,成功,失败
        switch (statusEnum) {
            case PROCESSING:
                return "执行中";
            case FINISHED:
                if (result > 0) {
                    return "成功";
                } else {
                    return "失败";
                }
            default:
                return "待执行";
        }
    }

    /**
     * Inserts a unit in INITIALIZED state with zero counts. total is the number of data rows the
     * caller is about to save under it, so progress reaches 100 once all of them succeed or fail.
     */
    private ExportTaskUnit createTaskUnit(Integer taskId, String name, int total) {
        ExportTaskUnit taskUnit = new ExportTaskUnit();
        taskUnit.setTaskId(taskId);
        taskUnit.setStatus(ExportTaskStatusEnum.INITIALIZED.value);
        taskUnit.setUnitName(name);
        taskUnit.setProgTotal(total);
        taskUnit.setResult(0);
        taskUnit.setProgFail(0);
        taskUnit.setProgSuccess(0);
        taskUnitDao.insert(taskUnit);
        return taskUnit;
    }

    /**
     * Copies the task-wide range settings onto one layer's parameters. Callers then run
     * BeanUtils.copyProperties from the layer DTO, so any property of the same name on the layer
     * replaces the value set here.
     */
    private void setExportLayerParams(ExportTaskLayerParams params, ExportParamsDTO exportParamsDTO) {
        params.setType(exportParamsDTO.getExportType());
        params.setGeometry(exportParamsDTO.getGeometry());
        params.setSrid(exportParamsDTO.getSrid());
        params.setRelation(exportParamsDTO.getRelation());
    }

    /**
     * Builds units for Vector and Work tasks. FRAME mode makes one unit per map sheet and GEOMETRY
     * mode makes one unit for the whole range. Any other export type creates no units.
     */
    private void createVectorTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {

        List<ExportVectorLayerDTO> layers = JSONArray.parseArray(exportParamsDTO.getLayerListStr(), ExportVectorLayerDTO.class);
        Assert.state(layers.size() > 0, "参数有误");
        // An absent updateParam parses to null, and then no incremental clause is added.
        ExportVectorUpdateDTO param = JSONObject.parseObject(exportParamsDTO.getUpdateParam(), ExportVectorUpdateDTO.class);
        if (exportParamsDTO.getExportType() == ExportTypeEnum.FRAME) {
            if (exportParamsDTO.getFrameAndGeometrys() != null && exportParamsDTO.getFrameAndGeometrys().size() > 0) {
                //按图幅范围裁切，不依赖FRAME字段
                exportParamsDTO.getFrameAndGeometrys().forEach(frameAndGeo -> {
                    // The geometry is set on the shared DTO before each sheet's data rows are
                    // saved. saveTaskData serializes parameters at once, so each sheet's rows keep
                    // their own geometry even though the DTO changes on the next iteration.
                    ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), frameAndGeo.getMapNumber(), layers.size());
                    String frameFilter = null;
                    //只有工作空间下的才有增量接边
                    if (exportParamsDTO.getDataType() == ExportDataTypeEnum.Work && param != null) {
                        //拼接接边过滤条件
                        frameFilter = getUpdateWhereClause(param);
                    }
                    // Sheet-by-geometry export always clips to the sheet and never writes
                    // metadata, whatever the request said.
                    exportParamsDTO.setGeometry(frameAndGeo.getGeometry());
                    exportParamsDTO.setClip(true);
                    exportParamsDTO.setWithMetaData(false);
                    createVectorTaskDatas(taskUnit, exportParamsDTO, layers, frameFilter);
                });
            } else {
                exportParamsDTO.getFrames().forEach(frameName -> {
                    ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), frameName, layers.size());
                    // The sheet name is upper-cased into an equality filter, so "ab12" gives
                    // F_FRAME='AB12'. With incremental export for a Work task it becomes
                    // F_FRAME='AB12' and (clause).
                    String frameFilter = String.format("%s='%s'", FRAME_FIELD, frameName.toUpperCase());
                    //只有工作空间下的才有增量接边
                    if (exportParamsDTO.getDataType() == ExportDataTypeEnum.Work && param != null) {
                        //拼接接边过滤条件(增量接边)
                        String updateFilter = this.getUpdateWhereClause(param);
                        frameFilter = frameFilter + " and (" + updateFilter + ")";
                    }
                    createVectorTaskDatas(taskUnit, exportParamsDTO, layers, frameFilter);
                });
            }
        } else if (exportParamsDTO.getExportType() == ExportTypeEnum.GEOMETRY) {
            String name = exportParamsDTO.getTargetFileName();
            // With no target file name, shapefile output falls back to the task name for the unit
            // and output file. Other formats keep the empty name.
            if (StringUtil.isEmpty(name) && layers.get(0).getFormat() == ExportVectorFormatEnum.SHAPEFILE) {
                name = exportParamsDTO.getTaskName();
            }
            String updateFilter = "";
            //只有工作空间下的才有增量接边
            if (exportParamsDTO.getDataType() == ExportDataTypeEnum.Work && param != null) {
                //拼接接边过滤条件(增量接边)
                updateFilter = this.getUpdateWhereClause(param);
            }
            // A single unit covers every layer, and the incremental clause is passed on even when
            // it is empty.
            ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), name, layers.size());
            createVectorTaskDatas(taskUnit, exportParamsDTO, layers, updateFilter);
        }
    }

    /**
     * 创建任务数据
     *
     * @param taskUnit
     * @param exportParamsDTO
     * @param layers
     * @param whereClause
     */
    private void createVectorTaskDatas(ExportTaskUnit taskUnit, ExportParamsDTO exportParamsDTO, List<ExportVectorLayerDTO> layers, String whereClause) {
        // Turns each layer into one data row under the given unit and merges the unit's filter
        // into the layer's own condition.
        layers.forEach(layerDTO -> {
            ExportTaskVectorParams params = new ExportTaskVectorParams();
            setExportLayerParams(params, exportParamsDTO);
            BeanUtils.copyProperties(layerDTO, params);
            //关系数据库和文件格式做区分
            String targetVectorPath = getTargetVectorPath(exportParamsDTO.getTargetPath(), taskUnit.getUnitName(), layerDTO.getFormat());
            params.setTargetPath(targetVectorPath);
            // With both parts present, whereClause A and condition B become "(A) and (B)". With
            // only A, the condition is A. With only B, the layer condition is left as copied.
            if (StringUtil.isNotEmpty(whereClause) && StringUtil.isNotEmpty(params.getCondition())) {
                params.setCondition(String.format("(%s) and (%s)", whereClause, params.getCondition()));
            } else if (StringUtil.isNotEmpty(whereClause)) {
                params.setCondition(whereClause);
            }
            params.setClip(exportParamsDTO.getClip());
            params.setWithMetaData(exportParamsDTO.getWithMetaData());
            params.setTargetSrid(exportParamsDTO.getTargetSrid());
            params.setFrames(exportParamsDTO.getFrames());
            // 工作空间下需要从对应的工作库提取
            if (exportParamsDTO.getDataType() == ExportDataTypeEnum.Work) {
                // Work tasks read from the working copy. The dataset id is rebuilt with the same
                // source key and type and with "_Work" added to the dataset name.
                DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(params.getDatasetId());
                String workLayerId = DatasetUtil.getDatasetId(datasetNameInfo.getDsKey(), DatasetTypeEnum.getByValue(datasetNameInfo.getType()), datasetNameInfo.getName() + "_Work");
                params.setDatasetId(workLayerId);
            }
            this.saveTaskData(taskUnit, exportParamsDTO.getDataType(), params);
        });
    }

    /**
     * Builds vector layers from an extract template, then splits them into units the same way as
     * vector export, without incremental clauses.
     */
    private void createExtractTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {
        if (exportParamsDTO.getExtractFormat() == null) {
            throw new RuntimeException("请设置extractFormat参数");
        }
        ExtractTemplateDTO template = this.extractTemplateService.getDetail(exportParamsDTO.getExtractTemplateId());
        List<ExtractTemplateLayerDTO> templateLayers = new ArrayList<>();
        // A non-empty phase array keeps only template layers whose data phase is in it. Otherwise
        // every template layer is used.
        if (exportParamsDTO.getDataPhaseArray() != null && exportParamsDTO.getDataPhaseArray().length > 0) {
            List<String> phases = Arrays.asList(exportParamsDTO.getDataPhaseArray());
            for (ExtractTemplateLayerDTO layer : template.getLayers()) {
                if (phases.contains(layer.getDataPhase())) {
                    templateLayers.add(layer);
                }
            }
        } else {
            templateLayers = template.getLayers();
        }
        // No layers left, whether from an empty template or a phase filter that matches nothing,
        // stops creation with an exception.
        if (templateLayers.size() == 0) {
            throw new RuntimeException("图层数量为0，请检查模板与时相！");
        }
        // Each template layer becomes a vector layer in the single extract format. When the
        // template maps fields, it also carries source-to-target field mappings and their code
        // mapping dictionary.
        List<ExportVectorLayerDTO> layers = ListUtil.convertAll(templateLayers, templateLayer -> {
            ExportVectorLayerDTO layer = new ExportVectorLayerDTO();
            layer.setDatasetId(templateLayer.getDatasetId());
            layer.setTargetName(templateLayer.getTargetName());
            layer.setCondition(templateLayer.getCondition());
            layer.setFormat(exportParamsDTO.getExtractFormat());
            // 字段映射
            if (templateLayer.getFieldsMapping() != null && templateLayer.getFieldsMapping().size() > 0) {
                List<ExportVectorFieldsMath> exportVectorFieldsMaths = new ArrayList<>();
                for (ExtractTemplateFieldDTO templateFieldDTO : templateLayer.getFieldsMapping()) {
                    ExportVectorFieldsMath fieldsMath = new ExportVectorFieldsMath();
                    fieldsMath.setSourceField(templateFieldDTO.getSrcFieldName());
                    fieldsMath.setTargetField(templateFieldDTO.getTargetFieldName());
                    fieldsMath.setCodeMapDic(templateFieldDTO.getMappingCode());
                    exportVectorFieldsMaths.add(fieldsMath);
                }
                layer.setExportFields(exportVectorFieldsMaths);
            }
            return layer;
        });

        if (exportParamsDTO.getExportType() == ExportTypeEnum.FRAME) {
            if (exportParamsDTO.getFrameAndGeometrys() != null && exportParamsDTO.getFrameAndGeometrys().size() > 0) {
                exportParamsDTO.getFrameAndGeometrys().forEach(frameAndGeo -> {
                    ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), frameAndGeo.getMapNumber(), layers.size());
                    exportParamsDTO.setGeometry(frameAndGeo.getGeometry());
                    exportParamsDTO.setClip(true);
                    createVectorTaskDatas(taskUnit, exportParamsDTO, layers, null);
                });
            } else {
                exportParamsDTO.getFrames().forEach(frameName -> {
                    ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), frameName, layers.size());
                    String frameFilter = String.format("%s='%s'", FRAME_FIELD, frameName.toUpperCase());
                    createVectorTaskDatas(taskUnit, exportParamsDTO, layers, frameFilter);
                });
            }
        } else if (exportParamsDTO.getExportType() == ExportTypeEnum.GEOMETRY) {
            String name = exportParamsDTO.getTargetFileName();
            if (StringUtil.isEmpty(name) && exportParamsDTO.getExtractFormat() == ExportVectorFormatEnum.SHAPEFILE) {
                // Colons are removed from the task name before it is used as a shapefile name.
                name = exportParamsDTO.getTaskName().replace(":", "");
            }
            ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), name, layers.size());
            this.createVectorTaskDatas(taskUnit, exportParamsDTO, layers, null);
        }
    }

    /**
     * Builds raster units. Sheets defined by geometry or by name each become one unit with one
     * data row per layer. GEOMETRY mode gives each layer its own unit with one data row.
     */
    private void createRasterTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {
        List<ExportRasterLayerDTO> layers = JSONArray.parseArray(exportParamsDTO.getLayerListStr(), ExportRasterLayerDTO.class);
        if (exportParamsDTO.getExportType() == ExportTypeEnum.FRAME) {
            if (exportParamsDTO.getFrameAndGeometrys() != null && exportParamsDTO.getFrameAndGeometrys().size() > 0) {
                exportParamsDTO.getFrameAndGeometrys().forEach(frameAndGeo -> {
                    ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), frameAndGeo.getMapNumber(), layers.size());
                    //一个图层对应一个任务数据
                    layers.forEach(layerDTO -> {
                        ExportTaskRasterParams params = new ExportTaskRasterParams();
                        setExportLayerParams(params, exportParamsDTO);
                        BeanUtils.copyProperties(layerDTO, params);
                        // Raster output for a sheet goes under a folder named after the layer, for
                        // example targetPath/dem/AB12.tif for TIFF. getTargetRasterPath creates
                        // that folder while the task is being created.
                        String targetRasterPath = getTargetRasterPath(exportParamsDTO.getTargetPath() + File.separator + layerDTO.getTargetName(), frameAndGeo.getMapNumber(), layerDTO.getFormat());
                        params.setTargetPath(targetRasterPath);
                        //修改类型为按图幅范围提取
                        params.setType(ExportTypeEnum.GEOMETRY);
                        params.setGeometry(frameAndGeo.getGeometry());
                        params.setWithMetaData(false);
                        params.setTargetSrid(exportParamsDTO.getTargetSrid());
                        params.setSampleInterval(exportParamsDTO.getSampleInterval());
                        this.saveTaskData(taskUnit, ExportDataTypeEnum.Raster, params);
                    });
                });
            } else {
                exportParamsDTO.getFrames().forEach(frameName -> {
                    ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), frameName, layers.size());
                    //一个图层对应一个任务数据
                    layers.forEach(layerDTO -> {
                        ExportTaskRasterParams params = new ExportTaskRasterParams();
                        setExportLayerParams(params, exportParamsDTO);
                        BeanUtils.copyProperties(layerDTO, params);
                        String targetRasterPath = getTargetRasterPath(exportParamsDTO.getTargetPath() + File.separator + layerDTO.getTargetName(), frameName, layerDTO.getFormat());
                        params.setTargetPath(targetRasterPath);
                        // Sheets given only by name filter by the upper-cased sheet field and pass
                        // that one sheet in the frames list.
                        String frameFilter = String.format("%s='%s'", FRAME_FIELD, frameName.toUpperCase());
                        params.setCondition(frameFilter);
                        params.setWithMetaData(exportParamsDTO.getWithMetaData());
                        List<String> frames = new ArrayList<>();
                        frames.add(frameName.toUpperCase());
                        params.setFrames(frames);
                        this.saveTaskData(taskUnit, ExportDataTypeEnum.Raster, params);
                    });
                });
            }
        } else if (exportParamsDTO.getExportType() == ExportTypeEnum.GEOMETRY) {
            // With a single range, each layer gets its own unit of total 1, named after the
            // layer's target name.
            layers.forEach(layerDTO -> {
                ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), layerDTO.getTargetName(), 1);
                ExportTaskRasterParams params = new ExportTaskRasterParams();
                setExportLayerParams(params, exportParamsDTO);
                BeanUtils.copyProperties(layerDTO, params);
                String targetRasterPath = getTargetRasterPath(exportParamsDTO.getTargetPath(), layerDTO.getTargetName(), layerDTO.getFormat());
                params.setTargetPath(targetRasterPath);
                params.setTargetSrid(exportParamsDTO.getTargetSrid());
                params.setSampleInterval(exportParamsDTO.getSampleInterval());
                this.saveTaskData(taskUnit, ExportDataTypeEnum.Raster, params);
            });
        }
    }

    /**
     * Splits each tile layer by level and then by region. Every region becomes its own unit with
     * one data row, so one layer with three levels of four regions each yields twelve units.
     */
    private void createTileTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {
        List<ExportTileLayerDTO> layers = JSONArray.parseArray(exportParamsDTO.getLayerListStr(), ExportTileLayerDTO.class);
        IGeometry filterGeometry = GeometryFunc.createGeometry(exportParamsDTO.getGeometry());
        // The request geometry is reduced to its bounding envelope. Tile regions are cut from this
        // rectangle, not from the exact shape.
        IEnvelope envelope = filterGeometry.getEnvelope();
        MapExtent mapExtent = new MapExtent(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());

        layers.forEach(layerDTO -> {
            DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(layerDTO.getDatasetId());
            ITileDataset srcTileDataset = TileUtil.convertTileDataset(datasetDTO);
            TileMeta tileMeta = srcTileDataset.getTileMeta();
            List<Integer> lstLevels = layerDTO.getTileLevels();
            //级别从小到大排序
            lstLevels.sort(Comparator.comparingInt(x -> x));
            lstLevels.forEach(level -> {
                //一个level对应一个任务数据
                ExportTaskTileParams params = new ExportTaskTileParams();
                setExportLayerParams(params, exportParamsDTO);
                BeanUtils.copyProperties(layerDTO, params);
                //瓦片输出路径
                String targetRasterPath = exportParamsDTO.getTargetPath() + File.separator + layerDTO.getTargetName();
                // Only MBTiles output gets a file extension. Other tile formats write into a
                // folder named after the layer.
                if (layerDTO.getFormat() == ExportTileFormatEnum.MBTiles) {
                    targetRasterPath = targetRasterPath + ".mbtiles";
                }
                params.setTargetPath(targetRasterPath);
                params.setLevel(level);
                params.setLevels(lstLevels);
                //这里当前级别的行列集的范围，是分割区域的关键
                List<MapExtent> tileExtents = TileUtil.parseToBundleMultiPartExtent(tileMeta.getTileSchema(), level, mapExtent);
                int extentId = 1;
                for (MapExtent extentItem : tileExtents) {
                    String subTaskName = String.format("第%d级-区域%d", level, extentId);
                    //创建任务单元
                    ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), layerDTO.getTargetName() + "-" + subTaskName, 1);
                    // One params object is reused for all regions. This works only because
                    // saveTaskData serializes it immediately, so each row keeps its own region
                    // name and envelope. Region 2 of level 5 is named 第5级-区域2, and its unit gets
                    // the layer name plus that suffix.
                    params.setTargetName(subTaskName);
                    IEnvelope envelopeItem = GeometryFunc.createEnvelope(extentItem.getMinX(), extentItem.getMinY(), extentItem.getMaxX(), extentItem.getMaxY());
                    params.setGeometry(envelopeItem.toWkt());
                    extentId++;
                    this.saveTaskData(taskUnit, ExportDataTypeEnum.Tile, params);
                }
            });
        });
    }

    /**
     * Each datum layer gets its own unit of total 1, written to targetPath/targetName.
     */
    private void createDatumTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {
        List<ExportDatumLayerDTO> layers = JSONArray.parseArray(exportParamsDTO.getLayerListStr(), ExportDatumLayerDTO.class);
        layers.forEach(layerDTO -> {
            //一个图层对应一个任务单元
            ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), layerDTO.getTargetName(), 1);
            ExportTaskDatumParams params = new ExportTaskDatumParams();
            setExportLayerParams(params, exportParamsDTO);
            BeanUtils.copyProperties(layerDTO, params);
            //输出路径
            String targetRasterPath = exportParamsDTO.getTargetPath() + File.separator + layerDTO.getTargetName();
            params.setTargetPath(targetRasterPath);
            this.saveTaskData(taskUnit, ExportDataTypeEnum.Datum, params);
        });
    }

    /**
     * Terrain layers are matched by target name to the terrain entries of the DIC_3Dmap
     * dictionary. A missing dictionary throws. An empty terrain list, an unmatched layer or an
     * entry with a blank remark creates nothing for that layer.
     */
    private void createTerrainTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {
        String terrainKey = "DIC_3Dmap";
        DmDictValueDTO dictionary = dictionaryService.getDictionaryTree(terrainKey);
        if (dictionary == null) {
            throw new RuntimeException(String.format("字典值域[%s]不存在", terrainKey));
        }
        //得到terrain
        List<DmDictValueDTO> dicValues = dictionary.getChildren().stream().filter(f -> "terrain".equals(f.getCode())).collect(Collectors.toList());
        //解析layers
        List<ExportTerrainLayerDTO> taskTerrainLayerDTO = JSONArray.parseArray(exportParamsDTO.getLayerListStr(), ExportTerrainLayerDTO.class);
        if (dicValues.size() > 0) {
            for (ExportTerrainLayerDTO layerDTO : taskTerrainLayerDTO) {
                String targetName = "";
                //同名称地形
                Optional<DmDictValueDTO> dicOptional = dicValues.stream().filter(f -> f.getName().equals(layerDTO.getTargetName())).findFirst();

                DmDictValueDTO dic = dicOptional.orElse(null);
                if (dic != null) {
                    List<Integer> lstLevels = layerDTO.getTileLevels();
                    //级别从小到大排序
                    lstLevels.sort(Comparator.comparingInt(x -> x));
                    if (StringUtil.isEmpty(dic.getRemark())) {
                        continue;
                    }
                    // The remark is split on "/", and the second-to-last segment names the unit
                    // and the output file. "a/b/c" gives b and targetPath/b.mbtiles. Remarks with
                    // two or fewer segments are skipped.
                    String[] segments = dic.getRemark().split("/");
                    if (segments.length > 2) {
                        targetName = segments[segments.length - 2];
                        ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), targetName, 1);
                        ExportTaskTerrainParams params = new ExportTaskTerrainParams();
                        //公共属性复制
                        setExportLayerParams(params, exportParamsDTO);
                        params.setDefaultUrl(dic.getRemark());
                        params.setTargetPath(Paths.get(exportParamsDTO.getTargetPath(), targetName + ".mbtiles").toFile().getPath());
                        params.setTargetName(targetName);
                        params.setTileLevels(lstLevels);
                        this.saveTaskData(taskUnit, ExportDataTypeEnum.Terrain, params);
                    }

                }
            }
        }

    }

    /**
     * Model export keeps every layer in one unit named after the task, with one data row per
     * layer.
     */
    private void createModelTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {
        List<ExportModelLayerDTO> layers = JSONArray.parseArray(exportParamsDTO.getLayerListStr(), ExportModelLayerDTO.class);
        //一个任务对应一个单元
        ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), task.getName(), layers.size());
        //一个图层对应一个任务数据
        layers.forEach(layerDTO -> {
            ExportTaskModelParams params = new ExportTaskModelParams();
            // The target path is set before copyProperties runs. A same-named property on the
            // layer DTO would therefore replace it.
            params.setTargetPath(exportParamsDTO.getTargetPath() + File.separator + layerDTO.getTargetName());
            setExportLayerParams(params, exportParamsDTO);
            BeanUtils.copyProperties(layerDTO, params);
            this.saveTaskData(taskUnit, ExportDataTypeEnum.Model, params);
        });
    }

    /**
     * Table export rewrites the target path once to targetPath/targetFileName for all layers. Each
     * layer then gets its own unit of total 1 and is saved through the vector data path with no
     * extra filter.
     */
    private void createTableTaskUnits(ExportTask task, ExportParamsDTO exportParamsDTO) {
        List<ExportVectorLayerDTO> layers = JSONArray.parseArray(exportParamsDTO.getLayerListStr(), ExportVectorLayerDTO.class);
        Assert.state(layers.size() > 0, "参数有误");
        exportParamsDTO.setWithMetaData(false);
        exportParamsDTO.setTargetPath(Paths.get(exportParamsDTO.getTargetPath(), exportParamsDTO.getTargetFileName()).toString());
        layers.forEach(layer -> {
            ExportTaskUnit taskUnit = this.createTaskUnit(task.getId(), layer.getTargetName(), 1);
            List<ExportVectorLayerDTO> list = new ArrayList<>();
            list.add(layer);
            createVectorTaskDatas(taskUnit, exportParamsDTO, list, "");
        });
    }

    /**
     * 保存任务数据
     *
     * @param taskUnit
     * @param dataType
     * @param layerParams
     */
    private void saveTaskData(ExportTaskUnit taskUnit, ExportDataTypeEnum dataType, ExportTaskLayerParams layerParams) {
        // Saves one data row in INITIALIZED state. The parameters are kept as UTF-8 JSON bytes,
        // and handlers and downloadExportData decode them back as UTF-8. The data name is the
        // layer's target name.
        ExportTaskData taskData = new ExportTaskData();
        taskData.setTaskId(taskUnit.getTaskId());
        taskData.setTaskUnitId(taskUnit.getId());
        taskData.setStatus(ExportTaskStatusEnum.INITIALIZED.value);
        taskData.setDataType((short) dataType.value);
        taskData.setDataName(layerParams.getTargetName());
        String json = JSONObject.toJSONString(layerParams);
        try {
            taskData.setParams(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("UTF-8编码失败！" + e.getMessage());
            // If UTF-8 encoding throws, the JSON is stored in the platform default charset
            // instead.
            taskData.setParams(json.getBytes());
        }
        taskDataDao.insert(taskData);
    }

    /**
     * 删除任务
     *
     * @param taskId
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "exportTaskCache", allEntries = true)
    public void delete(Integer taskId) {
        // Tasks that are processing or paused cannot be deleted. Any other state, including
        // initialized and finished, can.
        ExportTask outTask = taskDao.selectByPrimaryKey(taskId);
        int status = outTask.getStatus();
        if (status == ExportTaskStatusEnum.PROCESSING.value || status == ExportTaskStatusEnum.PAUSED.value) {
            throw new RuntimeException("当前状态无法删除");
        }
        taskDao.deleteByPrimaryKey(taskId);
        // The data ids are read before the data rows are deleted, because logs are removed by
        // those ids. Reversing the order would leave the logs behind.
        List<Integer> taskDataIds = taskDataDao.queryDataIdsByTaskId(taskId);
        if (!taskDataIds.isEmpty()) {
            taskLogDao.deleteByTaskIdDataIds(taskDataIds);
        }
        taskUnitDao.deleteByTaskId(taskId);
        taskDataDao.deleteByTaskId(taskId);
    }

    /**
     * 执行任务
     *
     * @param taskId
     */
    @Override
    @CacheEvict(value = "exportTaskCache", allEntries = true)
    public synchronized void execute(Integer taskId) {
        // synchronized makes the check on runningTasks and the put below one step, so two calls
        // for the same task cannot both start it. A task that is already running only produces a
        // log line.
        ExportTask task = taskDao.selectByPrimaryKey(taskId);
        Assert.notNull(task, "任务不存在");
        //当前任务正在执行中
        if (runningTasks.containsKey(taskId)) {
            logger.error("任务正在执行中");
        } else {
            task.setStatus(ExportTaskStatusEnum.PROCESSING.value);
            taskDao.updateState(task);
            // 线程池执行任务
            //必须要在开启线程池之前获取当前的用户信息
            LoginUserInfo loginUserInfo = ThreadLocalUtil.getCurrentUser();
            // The key is registered before the task is queued. A stop that arrives while the task
            // waits in the pool already finds it running.
            runningTasks.put(task.getId(), ConstantsValue.TRUE_VALUE);
            threadPoolTaskExecutorData.execute(() -> {
                if (loginUserInfo != null) {
                    ThreadLocalUtil.addCurrentUser(loginUserInfo);
                }
                doExecuteTask(task);
                if (loginUserInfo != null) {
                    ThreadLocalUtil.removeUser();
                }
            });
        }
    }

    /**
     * 执行导出任务
     *
     * @param task
     */
    public void doExecuteTask(ExportTask task) {
        // Chooses one handler per stored data type and runs it synchronously on the pool thread.
        // Vector and Work share a handler. Exceptions are logged and not rethrown.
        try {
            BaseExportDataHandler exportDataHandler = null;
            ExportDataTypeEnum dataType = ExportDataTypeEnum.getByValue(task.getDatatype());
            switch (dataType) {
                case Vector:
                case Work:
                    //矢量数据集、工作空间
                    exportDataHandler = new ExportVectorDataHandler();
                    break;
                case Extract:
                    //矢量模板导出，图层、导出的字段是从模板中解析的
                    exportDataHandler = new ExtractVectorDataHandler();
                    break;
                case Raster:
                    exportDataHandler = new ExportRasterDataHandler();
                    break;
                case Tile:
                    exportDataHandler = new ExportTileDataHandler();
                    break;
                case Datum:
                    exportDataHandler = new ExportDatumDataHandler();
                    break;
                case Terrain:
                    exportDataHandler = new ExportTerrainDataHandler();
                    break;
                case Model:
                    exportDataHandler = new ExportModelDataHandler();
                    break;
                case Table:
                    exportDataHandler = new ExportTableDataHandler();
                    break;
                case Custom:
                    exportDataHandler = new ExportCustomDataHandler();
                    break;
                default:
                    throw new RuntimeException("不支持的提取类型：" + task.getDatatype());
            }
            // The handler calls this check to learn whether to quit. It returns true once stop has
            // replaced TRUE with FALSE, or once the key is gone.
            exportDataHandler.doExecuteTask(task, () -> {
                //任务已不在执行或已被终止
                return !ConstantsValue.TRUE_VALUE.equals(runningTasks.get(task.getId()));
            });
        } catch (Exception e) {
            logger.error(String.format("数据提取任务[%d]任务执行异常", task.getId()), e);
        } finally {
            // Removing the key in finally lets the task be started again and sends a later stop to
            // resetTaskStatus, even after a failure.
            runningTasks.remove(task.getId());
        }
    }

    /**
     * 终止任务
     *
     * @param taskId
     */
    @Override
    @CacheEvict(value = "exportTaskCache", allEntries = true)
    public void stop(Integer taskId) {
        //任务正在执行中则标记终止，否则重置任务状态
        if (runningTasks.containsKey(taskId)) {
            // A running task is only flagged here. The handler sees the flag through its check and
            // stops on its own, and the key is removed when doExecuteTask ends.
            runningTasks.put(taskId, ConstantsValue.FALSE_VALUE);
        } else {
            resetTaskStatus(taskId);
        }
    }

    /**
     * Cached only when the task's status is 8. withUnit adds the unit page from listDataUnit,
     * which is called on this object, so Spring's cache and transaction proxies on that method are
     * not applied here.
     */
    @Override
    @Cacheable(value = "exportTaskCache", unless = "#result.status != 8",
            keyGenerator = "customKeyGenerator")
    public ExportTaskDTO getDetail(Integer taskId, Boolean withUnit, int pageIndex, int rows, String status, String keyword) {
        ExportTask outTask = getTask(taskId);
        ExportTaskDTO dto = new ExportTaskDTO();
        BeanUtils.copyProperties(outTask, dto);
        if (withUnit) {
            dto.setUnits(this.listDataUnit(pageIndex, rows, taskId, status, keyword));
        }
        return dto;
    }

    /**
     * 获取任务详情
     *
     * @param taskId
     * @return
     */
    @Override
    @Cacheable(value = "exportTaskCache", unless = "#result.status != 8",
            keyGenerator = "customKeyGenerator")
    public ExportTaskDTO getDetail(Integer taskId) {
        // Adds two summary sentences from the unit and data statistics queries. Each gives the
        // count read, the count succeeded and the count failed. Same cache rule as the other
        // getDetail.
        ExportTask outTask = getTask(taskId);

        ExportTaskSataResultDTO unitStatResult = taskUnitDao.selectTaskDataStatResult(taskId);
        String unitMsg = String.format("累计读取%d个数据单元，提取成功%d个，提取失败%d个。",
                unitStatResult.getCount(),
                unitStatResult.getSuccess(),
                unitStatResult.getError());

        ExportTaskSataResultDTO dataStatResult = taskDataDao.selectTaskDataStatResult(taskId);
        String dataMsg = String.format("累计读取%d个图层数据，其中提取成功%d个，提取失败%d个。",
                dataStatResult.getCount(),
                dataStatResult.getSuccess(),
                dataStatResult.getError());

        ExportTaskDTO dto = new ExportTaskDTO();
        BeanUtils.copyProperties(outTask, dto);
        dto.setUnitImportResult(unitMsg);
        dto.setDataImportResult(dataMsg);
        return dto;
    }

    /**
     * Loads a task and prepares it for display: elapsed seconds, progress, enum names in params,
     * and the resolved layer names.
     */
    private ExportTask getTask(Integer taskId) {
        ExportTask outTask = taskDao.selectByPrimaryKey(taskId);
        Assert.notNull(outTask, "任务不存在");
        if (outTask.getStartTime() != null) {
            // Elapsed time uses whole seconds with integer division, so 90,500 ms becomes 90. A
            // null or non-positive end time is treated as not ended and cleared.
            Long start = outTask.getStartTime().getTime();
            if (outTask.getEndTime() != null && outTask.getEndTime().getTime() > 0) {
                Long end = outTask.getEndTime().getTime();
                outTask.setSecondUsed((end - start) / 1000);
            } else {
                outTask.setEndTime(null);
            }
        }
        outTask.setProgress(getDataProgress(outTask.getProgSuccess(), outTask.getProgFail(), outTask.getProgTotal()));
        JSONObject params = outTask.getParams();
        if (params != null) {
            // Stored params may hold the numeric data type and export type. They are replaced with
            // the enum constants before being returned.
            if (outTask.getParams().get("dataType") instanceof Integer) {
                outTask.getParams().put("dataType", ExportDataTypeEnum.getByValue(outTask.getParams().getIntValue("dataType")));
            }
            if (outTask.getParams().get("exportType") instanceof Integer) {
                outTask.getParams().put("exportType", ExportTypeEnum.getByValue(outTask.getParams().getIntValue("exportType")));
            }
        }
        // layerListStr is read as a JSON array. Each entry with a dataset id adds a display name
        // to the "layers" list.
        if (params != null && params.getJSONArray("layerListStr") != null) {
            JSONArray layers = params.getJSONArray("layerListStr");
            ExportDataTypeEnum dataType = ExportDataTypeEnum.getByValue(outTask.getDatatype());
            List<String> layerNames = new ArrayList<>();
            for (int i = 0; i < layers.size(); i++) {
                JSONObject item = layers.getJSONObject(i);
                if (item.containsKey("datasetId")) {
                    try {
                        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(item.getString("datasetId"));
                        // The alias is preferred and the dataset name is used when the alias is
                        // empty. For Datum tasks the datum type description is also written into
                        // params.
                        layerNames.add(StringUtil.isNotEmpty(datasetDTO.getAliasName()) ? datasetDTO.getAliasName() : datasetDTO.getName());
                        if (dataType == ExportDataTypeEnum.Datum && datasetDTO instanceof DatumDatasetDTO) {
                            DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(((DatumDatasetDTO) datasetDTO).getDatumType());
                            params.put("datumType", datumType.getDesc());
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        // If the dataset lookup fails, the name is taken from the id itself,
                        // dropping everything up to the first dot. "schema.roads" becomes "roads".
                        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(item.getString("datasetId"));
                        String layerName = nameInfo.getName();
                        if (layerName.indexOf(".") > 0) {
                            layerName = layerName.substring(layerName.indexOf(".") + 1);
                        }
                        layerNames.add(layerName);
                        params.put("datumType", "");
                    }
                }
                // Each layer with a format overwrites the same key, so params ends up showing the
                // format of the last such layer.
                if (item.containsKey("format")) {
                    params.put("format", item.getString("format"));
                }
            }
            params.put("layers", layerNames);
            return outTask;
        }
        return outTask;
    }

    /**
     * 获取任务日志
     *
     * @param taskId
     * @param taskUnitId
     * @param taskDataId
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<ExportTaskLog> getLogs(Integer taskId, Integer taskUnitId, Integer taskDataId) {
        // At least one id is required. The broadest id given wins: task, then unit, then data.
        Assert.state(taskId != null || taskUnitId != null || taskDataId != null, "参数有误");
        if (taskId != null) {
            return taskLogDao.queryByTaskId(taskId);
        } else if (taskUnitId != null) {
            return taskLogDao.queryByTaskUnitId(taskUnitId);
        } else {
            return taskLogDao.queryByTaskDataId(taskDataId);
        }
    }

    /**
     * 修改任务名称和描述
     *
     * @param id
     * @param name
     * @param desc
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = "exportTaskCache", allEntries = true)
    public void update(Integer id, String name, String desc) {
        // An empty name leaves the old name in place. The description is always replaced, so a
        // null desc clears it.
        ExportTask exportTask = taskDao.selectByPrimaryKey(id);
        Assert.notNull(exportTask, "任务不存在");
        if (StringUtil.isNotEmpty(name)) {
            exportTask.setName(name);
        }
        exportTask.setDesc(desc);
        taskDao.updateByPrimaryKey(exportTask);
    }

    /**
     * Progress is the share of finished items, success plus failure. Success 3, failure 1, total 8
     * gives 4 * 100 / 8 = 50. Any null count gives 0 and a total of 0 gives 100. The result is
     * clamped to 0..100.
     */
    private int getDataProgress(Integer success, Integer fail, Integer total) {
        if (success == null || fail == null || total == null)
            return 0;
        if (total == 0) {
            return 100;
        }
        int progress = (success + fail) * 100 / total;
        return progress > 100 ? 100 : (progress < 0 ? 0 : progress);
    }

    /**
     * 矢量数据集提取路径按格式不同处理
     *
     * @param exportPath 导出目录
     * @param gdbName    文件名称
     * @param format     导出数据格式
     */
    private String getTargetVectorPath(String exportPath, String gdbName, ExportVectorFormatEnum format) {
        // Spatial database output returns the directory unchanged. Other formats append the name
        // and a format extension: FGDB, "/out" and "AB12" give "/out/AB12.gdb". Formats with no
        // case here, such as shapefile, get no extension.
        if (format == ExportVectorFormatEnum.SPATIALDB) {
            return exportPath;
        } else {
            String ext = "";
            switch (format) {
                case FGDB:
                    ext = ".gdb";
                    break;
                case PGDB:
                    ext = ".mdb";
                    break;
                case GeoPackage:
                    ext = ".gpkg";
                    break;
                case xls:
                    ext = ".xls";
                    break;
                case xlsx:
                    ext = ".xlsx";
                    break;
                case csv:
                    ext = ".csv";
                    break;
                default:
                    break;
            }
            return exportPath + File.separator + gdbName + ext;
        }
    }

    /**
     * 获取栅格输出路径（按范围提取时输出路径带文件拓展名）
     */
    private String getTargetRasterPath(String exportPath, String name, ExportRasterFormatEnum format) {
        // TIFF gets .tif, IMAGE gets .img and other formats get none. The directory is created if
        // missing, so this call has a file-system side effect during task creation.
        String ext = "";
        switch (format) {
            case TIFF:
                ext = ".tif";
                break;
            case IMAGE:
                ext = ".img";
                break;
            default:
                break;
        }
        // 验证文件夹存在
        if (!FileUtil.isDirExsit(exportPath)) {
            FileUtil.mkdirs(exportPath);
        }
        return exportPath + File.separator + name + ext;
    }

    /**
     * 重置任务状态
     */
    private void resetTaskStatus(Integer taskId) {
        // Used by stop when no run is registered. Only a task still marked PROCESSING is changed.
        // It is closed as finished with result 0 and an end time, and its units and data are reset
        // through their DAOs.
        ExportTask task = taskDao.selectByPrimaryKey(taskId);
        if (task != null && task.getStatus() == ExportTaskStatusEnum.PROCESSING.value) {
            task.setStatus(ExportTaskStatusEnum.FINISHED.value);
            task.setResult(0);
            task.setEndTime(new Date());
            taskDao.updateState(task);
            taskUnitDao.resetState(taskId);
            taskDataDao.resetState(taskId);
        }
    }

    /**
     * 拼接矢量接边参数（based on 工作空间）
     */
    private String getUpdateWhereClause(ExportVectorUpdateDTO params) {

        // The start must be earlier than the end, and at least one of add, modify or delete must
        // be chosen. Otherwise the assertion throws.
        Assert.state(params.getDateStart().getTime() < params.getDateEnd().getTime(), "增量信息参数有误");
        Assert.state((params.getAdd() || params.getModify() || params.getDelete()), "增量信息参数有误");

        // Each end of the date range moves one day outward because the comparisons below are
        // strict. A range from day D to day E becomes > D-1 and < E+1, so both boundary days fall
        // inside.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(params.getDateStart());
        calendar.add(Calendar.DATE, -1);
        Date dateStart = calendar.getTime();
        calendar.setTime(params.getDateEnd());
        calendar.add(Calendar.DATE, 1);
        Date dateEnd = calendar.getTime();
        //时间格式要为yyyy-MM-dd
        String timeFilter = String.format("(%s > '%s' and %s < '%s')", F_MODIFYTIME, simpleDateFormat.format(dateStart), F_MODIFYTIME, simpleDateFormat.format(dateEnd));
        String changeTypeFilter = "";
        // Modify adds three change types: all, property and shape change. Add and delete add one
        // each. Every part ends with " or " so that the parts can be joined in any combination.
        if (params.getModify()) {
            changeTypeFilter += String.format("%s='%s' or %s='%s' or %s='%s' or ",
                    F_CHANGETYPE, STDataChangeTypeEnum.AllChange.getDesc(),
                    F_CHANGETYPE, STDataChangeTypeEnum.PropertyChange.getDesc(),
                    F_CHANGETYPE, STDataChangeTypeEnum.ShapeChange.getDesc());
        }
        if (params.getAdd()) {
            changeTypeFilter += String.format("%s='%s' or ",
                    F_CHANGETYPE, STDataChangeTypeEnum.Add.getDesc());
        }
        if (params.getDelete()) {
            changeTypeFilter += String.format("%s='%s' or ",
                    F_CHANGETYPE, STDataChangeTypeEnum.Delete.getDesc());
        }
        // The trailing " or " is cut off. Choosing only add leaves the single F_UPDATETYPE
        // equality for the add description.
        changeTypeFilter = changeTypeFilter.substring(0, changeTypeFilter.lastIndexOf(" or "));
        return timeFilter + "and (" + changeTypeFilter + ")";
    }

    /**
     * 下载日志
     *
     * @param taskId
     */
    @Override
    public void downloadLogs(Integer taskId) {

        // The Excel export has one header row and then one row per log line. A task with no logs
        // throws before any file is built.
        List<ExportTaskLog> taskLogList = taskLogDao.queryByTaskId(taskId);
        if (taskLogList.isEmpty()) {
            throw new RuntimeException("未查询到提取日志");
        }
        ExportTask task = taskDao.selectByPrimaryKey(taskId);
        String filename = String.format("%s.xls", task.getName());
        // 表头
        List<List<Object>> dataList = new ArrayList<>();
        dataList.add(Arrays.asList("数据单元名称", "数据名称", "时间", "日志信息"));
        for (ExportTaskLog exportLog : taskLogList) {
            dataList.add(Arrays.asList(exportLog.getUnitName(),
                    exportLog.getDataName(),
                    DateTimeUtil.dateString(exportLog.getTime(), "yyyy-MM-dd HH:mm:ss"),
                    exportLog.getContent()));
        }
        DownloadUtil.downloadExcelFile(filename, dataList);
    }

    /**
     * 下载word类型的日志
     *
     * @param taskId
     */
    @Override
    public void downloadWordLogs(Integer taskId) {

        List<ExportTaskLog> taskLogList = taskLogDao.queryByTaskId(taskId);
        if (taskLogList.isEmpty()) {
            throw new RuntimeException("未查询到提取日志");
        }
        ExportTask task = taskDao.selectByPrimaryKey(taskId);
        // Colons, slashes, backslashes, *, ?, |, <, > and double quotes are removed from the task
        // name, so it can be used as a file name under the upload directory.
        String filename = String.format("%s.doc", task.getName().replace(":", ""));
        filename = filename.replace("/", "");
        filename = filename.replace("\\", "");
        filename = filename.replace("*", "");
        filename = filename.replace("?", "");
        filename = filename.replace("|", "");
        filename = filename.replace(">", "");
        filename = filename.replace("<", "");
        filename = filename.replace("\"", "");
        List<Map<String, Object>> tableDatas = new ArrayList<>();
        for (ExportTaskLog exportLog : taskLogList) {
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("unitName", exportLog.getUnitName());
            paramsMap.put("dataName", exportLog.getDataName());
            paramsMap.put("date", DateTimeUtil.dateString(exportLog.getTime(), "yyyy-MM-dd HH:mm:ss"));
            paramsMap.put("log", exportLog.getContent());
            tableDatas.add(paramsMap);
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("tableDatas", tableDatas);
        String templateFileName = "bgsc-template.ftl";
        // The Word file is written into the upload directory from the template, streamed to the
        // client, and then deleted, so no copy stays on disk after the download.
        String wordFilePath = UploadPathConfig.getUploadPath().toString();
        // 生成word
        WordUtil.createWord(dataMap, templateFileName, wordFilePath, filename);
        DownloadUtil.downloadFile(Paths.get(wordFilePath, filename).toString());
        File file = new File(Paths.get(wordFilePath, filename).toString());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 下载提取数据
     *
     * @param taskId
     */
    @Override
    public void downloadExportData(Integer taskId) {
        // Builds a zip of every output path of a task, but only when the task's result is 1 and it
        // has data rows. Otherwise the method returns without sending anything.
        ExportTask exportTask = taskDao.selectByPrimaryKey(taskId);
        Assert.notNull(exportTask, "任务不存在");
        List<ExportTaskData> dataList = this.taskDataDao.queryById(taskId);
        List<String> exportPaths = new ArrayList<>();
        String zipDir = "";
        ExportDataTypeEnum exportType = ExportDataTypeEnum.getByValue(exportTask.getDatatype());
        //如果导出任务成功，则导出
        if (exportTask.getResult() == 1 && dataList.size() > 0) {
            for (ExportTaskData taskData : dataList) {
                String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
                // The switch has only a default branch, so every data type is handled the same
                // way: its params are decoded into the base layer parameters.
                switch (exportType) {
                    default:
                        ExportTaskLayerParams params = JSONObject.parseObject(paramString, ExportTaskLayerParams.class);
                        // For sheet exports, every file in the 元数据 folder next to the target is
                        // added as well. The contains check stops a shared folder from being added
                        // once per data row.
                        if (params.getType() == ExportTypeEnum.FRAME) {
                            //如果按照图幅导出，则同时导出元数据
                            String outputPath = FileUtil.getDirectoryName(params.getTargetPath());
                            File targetDir = new File(outputPath, "元数据");
                            if (targetDir.exists()) {
                                File[] files = targetDir.listFiles();
                                if (files != null && files.length > 0) {
                                    for (File file : files) {
                                        if (!exportPaths.contains(file.getPath())) {
                                            exportPaths.add(file.getPath());
                                        }
                                    }
                                }
                            }
                        }
                        String exportFile = params.getTargetPath();
                        // Several data rows can share one output, such as one geodatabase for many
                        // layers. The duplicate check adds that path only once.
                        if (!exportPaths.contains(exportFile)) {
                            exportPaths.add(exportFile);
                        }
                        break;
                }
            }
            List<File> exportFiles = new ArrayList<>();
            for (String dataPath : exportPaths) {
                File file = new File(dataPath);
                // Any path that no longer exists aborts the whole download with an exception. The
                // zip base directory is the parent of the last existing path.
                if (file.exists()) {
                    exportFiles.add(file);
                    // 获取到所有文件后，找到它的路径
                    zipDir = file.getParent();
                } else {
                    logger.error(file.getAbsolutePath());
                    throw new RuntimeException("提取文件已不存在");
                }
            }
            // Whitespace and the characters \ / : * ? " < > | are removed from the task name
            // before it becomes the zip file name.
            String zipFileName = exportTask.getName().replaceAll("[\\s\\\\/:\\*\\?\\\"<>\\|]", "") + ".zip";
            DownloadUtil.downloadZipFile(exportFiles, zipDir, zipFileName);
        }
    }

    /**
     * Tenant admins pass at once. Otherwise the user passes when any configured admin role id
     * appears among the user's comma-separated role ids.
     */
    public Boolean isAdmin(LoginUserInfo userInfo) {
        if (userInfo == null) {
            return false;
        }
        //租户管理员直接判定为管理员
        if (Boolean.TRUE.equals(userInfo.getTenantAdmin())) {
            return true;
        }
        String currentRoles = userInfo.getRoleId();
        // Commas are added on both sides so that matching is by whole id. With roles "11,23", the
        // search text is ",11,23,". Admin id "1" does not match because ",1," is absent, while
        // "23" matches.
        currentRoles = "," + currentRoles + ",";
        String adminRoles = userRightProperties.getAdminRoleId();
        //剔除后面的,
        if (StringUtils.endsWith(adminRoles, ",")) {
            adminRoles = adminRoles.substring(0, adminRoles.length() - 1);
        }
        String[] adminRoleArr = adminRoles.split(",");
        for (int i = 0; i < adminRoleArr.length; i++) {
            if (!adminRoleArr[i].isEmpty() && currentRoles.contains("," + adminRoleArr[i] + ",")) {
                return true;
            }
        }
        return false;
    }
}
