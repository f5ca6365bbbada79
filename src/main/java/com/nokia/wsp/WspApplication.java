/*
 * Spring Boot entry point. Component scanning, JPA entity scanning and repository scanning all
 * cover the shared top-level package, not only this class's package. @EnableMethodSecurity turns
 * on method-level security annotations such as @PreAuthorize.
 */
package com.nokia.wsp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

/**
 * Starts the WSP REST service.
 */
@SpringBootApplication(scanBasePackages = "com.nokia")
@EntityScan("com.nokia")
@EnableJpaRepositories("com.nokia")
@EnableMethodSecurity
public class WspApplication {

    public static void main(String[] args) {
        SpringApplication.run(WspApplication.class, args);
    }
}
