// Stand-in for the platform's sign-in service: reads the user from the headers userId, userName
// and roleId of the request; no userId means no user.
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.dto.user.LoginUserInfo;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class LoginUserService {
    public LoginUserInfo getUserInfo(HttpServletRequest request) {
        String userId = request.getHeader("userId");
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        LoginUserInfo userInfo = new LoginUserInfo();
        userInfo.setUserId(userId);
        userInfo.setUserName(request.getHeader("userName"));
        userInfo.setRoleId(request.getHeader("roleId"));
        return userInfo;
    }
}
