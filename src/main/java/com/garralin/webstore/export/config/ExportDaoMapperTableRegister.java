/*
 * Registers each export DAO's mapper interface name with the shared MyBatis interceptor
 * configuration, together with the table names tied to that mapper. Spring injects the
 * configuration field and invokes register as an injection method while wiring this bean. register
 * relies on that field already being set when it runs.
 */
package com.garralin.webstore.export.config;

import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;
import com.garralin.webstore.export.dao.ExportTaskDao;
import com.garralin.webstore.export.dao.ExportTaskDataDao;
import com.garralin.webstore.export.dao.ExportTaskLogDao;
import com.garralin.webstore.export.dao.ExportTaskUnitDao;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportDaoMapperTableRegister {

    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;

    @Autowired
    public void register() {
        mybatisInterceptorConfig.addMapper(ExportTaskDao.class.getName(), "tbexp_task");
        mybatisInterceptorConfig.addMapper(ExportTaskDataDao.class.getName(), "tbexp_taskdata");
        // The log mapper is registered with three table names: its own, plus the task data and
        // task unit tables. Every other mapper here gets only one.
        mybatisInterceptorConfig.addMapper(ExportTaskLogDao.class.getName(), "tbexp_tasklog", "tbexp_taskdata", "tbexp_taskunit");
        mybatisInterceptorConfig.addMapper(ExportTaskUnitDao.class.getName(), "tbexp_taskunit");
    }

}
