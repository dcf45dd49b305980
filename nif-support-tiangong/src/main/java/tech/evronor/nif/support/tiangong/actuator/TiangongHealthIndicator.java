/*
 * Reports Tiangong server health to the actuator from the process-wide TiangongMetrics singleton,
 * attaching version, uptime, request, error and response time figures as details. The status
 * starts as UP and turns DOWN when more than 1000 requests are active, or when errors make up more
 * than half of all requests.
 */
package tech.evronor.nif.support.tiangong.actuator;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

import tech.evronor.nif.support.tiangong.connector.TiangongVersion;
import tech.evronor.nif.support.tiangong.monitor.TiangongMetrics;

/**
 * Tiangong 健康检查指标。
 *
 * <p>基于 {@link TiangongMetrics} 提供服务器运行状态信息。
 * 包括版本、运行时长、请求统计等。
 *
 * <p>健康状态判定规则：
 * <ul>
 *     <li>UP — 正常运行</li>
 *     <li>DOWN — 活跃请求数超过阈值（可能过载）或错误率过高</li>
 * </ul>
 *
 */
public class TiangongHealthIndicator implements HealthIndicator {

    @Override
    public Health health() {
        TiangongMetrics metrics = TiangongMetrics.getInstance();

        Health.Builder builder = Health.up()
                .withDetail("version", TiangongVersion.VERSION)
                .withDetail("uptime", metrics.getUptimeFormatted())
                .withDetail("uptimeMs", metrics.getUptimeMs())
                .withDetail("totalRequests", metrics.getTotalRequests())
                .withDetail("activeRequests", metrics.getActiveRequests())
                .withDetail("totalErrors", metrics.getTotalErrors())
                .withDetail("avgResponseTimeMs", metrics.getAvgResponseTimeMs())
                .withDetail("maxResponseTimeMs", metrics.getMaxResponseTimeMs());

        // Each counter is read separately, so the details and the status checks can come from
        // slightly different moments while requests are running.
        long activeRequests = metrics.getActiveRequests();
        long totalErrors = metrics.getTotalErrors();
        long totalRequests = metrics.getTotalRequests();

        // 错误率详情
        if (totalRequests > 0) {
            // Example: 3 errors out of 200 requests give "1.50%"; the detail is left out while no
            // request has been counted, which avoids dividing by zero.
            double errorRate = (double) totalErrors / totalRequests * 100.0;
            builder.withDetail("errorRate", String.format("%.2f%%", errorRate));
        }

        // 活跃请求过多（>1000）认为过载
        if (activeRequests > 1000) {
            return builder.down().build();
        }

        // 错误率超过 50% 认为异常
        if (totalRequests > 0 && totalErrors > totalRequests * 0.5) {
            // Example: 101 errors in 200 requests exceed 100 and report DOWN, while exactly 100
            // errors stay UP.
            return builder.down().build();
        }

        return builder.build();
    }
}
