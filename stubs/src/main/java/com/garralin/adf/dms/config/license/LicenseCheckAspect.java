// Stand-in for the platform's licence check: the licence server is not to be had, so every call
// into a bean annotated with LicenseCheckAnnotation is refused.
package com.garralin.adf.dms.config.license;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LicenseCheckAspect {
    @Around("@within(license)")
    public Object check(ProceedingJoinPoint joinPoint, LicenseCheckAnnotation license) {
        throw new RuntimeException("模块" + Arrays.toString(license.moduleIds()) + "未授权：无法连接许可服务");
    }
}
