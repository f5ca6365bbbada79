/*
 * Spring Boot registers every Filter bean as a servlet filter. Each bean method here wraps one
 * security filter in a disabled registration, so the container does not run it and it runs only
 * where the security chain places it. The filter is injected, so the registration refers to the
 * same bean instance that the chain uses.
 */
package com.nokia.ngpt.platform.security.config;

import com.nokia.ngpt.platform.security.authentication.ExternalAuthenticationFilter;
import com.nokia.ngpt.platform.security.authentication.SecurityFilter;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationBasicFilter;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationBeforeFilter;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationCsrfFilter;
import com.nokia.ngpt.platform.security.authentication.WpDelayLoginFilter;
import com.nokia.ngpt.platform.security.authentication.WpResetPasswordFilter;

import jakarta.servlet.Filter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The security filters run inside the security filter chain only, not again as servlet filters.
 */
@Configuration
public class SecurityFilterRegistrationConfig {

	/**
	 * setEnabled(false) keeps the registration, and that stops Boot from adding the filter to the
	 * servlet context.
	 */
	private static <T extends Filter> FilterRegistrationBean<T> off(T filter) {
		FilterRegistrationBean<T> registration = new FilterRegistrationBean<>(filter);
		registration.setEnabled(false);
		return registration;
	}

	/**
	 * A new filter bean needs a matching method here, or Boot also runs it as a servlet filter
	 * outside the security chain.
	 */
	@Bean
	FilterRegistrationBean<SecurityFilter> securityFilterRegistration(SecurityFilter f) {
		return off(f);
	}

	@Bean
	FilterRegistrationBean<ExternalAuthenticationFilter> externalFilterRegistration(ExternalAuthenticationFilter f) {
		return off(f);
	}

	@Bean
	FilterRegistrationBean<WpAuthenticationBasicFilter> basicFilterRegistration(WpAuthenticationBasicFilter f) {
		return off(f);
	}

	@Bean
	FilterRegistrationBean<WpAuthenticationBeforeFilter> beforeFilterRegistration(WpAuthenticationBeforeFilter f) {
		return off(f);
	}

	@Bean
	FilterRegistrationBean<WpAuthenticationCsrfFilter> csrfFilterRegistration(WpAuthenticationCsrfFilter f) {
		return off(f);
	}

	@Bean
	FilterRegistrationBean<WpDelayLoginFilter> delayFilterRegistration(WpDelayLoginFilter f) {
		return off(f);
	}

	@Bean
	FilterRegistrationBean<WpResetPasswordFilter> resetFilterRegistration(WpResetPasswordFilter f) {
		return off(f);
	}
}
