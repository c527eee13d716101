// Stand-in for the platform's MybatisInterceptorConfig: records which tables each mapper uses.
package com.garralin.adf.dms.config.component;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class MybatisInterceptorConfig {
    private final Map<String, List<String>> mapperTables = new ConcurrentHashMap<>();

    public void addMapper(String mapper, String... tables) {
        mapperTables.put(mapper, Arrays.asList(tables));
    }
}
