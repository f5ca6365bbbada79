/*
 * Builds the Spring Security setup used when the app runs with local, form-based login. The class
 * loads only when WAVESUITE_INTEGRATED_APPS equals false, and not at all when that property is
 * absent. The constructor takes the project's filters, handlers and interceptors; filterChain then
 * wires them into one SecurityFilterChain around the built-in form login, HTTP Basic, logout,
 * session-limit and CSRF filters, and addInterceptors adds two interceptors to Spring MVC.
 * configureGlobal passes the user service, the shared password encoder and the shared session
 * registry to the authentication manager builder, and filterChain also hands its HttpSecurity, the
 * session limit and this configurer to SimpleHttpSecurityContainer before building.
 */
package com.nokia.ngpt.platform.security.config;

import com.nokia.ngpt.platform.security.authentication.ExternalAuthenticationFilter;
import com.nokia.ngpt.platform.security.authentication.SecurityFilter;
import com.nokia.ngpt.platform.security.authentication.SessionAttributeInterceptor;
import com.nokia.ngpt.platform.security.authentication.SpaCsrfTokenRequestHandler;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationBasicFilter;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationBeforeFilter;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationCsrfFilter;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationEntryPoint;
import com.nokia.ngpt.platform.security.authentication.WpAuthenticationResetInterceptor;
import com.nokia.ngpt.platform.security.authentication.WpDelayLoginFilter;
import com.nokia.ngpt.platform.security.authentication.WpLoginFailureHandler;
import com.nokia.ngpt.platform.security.authentication.WpLoginSuccessHandler;
import com.nokia.ngpt.platform.security.authentication.WpLogoutSuccessHandler;
import com.nokia.ngpt.platform.security.authentication.WpResetPasswordFilter;
import com.nokia.ngpt.platform.security.service.SimpleHttpSecurityContainer;
import com.nokia.ngpt.platform.security.service.UserService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.oauth2.client.servlet.OAuth2ClientAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.HttpEncodingAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.data.repository.query.SecurityEvaluationContextExtension;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.preauth.x509.X509AuthenticationFilter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Contains the local security configuration. The configuration is active when
 * environment property WAVESUITE_INTEGRATED_APPS is set to false.
 */
@Configuration
@EnableWebSecurity
@ConditionalOnProperty(name = "WAVESUITE_INTEGRATED_APPS", havingValue = "false")
@Import({ SecurityFilterAutoConfiguration.class, OAuth2ClientAutoConfiguration.class,
        UserDetailsServiceAutoConfiguration.class, HttpEncodingAutoConfiguration.class })
public class LocalWebSecurityConfig implements WebMvcConfigurer {

    @Value("${ngpt.api-base-url:}")
    private String apiBaseUrl;

    // When true, filterChain forces every request onto a secure channel; it is off unless the
    // property is set.
    @Value("${server.ssl.enabled:false}")
    private boolean sslEnabled;

    // CSRF protection is on unless this property is explicitly false.
    @Value("${server.csrf.enabled:true}")
    private boolean csrfEnabled;

    // Has no default, so startup fails with an unresolved placeholder if the property is missing.
    // The value is the per-user session limit, passed both to session management and to the shared
    // container.
    @Value("${spring.main.maximumConcurrentUserSessions}")
    private int maxSessions;

    // Added after BasicAuthenticationFilter only when csrfEnabled is true.
    private final WpAuthenticationCsrfFilter wpAuthenticationCsrfFilter;
    private final WpAuthenticationBasicFilter authenticationBasicFilter;
    // The fields from here to delayLoginFilter are placed ahead of the form-login filter, which
    // processes /signin.
    private final WpAuthenticationBeforeFilter authenticationBeforeFilter;
    private final WpAuthenticationEntryPoint authenticationEntryPoint;
    private final WpLoginFailureHandler authenticationFailureHandler;
    private final WpLoginSuccessHandler authenticationSuccessHandler;
    private final WpLogoutSuccessHandler logoutSuccessHandler;
    private final UserService userService;
    private final WpAuthenticationResetInterceptor wpAuthenticationResetInterceptor;
    // Placed before X509AuthenticationFilter in the chain.
    private final SecurityFilter securityFilter;
    private final ExternalAuthenticationFilter gatewayProvidedAuthenticationFilter;
    // Placed after BasicAuthenticationFilter, so it runs after HTTP Basic credentials have been
    // processed.
    private final WpResetPasswordFilter resetPasswordFilter;
    private final WpDelayLoginFilter delayLoginFilter;
    private final SessionAttributeInterceptor sessionAttributeInterceptor;

    /**
     * Constructor
     *
     * @param wpAuthenticationCsrfFilter              the csrf filter
     * @param authenticationBasicFilter               the basic authentication
     *                                                filter
     * @param authenticationBeforeFilter              the filter placed before the
     *                                                username/password
     *                                                authentication filter
     * @param authenticationEntryPoint                the authentication entry
     *                                                point
     * @param authenticationFailureHandler            the login authentication
     *                                                failure handler
     * @param authenticationSuccessHandler            the login authentication
     *                                                success handler
     * @param logoutSuccessHandler                    the logout handler
     * @param userService                             the user service
     * @param wpAuthenticationResetInterceptor        the reset password
     *                                                interceptor
     * @param securityFilter                          the security filter placed
     *                                                before the X509
     *                                                authentication filter
     * @param gatewayProvidedAuthenticationFilter     the gateway provided
     *                                                authentication filter
     * @param resetPasswordFilter                     the reset password filter
     * @param delayLoginFilter                        the login delay filter
     * @param sessionAttributeInterceptor             the session attribute
     *                                                interceptor
     */
    LocalWebSecurityConfig(WpAuthenticationCsrfFilter wpAuthenticationCsrfFilter,
            WpAuthenticationBasicFilter authenticationBasicFilter,
            WpAuthenticationBeforeFilter authenticationBeforeFilter, WpAuthenticationEntryPoint authenticationEntryPoint,
            WpLoginFailureHandler authenticationFailureHandler,
            WpLoginSuccessHandler authenticationSuccessHandler, WpLogoutSuccessHandler logoutSuccessHandler,
            UserService userService, WpAuthenticationResetInterceptor wpAuthenticationResetInterceptor,
            SecurityFilter securityFilter, ExternalAuthenticationFilter gatewayProvidedAuthenticationFilter,
            WpResetPasswordFilter resetPasswordFilter, WpDelayLoginFilter delayLoginFilter,
            SessionAttributeInterceptor sessionAttributeInterceptor) {
        // The collaborators are stored as they are; the constructor does no checks, and all wiring
        // happens later in filterChain, configureGlobal and addInterceptors.
        this.wpAuthenticationCsrfFilter = wpAuthenticationCsrfFilter;
        this.authenticationBasicFilter = authenticationBasicFilter;
        this.authenticationBeforeFilter = authenticationBeforeFilter;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.authenticationFailureHandler = authenticationFailureHandler;
        this.authenticationSuccessHandler = authenticationSuccessHandler;
        this.logoutSuccessHandler = logoutSuccessHandler;
        this.userService = userService;
        this.wpAuthenticationResetInterceptor = wpAuthenticationResetInterceptor;
        this.securityFilter = securityFilter;
        this.gatewayProvidedAuthenticationFilter = gatewayProvidedAuthenticationFilter;
        this.resetPasswordFilter = resetPasswordFilter;
        this.delayLoginFilter = delayLoginFilter;
        this.sessionAttributeInterceptor = sessionAttributeInterceptor;
    }

    /**
     * Create the filterChain used for this configuration
     *
     * @param http the http security to configure
     * @return the built security filter chain
     * @throws Exception if the configuration fails
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // The CSP frame-ancestors directive and the SAMEORIGIN frame option below both let only
        // pages from the same origin frame this app, covering browsers that honour either header.
        http.headers(headers -> headers.contentSecurityPolicy(csp -> csp
                .policyDirectives("frame-ancestors 'self'")
        ));
        http.headers(headers -> headers.frameOptions(frameOptions ->
                frameOptions.sameOrigin()
        ));

        http.authorizeHttpRequests(auth -> auth
                .requestMatchers("/actuator/**").denyAll()
                .requestMatchers(apiBaseUrl+"/customLoginMsg").permitAll()
                .requestMatchers(apiBaseUrl+"/**").authenticated()
                .requestMatchers("/notification/**").authenticated()
                .anyRequest().permitAll()
        )
        .exceptionHandling(exc -> exc.authenticationEntryPoint(authenticationEntryPoint))
        .formLogin(login -> login.loginPage("/")
                .loginProcessingUrl("/signin")
                .successHandler(authenticationSuccessHandler)
                .failureHandler(authenticationFailureHandler).permitAll())
        .addFilterBefore(authenticationBeforeFilter, UsernamePasswordAuthenticationFilter.class)
        .addFilterBefore(gatewayProvidedAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
        .addFilterBefore(delayLoginFilter, UsernamePasswordAuthenticationFilter.class)
        .addFilterAfter(resetPasswordFilter, BasicAuthenticationFilter.class)
        .logout(logout -> logout.logoutUrl("/logout")
                .logoutSuccessHandler(logoutSuccessHandler)
                .deleteCookies("JSESSIONID", "XSRF-TOKEN"))
        .httpBasic(Customizer.withDefaults())
        .addFilter(authenticationBasicFilter)
                .addFilterBefore(securityFilter, X509AuthenticationFilter.class)
                .sessionManagement(session -> session.sessionFixation().migrateSession()
                        .maximumSessions(maxSessions).sessionRegistry(sessionRegistry()));

        // With SSL enabled, plain-HTTP requests are redirected to HTTPS instead of being served.
        if (sslEnabled) {
            http.requiresChannel(channel -> channel.anyRequest().requiresSecure());
        }

        if (csrfEnabled) {
            // withHttpOnlyFalse lets browser scripts read the XSRF-TOKEN cookie so they can echo
            // the token back; this is the same cookie that logout deletes.
            http.csrf(csrf -> csrf.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                            .csrfTokenRequestHandler(new SpaCsrfTokenRequestHandler()))
                            .addFilterAfter(wpAuthenticationCsrfFilter, BasicAuthenticationFilter.class);
        }
        else {
            // Without this call, Spring Security's default CSRF protection would stay active, so
            // turning the property off needs an explicit disable.
            http.csrf(csrf -> csrf.disable());
        }

        // Hand the security setup over to the shared container
        SimpleHttpSecurityContainer.getInstance().setHttpSecurity(http);
        // The container receives the HttpSecurity before build() runs, together with the same
        // session limit used above and this configurer.
        SimpleHttpSecurityContainer.getInstance().setMaximumSessions(maxSessions);
        SimpleHttpSecurityContainer.getInstance().setHttpConfigurer(this);

        // Building freezes the configuration, so every change to http must come before this line.
        return http.build();
    }

    /**
     * Create Session Event publisher for Registry
     *
     * @return the session event publisher
     */
    @Bean
    public HttpSessionEventPublisher httpSessionEventPublisher() {

        // Publishes servlet session creation and destruction as Spring events, so the session
        // registry can drop ended sessions; otherwise expired sessions would still count toward
        // maxSessions.
        return new HttpSessionEventPublisher();
    }

    /**
     * Configure with authentication.
     *
     * @param auth the auth to use
     * @throws Exception if the configuration fails
     */
    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
        // Because this is a proxied @Configuration class, passwordEncoder() and sessionRegistry()
        // return the singleton beans. The user service therefore shares the same encoder and
        // registry as the filter chain.
        userService.setPasswordEncoder(passwordEncoder());
        userService.setSessionRegistry(sessionRegistry());
        // The same encoder is set on the builder, so hashes the user service creates can be
        // verified at login.
        auth.userDetailsService(new UserDetailsLocal(userService)).passwordEncoder(passwordEncoder());
    }

    /**
     * Creates the password encoder.
     *
     * @return a delegating encoder using bcrypt by default
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // This id is both the encoder key and the prefix on new hashes, which are stored as
        // "{bcrypt}" followed by the BCrypt hash.
        final String encoderType = "bcrypt";
        Map<String, PasswordEncoder> encoders = new HashMap<>();
        encoders.put(encoderType, new BCryptPasswordEncoder());
        DelegatingPasswordEncoder encoder = new DelegatingPasswordEncoder(encoderType, encoders);
        // Stored hashes without an {id} prefix are checked with BCrypt instead of failing with an
        // IllegalArgumentException.
        encoder.setDefaultPasswordEncoderForMatches(encoders.get(encoderType));
        return encoder;
    }

    /**
     * @return the session registry
     */
    @Bean
    public SessionRegistry sessionRegistry() {
        // Holds the live sessions for each user. The maximumSessions check in filterChain and the
        // user service both use this one instance.
        return new SessionRegistryImpl();
    }

    /**
     * Support evaluating security expressions in repository queries
     *
     * @return the security evaluation context extension
     */
    @Bean
    public SecurityEvaluationContextExtension securityEvaluationContextExtension() {
        // Lets Spring Data query annotations use security expressions such as principal in their
        // SpEL.
        return new SecurityEvaluationContextExtension();
    }

    /**
     * Retrieves the AuthenticationManager of this configuration.
     *
     * @param authenticationConfiguration the authentication configuration
     * @return the authentication manager
     * @throws Exception if the manager cannot be retrieved
     */
    @Bean
    public AuthenticationManager authenticationManager(AuthenticationConfiguration authenticationConfiguration)
            throws Exception {
        // Exposes the manager built from the global configuration as a bean, so other components
        // can authenticate through it.
        return authenticationConfiguration.getAuthenticationManager();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.springframework.web.servlet.config.annotation.WebMvcConfigurer#
     * addInterceptors(org.springframework.web.servlet.config.annotation.
     * InterceptorRegistry)
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Interceptors run in the order they are registered, so on every path this one's preHandle
        // runs before the session attribute interceptor's.
        registry.addInterceptor(wpAuthenticationResetInterceptor).addPathPatterns("/**");
        registry.addInterceptor(sessionAttributeInterceptor).addPathPatterns("/**");
    }
}
