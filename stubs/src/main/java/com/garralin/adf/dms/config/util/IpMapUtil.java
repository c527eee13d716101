// Stand-in for the platform's IpMapUtil: the address mapping of the catalog (address before -> after).
package com.garralin.adf.dms.config.util;

import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.web.SpringContextUtil;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class IpMapUtil {
    private IpMapUtil() {
    }

    public static Map<String, String> getIpMap() {
        Map<String, String> ipMap = new LinkedHashMap<>();
        JSONObject json = SpringContextUtil.getBean(DataSourceManager.class).getCatalog().getJSONObject("ipMap");
        if (json != null) {
            json.forEach((before, after) -> ipMap.put(before, String.valueOf(after)));
        }
        return ipMap;
    }

    /** The url with each mapped address put back to the address before the mapping. */
    public static String getIpBeforMap(Map<String, String> ipMap, String url) {
        String result = url;
        for (Map.Entry<String, String> entry : ipMap.entrySet()) {
            result = result.replace(entry.getValue(), entry.getKey());
        }
        return result;
    }
}
