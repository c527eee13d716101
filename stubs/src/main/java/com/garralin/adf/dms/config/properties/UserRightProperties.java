// Stand-in for the platform's UserRightProperties: property user-right.admin-role-id.
package com.garralin.adf.dms.config.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserRightProperties {
    @Value("${user-right.admin-role-id:}")
    private String adminRoleId;

    public String getAdminRoleId() {
        return adminRoleId;
    }
}
