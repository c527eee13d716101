/*
 * Extracts a 3D tile model dataset clipped to a polygon and records how the export task went.
 * export parses the task's JSON parameters and marks the task PROCESSING. It then resolves the
 * dataset's service URL and streams each tile that passes the geometry filter from an HTTP tile
 * source into a local tile dataset at the target path. At the end it stores FINISHED with result 1
 * or 0. exportByTool instead writes a tilesets.txt config into the tool directory and runs the
 * external tool through doExecuteScript, which judges success from the tool's output. Task state
 * is saved through taskDataDao.updateState after each status change.
 */
package com.garralin.webstore.export.manager;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.util.SystemUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.config.util.IpMapUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.tile.IModel3dTileDataset;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.model3d.HttpModel3dTileDataSource;
import com.garralin.adf.gis.tile.model3d.Model3dTileDataSource;
import com.garralin.webstore.export.constant.ExportTaskStatusEnum;
import com.garralin.webstore.export.entity.ExportTaskData;
import com.garralin.webstore.export.params.ExportTaskModelParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.util.Assert;

public class ExportModelDataHandler extends BaseExportDataHandler {
    //region 字段
    private final DataSourceService dataSourceService = SpringContextUtil.getBean(DataSourceService.class);
    private final String downloadToolPath;
    private final String EXECUTE_Name = "TilesetDownloader";
    //endregion

    //region 构造函数
    public ExportModelDataHandler() {
        // This is the tool directory. exportByTool appends the same name again for the executable,
        // so the expected layout is tool-path/TilesetDownloader/TilesetDownloader.
        this.downloadToolPath = Paths.get(EnvironmentConfig.getProperty("project.tool-path", ""), EXECUTE_Name).toString();
    }
    //endregion

    //region 方法重载
    @Override
    protected boolean export(ExportTaskData taskData, Supplier<Boolean> cancelCallback) {
        // Any exception outside the inner copy block lands here. The task is marked FINISHED with
        // result 0, the message is appended to failMsg after "|" (or becomes it), and false is returned.
        try {
            //解析参数
            String paramString = new String(taskData.getParams(), StandardCharsets.UTF_8);
            // Parameters arrive as UTF-8 JSON bytes. A parse failure is handled by the outer
            // catch, which sets FINISHED with result 0.
            ExportTaskModelParams params = JSON.parseObject(paramString, ExportTaskModelParams.class);

            //更新导出状态
            Date startTime = new Date();
            // Counters are reset and saved before any work, so the task shows as processing with
            // zero progress even if a later step throws.
            taskData.setStatus(ExportTaskStatusEnum.PROCESSING.value);
            taskData.setProgSuccess(0);
            taskData.setProgFail(0);
            taskDataDao.updateState(taskData);
            writeLog(taskData,String.format("数据[%s]开始提取",taskData.getDataName()));


            //准备空间过滤条件
            String geometry = params.getGeometry();
            // The same geometry later becomes the tile filter on the source. Its envelope is only
            // used to reject a spatial range that cannot be resolved.
            IGeometry filterGeometry = GeometryFunc.createGeometry(geometry);
            // 判断范围是否正确
            IEnvelope envelope = filterGeometry.getEnvelope();
            // On an invalid range the task ends as FINISHED with result 0 and export returns
            // false, but failMsg is left unchanged.
            if (envelope == null) {
                logger.error("数据提取失败：空间范围有误");
                writeLog(taskData,"数据提取失败：空间范围有误");
                taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
                taskData.setResult(0);
                taskDataDao.updateState(taskData);
                return false;
            }

            String datasetId = params.getDatasetId();
            String serviceUrl = null;
            // Dataset type decides where the URL comes from. Datum and model datasets give one
            // only when their render service is a 3D Tiles service. Service datasets carry it
            // directly. Other types are logged and leave the URL null, which then throws below.
            DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
            DatasetTypeEnum datasetTypeEnum = DatasetTypeEnum.getByValue(datasetDTO.getType());
            switch (datasetTypeEnum) {
                case DatumDataset:
                case ModelDataset:
                    if (datasetDTO.getRender() != null &&
                            datasetDTO.getRender().getServiceType() == ServiceType.Tiles3dService.getValue())
                        serviceUrl = datasetDTO.getRender().getUrl();
                    break;
                case ServiceDataset:
                    // The cast relies on service-type datasets being returned as ServiceDatasetDTO
                    // instances.
                    ServiceDatasetDTO serviceDatasetDTO = (ServiceDatasetDTO) datasetDTO;
                    serviceUrl = serviceDatasetDTO.getServiceUrl();
                    break;
                default:
                    writeLog(taskData, datasetDTO.getName() + "不支持的数据集类型：" + datasetTypeEnum);
                    break;
            }
            if (StringUtil.isEmptyOrWhiteSpace(serviceUrl)) {
                throw new RuntimeException(datasetDTO.getName() + "未找到服务地址");
            }
            // Before it is used and logged, the URL is rewritten with IpMapUtil.getIpBeforMap
            // against the configured IP map.
            Map<String, String> ipMap = IpMapUtil.getIpMap();
            serviceUrl = IpMapUtil.getIpBeforMap(ipMap, serviceUrl);
            writeLog(taskData,"提取服务地址："+serviceUrl);

            //根据服务地址，获取数据集
            boolean success = true;
            // Declared outside the try so the finally block can close whatever was opened before a
            // failure.
            ITileDataSource srcDataSource = null, targetDataSource = null;
            IModel3dTileDataset targetTileDataset = null;
            // A failure inside this block does not abort the task. It is recorded as FINISHED with
            // result 0, and export returns false.
            try {
                srcDataSource = new HttpModel3dTileDataSource(serviceUrl);
                if (!srcDataSource.connect()) {
                    throw new RuntimeException("源数据打开失败");
                }
                IModel3dTileDataset srcTileDataset = (IModel3dTileDataset)srcDataSource.getDataset("");

                //准备目标数据
                targetDataSource = new Model3dTileDataSource(params.getTargetPath());
                // The target dataset is created from a clone of the source's tile metadata, not
                // from the source's own instance.
                TileMeta tileMeta = srcTileDataset.getTileMeta().clone();
                targetTileDataset = (IModel3dTileDataset) targetDataSource.createDataset(tileMeta);


                //导出
                srcTileDataset.setGeometryFilter(filterGeometry);
                // The geometry filter is set before resetReading, so the read cursor starts over
                // and then yields only filtered tiles. nextTileData returns null when no tiles
                // remain.
                srcTileDataset.resetReading();
                // startWrite comes before the first writeTile and is matched by commitWrite in the
                // finally block.
                targetTileDataset.startWrite();
                TileData tileData = srcTileDataset.nextTileData();
                while (tileData != null) {
                    targetTileDataset.writeTile(tileData, true);
                    tileData = srcTileDataset.nextTileData();
                }
            } catch (Exception e) {
                success = false;
                logger.error(taskData.getDataName() + "数据提取异常", e);
                writeLog(taskData,"数据提取异常："+e.getMessage());
                e.printStackTrace();
            } finally {
                //关闭数据集
                if (targetTileDataset != null)
                    targetTileDataset.commitWrite(true);
                if (srcDataSource != null)
                    srcDataSource.close();
                if (targetDataSource != null)
                    targetDataSource.close();
            }

            //更新导出状态
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            // Progress is reported as 100 of 100. On failure progSuccess is 0 and progFail keeps
            // the 0 set at the start.
            taskData.setResult(success ? 1 : 0);
            taskData.setProgress(100);
            taskData.setProgSuccess(success ? 100 : 0);
            taskData.setProgTotal(100);
            taskDataDao.updateState(taskData);
            // Elapsed time runs from the moment the task was marked PROCESSING.
            writeLog(taskData,String.format("提取%s，耗时%s",
                    success?"成功":"失败",
                    DateTimeUtil.getTimeIntervalStr(startTime, new Date())));
        } catch (Exception ex) {
            logger.error(taskData.getDataName() + "数据提取异常：", ex);
            writeLog(taskData,"数据提取异常："+ex.getMessage());
            taskData.setStatus(ExportTaskStatusEnum.FINISHED.value);
            taskData.setResult(0);
            taskData.setFailMsg(taskData.getFailMsg() == null ? ex.getMessage() : taskData.getFailMsg() +"|"+ ex.getMessage());
            taskDataDao.updateState(taskData);
            return false;
        }
        // true only when the FINISHED block above set result to 1.
        return taskData.getResult() > 0;
    }

    /**
     * Builds the tool's text config. For a target path /data/out/cityA, Outputdir is /data/out and
     * the single layer line is cityA="serviceUrl".
     */
    private void exportByTool(ExportTaskData taskData, ExportTaskModelParams params, IEnvelope envelope) throws IOException {
        // 获取服务名称和数据缓存路径结果目录
        File targetPath = new File(params.getTargetPath());
        String rootPath = targetPath.getParent();
        String dataName = targetPath.getName();

        List<String> txtContents = new ArrayList<>();
        // 构建配置文件内容
        txtContents.add(String.format("Outputdir=%s\n", rootPath));
        // The four bounds are written in xmin, xmax, ymin, ymax order. They are not grouped as
        // corner points.
        txtContents.add(String.format("Region=%s, %s, %s, %s\n", envelope.getXMin(), envelope.getXMax(), envelope.getYMin(), envelope.getYMax()));
        txtContents.add("\n");
        txtContents.add("Layers:\n");

        // 数据集id获取对应的URL信息
        String datasetId = params.getDatasetId();
        String serviceUrl = null;
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        DatasetTypeEnum datasetTypeEnum = DatasetTypeEnum.getByValue(datasetDTO.getType());
        switch (datasetTypeEnum) {
            case DatumDataset:
            case ModelDataset:
                if (datasetDTO.getRender() != null &&
                        datasetDTO.getRender().getServiceType() == ServiceType.Tiles3dService.getValue())
                    serviceUrl = datasetDTO.getRender().getUrl();
                break;
            case ServiceDataset:
                ServiceDatasetDTO serviceDatasetDTO = (ServiceDatasetDTO) datasetDTO;
                serviceUrl = serviceDatasetDTO.getServiceUrl();
                break;
            default:
                writeLog(taskData, datasetDTO.getName() + "不支持的数据集类型：" + datasetTypeEnum);
                break;
        }
        // A missing URL is logged to the application log and the task log, then thrown, so no
        // config file is written.
        if (!StringUtil.isEmptyOrWhiteSpace(serviceUrl)) {
            txtContents.add(String.format("%s=\"%s\"\n", dataName, serviceUrl));
        } else {
            logger.error(datasetId + "数据提取失败：未找到服务地址");
            writeLog(taskData, datasetId + "数据提取失败：未找到服务地址");
            throw new RuntimeException(datasetId + "数据提取失败：未找到服务地址");
        }


        //检查倾斜模型导出工具所在路径是否存在
        if (!FileUtil.isDirExsit(downloadToolPath)) {
            throw new RuntimeException("数据提取失败：未找到倾斜模型导出工具");
        }

        //根据配置内容，生成txt配置文件到工具目录
        String configFilePath = Paths.get(downloadToolPath, "tilesets.txt").toFile().getPath();
        File config = new File(configFilePath);
        if (!config.exists()) {
            config.createNewFile();
        }
        // FileOutputStream truncates the file, so each run replaces the whole config with this
        // task's region and layer.
        try (OutputStream outputStream = new FileOutputStream(config);
             OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            for (String content : txtContents) {
                writer.write(content);
            }
        }

        // 执行文件命令行，生成模型数据
        String exePath = Paths.get(downloadToolPath, EXECUTE_Name).toFile().getPath();
        // Failure comes back as an exception from doExecuteScript: IllegalStateException from its
        // assertions, or RuntimeException wrapping an IOException.
        doExecuteScript(taskData, exePath);
    }

    /**
     * 执行脚本
     */
    public void doExecuteScript(ExportTaskData taskData, String path) {
        Process process = null;
        try {
            // On Windows the file is run through cmd /c. Elsewhere it is passed to sh as a script
            // argument, and linuxCmd is only built for the log message.
            if (SystemUtil.isWindows()) {
                process = new ProcessBuilder().command("cmd", "/c", path).redirectErrorStream(true).start();
                logger.warn("执行windows命令 : " + path);
            }else {
                String linuxCmd = "sh " + path;
                logger.warn("执行linux命令 : " + linuxCmd);
                process = new ProcessBuilder().command("sh", path).redirectErrorStream(true).start();
            }
            // Standard error is merged into standard output, so a full error pipe cannot block the
            // tool. The output is read to the end, decoded as GBK, and each line goes to the task log.
            InputStream in = process.getInputStream();
            // readLine returns null only once the child closes its output. So this loop blocks
            // until the tool finishes or closes its stream.
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "GBK"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line).append("\n");
                writeLog(taskData,line);
            }
            in.close();
            String result =stringBuilder.toString();
            // Success is judged only from the captured text, not from the process exit code.
            if (StringUtil.isEmpty(result)){
                // 若输出为空，获取错误输出流（已并入输出，为空）
                InputStream errorStream = process.getErrorStream();
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream, "GBK"));
                StringBuilder errorInfo = new StringBuilder();
                while ((line = errorReader.readLine()) != null) {
                    errorInfo.append(line).append("\n");
                    writeLog(taskData,line);
                }
                String error = errorInfo.toString();
                logger.warn("执行脚本错误信息为 :" + error);
                // Standard error is merged into the output, so with no output it is empty too and
                // the run counts as successful.
                Assert.state(
                        StringUtil.isEmpty(error),
                        "错误信息为 : [" + error + "]"
                );
            }else {
                logger.warn("执行脚本结果为 :" + result);
                // Non-empty output must contain the marker "All works done". Otherwise the
                // IllegalStateException carries the full output. Only IOException is caught here,
                // so this propagates to the caller.
                Assert.state(
                        result.contains("All works done"),
                        "错误信息为 : [" + result + "]"
                );
            }
        } catch (IOException e) {
            // I/O failures are logged and passed on to the caller.
            logger.error(String.format("任务执行失败 : %s", e.getMessage()));
            throw new RuntimeException(String.format("任务执行失败 : %s", e.getMessage()), e);
        } finally {
            if (process != null) {
                // The process is not waited on. destroy runs after the output is read or after an
                // error, and ends the child if it is still alive.
                process.destroy();
            }
        }
    }
    //endregion
}
