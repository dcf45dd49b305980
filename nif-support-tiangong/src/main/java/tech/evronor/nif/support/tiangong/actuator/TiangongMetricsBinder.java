/*
 * Publishes Tiangong's internal counters, plus JVM heap and thread readings, to a Micrometer
 * registry as gauges. Each gauge holds a reference to either the TiangongMetrics singleton or a
 * platform MXBean and calls its getter every time the registry samples, so the values are live
 * rather than captured at bind time. Cumulative totals are exposed as gauges too, so they report
 * the current count and leave any rate calculation to the monitoring side. The binder holds no
 * state beyond the singleton reference.
 */
package tech.evronor.nif.support.tiangong.actuator;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;

import tech.evronor.nif.support.tiangong.monitor.TiangongMetrics;

/**
 * Tiangong Micrometer 指标绑定器。
 *
 * <p>将内部 {@link TiangongMetrics} 指标桥接到 Micrometer MeterRegistry，
 * 使指标可以被 Prometheus、Datadog 等监控系统采集。
 *
 * <p>注册的指标列表：
 * <ul>
 *     <li>{@code tiangong.requests.total} — 总请求数</li>
 *     <li>{@code tiangong.requests.active} — 活跃请求数</li>
 *     <li>{@code tiangong.requests.errors.total} — 错误总数</li>
 *     <li>{@code tiangong.requests.avg.response.time} — 平均响应时间 (ms)</li>
 *     <li>{@code tiangong.requests.max.response.time} — 最大响应时间 (ms)</li>
 *     <li>{@code tiangong.bytes.sent.total} — 总发送字节数</li>
 *     <li>{@code tiangong.bytes.received.total} — 总接收字节数</li>
 *     <li>{@code tiangong.uptime.ms} — 运行时长 (ms)</li>
 *     <li>{@code tiangong.requests.error.rate} — 请求错误率 (%)</li>
 *     <li>{@code jvm.memory.tiangong.heap.used} — 堆内存使用量</li>
 *     <li>{@code jvm.memory.tiangong.heap.max} — 堆内存最大值</li>
 *     <li>{@code jvm.threads.tiangong.count} — 当前线程数</li>
 *     <li>{@code jvm.threads.tiangong.peak} — 峰值线程数</li>
 * </ul>
 *
 */
public class TiangongMetricsBinder implements MeterBinder {

    /** Tiangong 内部指标引用 */
    private final TiangongMetrics tiangongMetrics = TiangongMetrics.getInstance();

    /**
     * Registers thirteen gauges under fixed names. Micrometer returns the existing meter for a
     * repeated name, so binding twice to the same registry does not create duplicates.
     */
    @Override
    public void bindTo(MeterRegistry registry) {
        // 请求统计
        Gauge.builder("tiangong.requests.total", tiangongMetrics, TiangongMetrics::getTotalRequests)
                .description("Total number of requests processed by Tiangong")
                .register(registry);

        // Reads the same counter that the web server's graceful shutdown polls to decide whether
        // requests are still running.
        Gauge.builder("tiangong.requests.active", tiangongMetrics, TiangongMetrics::getActiveRequests)
                .description("Number of currently active requests")
                .register(registry);

        Gauge.builder("tiangong.requests.errors.total", tiangongMetrics, TiangongMetrics::getTotalErrors)
                .description("Total number of request errors")
                .register(registry);

        // 响应时间
        Gauge.builder("tiangong.requests.avg.response.time", tiangongMetrics, TiangongMetrics::getAvgResponseTimeMs)
                .description("Average response time in milliseconds")
                .register(registry);

        Gauge.builder("tiangong.requests.max.response.time", tiangongMetrics, TiangongMetrics::getMaxResponseTimeMs)
                .description("Maximum response time in milliseconds")
                .register(registry);

        // 流量统计
        Gauge.builder("tiangong.bytes.sent.total", tiangongMetrics, TiangongMetrics::getTotalBytesSent)
                .description("Total bytes sent")
                .register(registry);

        Gauge.builder("tiangong.bytes.received.total", tiangongMetrics, TiangongMetrics::getTotalBytesReceived)
                .description("Total bytes received")
                .register(registry);

        // 运行时长
        Gauge.builder("tiangong.uptime.ms", tiangongMetrics, TiangongMetrics::getUptimeMs)
                .description("Server uptime in milliseconds")
                .register(registry);

        // 请求错误率
        Gauge.builder("tiangong.requests.error.rate", tiangongMetrics, m -> {
            // Example: 5 errors in 400 requests give 1.25; with no requests the gauge returns 0.0
            // instead of dividing by zero. Unlike the health indicator's formatted string, this is
            // a plain number, so it can be graphed directly.
            long total = m.getTotalRequests();
            return total == 0 ? 0.0 : (double) m.getTotalErrors() / total * 100.0;
        })
                .description("Request error rate percentage")
                .register(registry);

        // JVM 内存（Tiangong 进程）
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Heap usage is fetched fresh on every sample; the lambda keeps only the MXBean, not a
        // usage snapshot.
        Gauge.builder("jvm.memory.tiangong.heap.used", memoryBean,
                        b -> b.getHeapMemoryUsage().getUsed())
                .description("JVM heap memory used")
                .register(registry);

        // getMax() returns -1 when the heap maximum is undefined, and the gauge passes that value
        // through unchanged.
        Gauge.builder("jvm.memory.tiangong.heap.max", memoryBean,
                        b -> b.getHeapMemoryUsage().getMax())
                .description("JVM heap memory max")
                .register(registry);

        // JVM 线程
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Counts every live JVM thread, including the boss, worker and pool threads the web server
        // creates, not only Tiangong's own.
        Gauge.builder("jvm.threads.tiangong.count", threadBean, ThreadMXBean::getThreadCount)
                .description("Current thread count")
                .register(registry);

        // The peak covers the whole JVM since start or the last peak reset, so it only falls when
        // something resets it through ThreadMXBean.
        Gauge.builder("jvm.threads.tiangong.peak", threadBean, ThreadMXBean::getPeakThreadCount)
                .description("Peak thread count")
                .register(registry);
    }
}
