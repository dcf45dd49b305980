/*
 * Adds XSS handling at three points when nif.xss.enabled is true or unset: Jackson reading and
 * writing of String values, Nutz Json type handling, and a web data binder plus a Spring MVC
 * interceptor on every path. blockOnDetection is passed to the deserializer and the binder. The
 * enabled flag and the exclude patterns go to the interceptor.
 */
package tech.evronor.nif.starter.xss;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.json.Json;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.evronor.nif.web.xss.escaper.JsonStringLikeXssHandler;
import tech.evronor.nif.web.xss.escaper.XssInitBinder;
import tech.evronor.nif.web.xss.escaper.XssJsonDeserializer;
import tech.evronor.nif.web.xss.escaper.XssJsonSerializer;
import tech.evronor.nif.web.xss.interceptor.XssInterceptor;

import tools.jackson.databind.module.SimpleModule;

@AutoConfiguration
@ConditionalOnExpression("${nif.xss.enabled:true}")
@EnableConfigurationProperties(XSSConfigurationProperties.class)
@RequiredArgsConstructor
public class JsonXSSConfig implements WebMvcConfigurer {

    private final XSSConfigurationProperties config;

    @Bean
    JsonMapperBuilderCustomizer xssJsonMapperCustomizer() {
        // The module registers String-typed handlers, so String values that mappers built with
        // this customizer read or write pass through these two classes.
        return builder -> builder.addModule(new SimpleModule()
                .addSerializer(String.class, new XssJsonSerializer())
                .addDeserializer(String.class, new XssJsonDeserializer(config.isBlockOnDetection()))
        );
    }

    @PostConstruct
    public void initNutzJson() {
        // addTypeHandler is a static call, so the handler is registered with Nutz Json itself
        // rather than held by this bean. The registration runs once per construction of this
        // configuration.
        Json.addTypeHandler(new JsonStringLikeXssHandler());
    }

    @Bean
    XssInitBinder xssInitBinder() {
        return new XssInitBinder(config.isBlockOnDetection());
    }

    @Override
    public void addInterceptors(@NonNull InterceptorRegistry registry) {
        List<String> patterns = new ArrayList<>();
        patterns.add("/**");
        XssInterceptor interceptor = new XssInterceptor(config.isEnabled(), config.getPathExcludePatterns());
        // Integer.MAX_VALUE places this interceptor after every interceptor registered with a
        // lower order value.
        registry.addInterceptor(interceptor).addPathPatterns(patterns).order(Integer.MAX_VALUE);
    }
}
