/*
 * Publishes Micrometer gauges for one HttpClient 5 pooled connection manager, all named under
 * httpcomponents.httpclient.pool. and tagged with httpclient and pool. Totals come from
 * getTotalStats on every sample, so they follow the pool as it changes.
 */
package tech.evronor.nif.starter.monitor.metrics.http;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.function.ToDoubleFunction;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.jspecify.annotations.NonNull;

/**
 * HttpClient5 连接池 Metrics：连接池总体的最大、租用、空闲、等待数及单路由默认上限。
 * 指标带 httpclient（连接池名称）与 pool 两个标签。
 */
public class PoolingHttpClientConnectionManagerMetricsBinder implements MeterBinder {

    private static final String PREFIX = "httpcomponents.httpclient.pool.";

    private final PoolingHttpClientConnectionManager connectionManager;
    private final Tags tags;

    /**
     * @param connectionManager 连接池
     * @param name 连接池名称（httpclient 标签）
     * @param pool pool 标签
     */
    public PoolingHttpClientConnectionManagerMetricsBinder(PoolingHttpClientConnectionManager connectionManager,
                                                           String name, String pool) {
        this.connectionManager = connectionManager;
        // These base tags are shared by every gauge; e.g. the name api and the pool main give
        // httpclient=api and pool=main.
        this.tags = Tags.of("httpclient", name, "pool", pool);
    }

    @Override
    public void bindTo(@NonNull MeterRegistry registry) {
        gauge(registry, "total.max", "最大连接数", Tags.empty(), m -> m.getTotalStats().getMax());
        // total.connections is registered twice, told apart only by the state tag, leased or
        // available, so the two series share one meter name.
        gauge(registry, "total.connections", "租用中的连接数", Tags.of("state", "leased"),
                m -> m.getTotalStats().getLeased());
        gauge(registry, "total.connections", "空闲的连接数", Tags.of("state", "available"),
                m -> m.getTotalStats().getAvailable());
        gauge(registry, "total.pending", "等待连接的请求数", Tags.empty(), m -> m.getTotalStats().getPending());
        // This per-route default limit comes from the manager itself, not from the pool totals.
        gauge(registry, "route.max.default", "单路由默认最大连接数", Tags.empty(),
                PoolingHttpClientConnectionManager::getDefaultMaxPerRoute);
    }

    private void gauge(MeterRegistry registry, String name, String description, Tags extra,
                       ToDoubleFunction<PoolingHttpClientConnectionManager> value) {
        Gauge.builder(PREFIX + name, connectionManager, value)
                .description(description)
                .tags(tags.and(extra))
                .register(registry);
    }
}
