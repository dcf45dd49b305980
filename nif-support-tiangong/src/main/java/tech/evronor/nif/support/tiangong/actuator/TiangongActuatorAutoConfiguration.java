/*
 * Spring Boot auto-configuration that adds a Tiangong health indicator and a Micrometer binder,
 * each only when the application has not defined its own bean of that type. It applies only when
 * both the health contributor API and Micrometer are on the classpath, and when the
 * actuator-integration property is absent or true. Ordering it after the metrics and health
 * auto-configurations lets their infrastructure be set up first.
 */
package tech.evronor.nif.support.tiangong.actuator;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.health.autoconfigure.contributor.HealthContributorAutoConfiguration;
import org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.micrometer.metrics.autoconfigure.MetricsAutoConfiguration;
import org.springframework.context.annotation.Bean;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;

/**
 * Tiangong Actuator 集成自动配置。
 *
 * <p>提供 Tiangong 特有的健康检查和指标绑定。
 *
 * <p>启用条件：
 * <ul>
 *     <li>classpath 中存在 spring-boot-health API 和 Micrometer API</li>
 *     <li>配置属性 {@code server.tiangong.monitoring.actuator-integration=true}（默认开启）</li>
 * </ul>
 *
 */
@AutoConfiguration(after = {MetricsAutoConfiguration.class, CompositeMeterRegistryAutoConfiguration.class, HealthContributorAutoConfiguration.class})
@ConditionalOnClass(name = {"org.springframework.boot.health.contributor.HealthIndicator", "io.micrometer.core.instrument.MeterRegistry"})
@ConditionalOnProperty(name = "server.tiangong.monitoring.actuator-integration", havingValue = "true", matchIfMissing = true)
public class TiangongActuatorAutoConfiguration {

    /**
     * 注册 Tiangong 健康检查指标。
     */
    @Bean
    @ConditionalOnMissingBean
    TiangongHealthIndicator tiangongHealthIndicator(TiangongProperties properties) {
        // Spring must supply a TiangongProperties bean for this method to run; the indicator
        // itself takes no arguments and reads TiangongMetrics directly.
        return new TiangongHealthIndicator();
    }

    /**
     * 注册 Tiangong Micrometer 指标绑定。
     */
    @Bean
    @ConditionalOnMissingBean
    TiangongMetricsBinder tiangongMetricsBinder(TiangongProperties properties) {
        // Spring Boot's metrics auto-configuration binds MeterBinder beans to the meter
        // registries, which is how bindTo gets called.
        return new TiangongMetricsBinder();
    }
}
