// Stand-in for the platform's GdbUtil: FileGDB field names that are reserved words get renamed.
package com.garralin.adf.dms.common.gis;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GdbUtil {
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("ADD", "ALTER", "AND", "BETWEEN", "BY",
            "COLUMN", "CREATE", "DATE", "DELETE", "DROP", "EXISTS", "FOR", "FROM", "GROUP", "IN", "INSERT", "INTO",
            "IS", "LIKE", "NOT", "NULL", "OR", "ORDER", "SELECT", "SET", "TABLE", "UPDATE", "VALUES", "WHERE"));

    private GdbUtil() {
    }

    /** Each name to itself, or, for a reserved word, to the name with "_" appended until unique. */
    public static Map<String, String> sensitiveFieldNameReName(List<String> fieldNames) {
        Map<String, String> result = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        fieldNames.forEach(name -> used.add(name.toLowerCase()));
        for (String name : fieldNames) {
            String newName = name;
            if (RESERVED.contains(name.toUpperCase())) {
                do {
                    newName += "_";
                } while (!used.add(newName.toLowerCase()));
            }
            result.put(name, newName);
        }
        return result;
    }
}
