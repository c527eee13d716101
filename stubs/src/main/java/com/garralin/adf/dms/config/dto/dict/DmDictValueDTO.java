// Stand-in for the platform's DmDictValueDTO: a dictionary value with its children.
package com.garralin.adf.dms.config.dto.dict;

import lombok.Data;

import java.util.List;

@Data
public class DmDictValueDTO {
    private String code;
    private String name;
    private String remark;
    private List<DmDictValueDTO> children;
}
