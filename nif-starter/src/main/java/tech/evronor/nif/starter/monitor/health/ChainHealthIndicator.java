/*
 * Reports one combined health result for all configured downstream services, caching it and
 * reusing it until the interval has passed since the last full check.
 */
package tech.evronor.nif.starter.monitor.health;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.boot.health.contributor.Status;

/**
 * 服务间链路健康指标。
 *
 * <p>逐个检测下游服务的健康检查地址，每个服务的状态写入详情；全部为 UP 时为 UP，否则为 DOWN。
 * 检测结果缓存 interval 秒，避免每次访问健康端点都访问下游。
 */
public class ChainHealthIndicator implements HealthIndicator {

    private final Map<String, String> services;
    private final long intervalNanos;
    private final HealthChecker healthChecker;

    private volatile Health cached;
    private volatile long checkedAt;

    public ChainHealthIndicator(Map<String, String> services, long interval, HealthChecker healthChecker) {
        // A null map counts as no services, which yields UP with no details.
        this.services = services == null ? Map.of() : services;
        // Seconds become nanoseconds, e.g. 30 becomes 30_000_000_000. With 0 the age test below is
        // never true, so every call checks again.
        this.intervalNanos = TimeUnit.SECONDS.toNanos(interval);
        this.healthChecker = healthChecker;
    }

    @Override
    public Health health() {
        Health last = cached;
        if (last != null && System.nanoTime() - checkedAt < intervalNanos) {
            return last;
        }
        Health.Builder builder = Health.up();
        services.forEach((name, url) -> {
            Status status = healthChecker.check(url);
            builder.withDetail(name, Map.of("url", url, "status", status.getCode()));
            // Any status other than UP, such as DOWN or a custom code, turns the whole result
            // DOWN, while the details keep each service's own status.
            if (!Status.UP.equals(status)) {
                builder.down();
            }
        });
        Health health = builder.build();
        // The time is taken after all checks, so the interval counts from the end of the round.
        checkedAt = System.nanoTime();
        cached = health;
        return health;
    }
}
