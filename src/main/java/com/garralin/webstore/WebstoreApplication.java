/*
 * Starts the Spring Boot application. It scans components under com.garralin and registers MyBatis
 * mapper interfaces from the export dao package.
 */
package com.garralin.webstore;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.garralin")
@MapperScan("com.garralin.webstore.export.dao")
public class WebstoreApplication {
    public static void main(String[] args) {
        SpringApplication.run(WebstoreApplication.class, args);
    }
}
