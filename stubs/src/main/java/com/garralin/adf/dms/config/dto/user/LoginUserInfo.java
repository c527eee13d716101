// Stand-in for the platform's LoginUserInfo: the signed-in user.
package com.garralin.adf.dms.config.dto.user;

import lombok.Data;

@Data
public class LoginUserInfo {
    private String userId;
    private String userName;
    /** Role ids, comma separated. */
    private String roleId;
    private Boolean tenantAdmin;
    private String requestRemoteAddr;
    private String requestUserAgent;
}
