// Stand-in for the platform's licence annotation: the calls into an annotated bean need a licence.
package com.garralin.adf.dms.config.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LicenseCheckAnnotation {
    int[] moduleIds();
}
