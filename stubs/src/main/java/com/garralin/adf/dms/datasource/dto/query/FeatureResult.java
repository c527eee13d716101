// Stand-in for the platform's FeatureResult: one row's attributes.
package com.garralin.adf.dms.datasource.dto.query;

import lombok.Data;

import java.util.Map;

@Data
public class FeatureResult {
    private Map<String, Object> attributes;
}
