/*
 * Registers Micrometer meters for each Druid data source in the map, tagged with the map key as
 * name. Gauges read current pool sizes and limits, and function counters read running totals. Both
 * are sampled from the data source whenever the registry reads them, not copied at bind time.
 */
package tech.evronor.nif.starter.monitor.metrics.druid;

import com.alibaba.druid.pool.DruidDataSource;

import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Map;
import java.util.function.ToDoubleFunction;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;

/**
 * Druid 连接池 Metrics：每个数据源的连接池数据，以 name 标签区分数据源。
 */
@RequiredArgsConstructor
public class DruidMetrics implements MeterBinder {

    private static final String PREFIX = "druid.connections.";

    /**
     * Keys become the name tag and are unique, so each data source gets its own series; an empty
     * map registers no meters.
     */
    private final Map<String, DruidDataSource> dataSources;

    @Override
    public void bindTo(@NonNull MeterRegistry registry) {
        dataSources.forEach((name, dataSource) -> {
            Tags tags = Tags.of("name", name);
            // Each entry registers five gauges and five counters under the druid.connections.
            // prefix, e.g. druid.connections.active with tag name=primary for the key primary.
            gauge(registry, "active", "活跃连接数", dataSource, tags, DruidDataSource::getActiveCount);
            gauge(registry, "idle", "空闲连接数", dataSource, tags, DruidDataSource::getPoolingCount);
            gauge(registry, "max", "最大连接数", dataSource, tags, DruidDataSource::getMaxActive);
            gauge(registry, "min", "最小空闲连接数", dataSource, tags, DruidDataSource::getMinIdle);
            gauge(registry, "pending", "等待连接的线程数", dataSource, tags, DruidDataSource::getWaitThreadCount);
            // These five are registered as FunctionCounter, so Micrometer treats their values as
            // cumulative totals rather than current levels.
            counter(registry, "connect", "获取连接次数", dataSource, tags, DruidDataSource::getConnectCount);
            counter(registry, "close", "归还连接次数", dataSource, tags, DruidDataSource::getCloseCount);
            counter(registry, "created", "创建物理连接次数", dataSource, tags, DruidDataSource::getCreateCount);
            counter(registry, "destroyed", "关闭物理连接次数", dataSource, tags, DruidDataSource::getDestroyCount);
            counter(registry, "errors", "获取连接出错次数", dataSource, tags, DruidDataSource::getErrorCount);
        });
    }

    private static void gauge(MeterRegistry registry, String name, String description, DruidDataSource dataSource,
                              Tags tags, ToDoubleFunction<DruidDataSource> value) {
        // The gauge keeps the data source and the function, not a value, so each read shows the
        // pool's state at that moment.
        Gauge.builder(PREFIX + name, dataSource, value).description(description).tags(tags).register(registry);
    }

    private static void counter(MeterRegistry registry, String name, String description, DruidDataSource dataSource,
                                Tags tags, ToDoubleFunction<DruidDataSource> value) {
        FunctionCounter.builder(PREFIX + name, dataSource, value).description(description).tags(tags).register(registry);
    }
}
