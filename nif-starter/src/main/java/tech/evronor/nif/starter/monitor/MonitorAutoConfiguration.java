/*
 * Spring Boot auto-configuration that registers monitoring beans, each behind its own conditions.
 * When a Druid data source bean exists and nif.monitor.druid.enabled is true, it adds a Druid
 * StatFilter, per-pool metrics and pool metadata. A REST-based health checker feeds an optional
 * inter-service chain health indicator, and an HTTP connection pool metrics binder is added when a
 * pooling connection manager exists. A client IP resolver and an actuator access filter,
 * registered on configured URL paths, are built from the security section of the injected
 * properties.
 */
package tech.evronor.nif.starter.monitor;

import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;

import jakarta.servlet.Filter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceUnwrapper;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

import tech.evronor.nif.starter.monitor.filter.ActuatorFilter;
import tech.evronor.nif.starter.monitor.health.ChainHealthIndicator;
import tech.evronor.nif.starter.monitor.health.HealthChecker;
import tech.evronor.nif.starter.monitor.metrics.druid.DruidDataSourcePoolMetadata;
import tech.evronor.nif.starter.monitor.metrics.druid.DruidMetrics;
import tech.evronor.nif.starter.monitor.metrics.http.PoolingHttpClientConnectionManagerMetricsBinder;
import tech.evronor.nif.utils.ClientIpResolver;

/**
 * 监控组件自动装配类
 *
 */
@AutoConfiguration
@RequiredArgsConstructor
@EnableConfigurationProperties(MonitorConfigurationProperties.class)
public class MonitorAutoConfiguration {

    /**
     * Bound monitoring properties, read when building the chain indicator, the IP resolver, the
     * actuator filter and the filter registration.
     */
    private final MonitorConfigurationProperties config;

    /**
     * Suffix stripped from data source bean names by getDataSourceName to form the names passed to
     * DruidMetrics.
     */
    private static final String DATASOURCE_SUFFIX = "dataSource";

    @Bean
    @ConditionalOnBean(com.alibaba.druid.pool.DruidDataSource.class)
    @ConditionalOnClass(com.alibaba.druid.filter.stat.StatFilter.class)
    @ConditionalOnExpression("${nif.monitor.druid.enabled:false}")
    @ConditionalOnMissingBean
    StatFilter statFilter() {
      return new StatFilter();
    }


    /**
     * 添加Druid连接池Metrics采集
     */
    @Bean
    @ConditionalOnBean(com.alibaba.druid.pool.DruidDataSource.class)
    @ConditionalOnExpression("${nif.monitor.druid.enabled:false}")
    DruidMetrics druidMetrics(final ObjectProvider<Map<String, DataSource>> dataSourcesProvider) {
        // Map of every DataSource bean keyed by bean name; falls back to an empty map when none is
        // available, so the loop simply does nothing.
        Map<String, DataSource> dataSourceMap = dataSourcesProvider.getIfAvailable(HashMap::new);
        Map<String, DruidDataSource> druidDataSourceMap = new HashMap<>(2);
        dataSourceMap.forEach((name, dataSource) -> {
            if (dataSource != null) {
                // Unwrapping reaches a Druid pool hidden behind a wrapper or proxy; it yields null
                // for pools of any other type, and those are skipped.
                DruidDataSource druidDataSource = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
                Optional.ofNullable(druidDataSource).ifPresent(dd -> druidDataSourceMap.put(getDataSourceName(name), dd));
            }
        });
        // Returning null from a bean method registers no usable DruidMetrics bean when none of the
        // data sources is Druid.
        return druidDataSourceMap.isEmpty() ? null : new DruidMetrics(druidDataSourceMap);
    }

    private static String getDataSourceName(final String beanName) {
        // Case-insensitive match, e.g. "orderDataSource" becomes "order" and "userDATASOURCE"
        // becomes "user", while a bean named exactly "dataSource" is kept whole because its length
        // is not greater than the suffix.
        if (beanName.length() > DATASOURCE_SUFFIX.length() && StringUtils.endsWithIgnoreCase(beanName, DATASOURCE_SUFFIX)) {
            return beanName.substring(0, beanName.length() - DATASOURCE_SUFFIX.length());
        }
        return beanName;
    }

    /**
     * 添加druid PoolMetadata
     */
    @Bean
    @ConditionalOnBean(DruidDataSource.class)
    @ConditionalOnExpression("${nif.monitor.druid.enabled:false}")
    DataSourcePoolMetadataProvider dataSourcePoolMetadataProvider() {
        // Called once per data source; returning null for non-Druid pools lets other metadata
        // providers handle them.
        return dataSource -> {
            DruidDataSource druidDataSource = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
            return druidDataSource == null ? null : new DruidDataSourcePoolMetadata(druidDataSource);
        };
    }


    /**
     * 链路健康检测工具
     */
    @Bean
    @ConditionalOnBean(value = RestTemplate.class)
    HealthChecker healthChecker(final RestTemplate restTemplate) {
        return new HealthChecker(restTemplate);
    }

    /**
     * 服务间链路健康检测
     */
    @Bean
    @ConditionalOnExpression("${nif.monitor.chain.enabled:false}")
    ChainHealthIndicator chainHealthIndicator(final HealthChecker healthChecker) {
        // Uses the configured target service list and check interval together with the shared
        // checker.
        return new ChainHealthIndicator(config.getChain().getServices(), config.getInterval(), healthChecker);
    }


    /**
     * HTTP 连接池监控
     */
    @Bean
    @ConditionalOnBean(value = PoolingHttpClientConnectionManager.class)
    @ConditionalOnExpression("${nif.monitor.http.enabled:false}")
    PoolingHttpClientConnectionManagerMetricsBinder
    httpClientConnectionManagerMetricsBinder(@NonNull PoolingHttpClientConnectionManager manager) {
        return new PoolingHttpClientConnectionManagerMetricsBinder(manager, "default", "default");
    }


    /**
     * 客户端IP解析器
     */
    @Bean
    ClientIpResolver clientIpResolver() {
        MonitorConfigurationProperties.Security security = config.getSecurity();
        // Whether forwarded headers are honoured and which proxy addresses are trusted both come
        // from the security section.
        return new ClientIpResolver(security.isTrustForwardedHeader(), security.getTrustedProxies());
    }

    /**
     * 返回ActuatorFilter
     */
    @Bean
    @ConditionalOnExpression("${nif.monitor.security.enabled:true}")
    ActuatorFilter actuatorFilter() {
        // The direct clientIpResolver() call builds a resolver from the same security settings as
        // the resolver bean, alongside the IP whitelist and the private-network allowance.
        return new ActuatorFilter(config.getSecurity().getIpWhitelist(), config.getSecurity().isAllowPrivate(), clientIpResolver());
    }

    /**
     * 注册Filter
     */
    @Bean
    @ConditionalOnExpression("${nif.monitor.security.enabled:true}")
    FilterRegistrationBean<Filter> registerAuthFilter(@NonNull final ActuatorFilter actuatorFilter) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter(actuatorFilter);
        String[] paths = config.getSecurity().getPaths();
        // When no paths are configured, no URL patterns are added, and Spring Boot then maps the
        // filter to all requests.
        Optional.ofNullable(paths).ifPresent(registration::addUrlPatterns);
        registration.setName("actuatorFilter");
        // Order 1 places this filter early in the servlet filter chain, ahead of registrations
        // with higher order values.
        registration.setOrder(1);
        return registration;
    }

}
