package io.briletix.bpm.example;

import io.briletix.bpm.identity.plugin.CronIdentityProviderPlugin;
import io.briletix.bpm.identity.plugin.filter.CronAuthenticationTokenFilter;
import io.briletix.bpm.identity.plugin.filter.CronWebAuthenticationProvider;

import org.camunda.bpm.engine.rest.security.auth.ProcessEngineAuthenticationFilter;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * A host for the plug-in: the engine loads CronIdentityProviderPlugin, the token filter stands in front
 * of the Camunda webapp, and the REST API takes its user from Spring Security.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CronIdentityProviderPlugin cronIdentityProviderPlugin() {
        return new CronIdentityProviderPlugin();
    }

    /**
     * Ordered before the webapp's filters, so that its authentication filter reads what this one
     * stores in the session.
     */
    @Bean
    public FilterRegistrationBean<CronAuthenticationTokenFilter> cronAuthenticationTokenFilter() {
        FilterRegistrationBean<CronAuthenticationTokenFilter> registration =
                new FilterRegistrationBean<>(new CronAuthenticationTokenFilter());
        registration.addUrlPatterns("/camunda/api/*", "/camunda/app/*");
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<ProcessEngineAuthenticationFilter> processEngineAuthenticationFilter() {
        FilterRegistrationBean<ProcessEngineAuthenticationFilter> registration =
                new FilterRegistrationBean<>(new ProcessEngineAuthenticationFilter());
        registration.addUrlPatterns("/engine-rest/*");
        registration.addInitParameter("authentication-provider", CronWebAuthenticationProvider.class.getName());
        return registration;
    }

    /**
     * HTTP basic with every request permitted: a request without credentials reaches the REST API as
     * anonymousUser. The webapp has a CSRF check of its own.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http.authorizeRequests().anyRequest().permitAll()
                .and().httpBasic()
                .and().csrf().disable()
                .build();
    }
}
