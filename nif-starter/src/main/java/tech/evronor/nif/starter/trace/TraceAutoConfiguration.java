/*
 * Wires request tracing into a servlet web app: a trace id generator feeds a filter that can echo
 * the id in response headers, and a WebMvcConfigurer registers an interceptor for every path. Each
 * bean backs off when the application defines its own, the configurer by name and the others by
 * type, so a custom generator is picked up by the default filter.
 */
package tech.evronor.nif.starter.trace;

import org.jspecify.annotations.NonNull;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.evronor.nif.trace.filter.TraceFilter;
import tech.evronor.nif.trace.interceptor.TraceInterceptor;
import tech.evronor.nif.trace.service.TraceIdGenerator;

/**
 * On unless nif.trace.enabled is set to something other than true; a missing property counts as
 * enabled.
 */
@Configuration
@EnableConfigurationProperties(TraceProperties.class)
@ConditionalOnProperty(prefix = "nif.trace", name = "enabled", havingValue = "true",
        matchIfMissing = true)
public class TraceAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    TraceFilter traceFilter(TraceProperties properties, TraceIdGenerator traceIdGenerator) {
        // The generator bean in the context: this one or the application's own, under any name.
        return new TraceFilter(traceIdGenerator, properties.isIncludeInResponse());
    }

    /**
     * The configurer below registers whichever TraceInterceptor bean exists, so one supplied by
     * the application takes this one's place in the chain.
     */
    @Bean
    @ConditionalOnMissingBean
    TraceInterceptor traceInterceptor() {
        return new TraceInterceptor();
    }

    @Bean
    @ConditionalOnMissingBean
    TraceIdGenerator traceIdGenerator() {
        return new TraceIdGenerator.DefaultTraceIdGenerator();
    }

    /**
     * Only a bean of the same name replaces this one; other WebMvcConfigurer beans do not.
     */
    @Bean
    @ConditionalOnMissingBean(name = "traceWebMvcConfigurer")
    WebMvcConfigurer traceWebMvcConfigurer(@NonNull TraceInterceptor traceInterceptor) {
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(@NonNull InterceptorRegistry registry) {
                registry.addInterceptor(traceInterceptor).addPathPatterns("/**");
            }
        };
    }
}
