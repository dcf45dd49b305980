/*
 * Holds process-wide request statistics in one lazily created singleton that onRequestStart and
 * onRequestEnd feed and the monitoring endpoints and JMX bean read. onRequestStart is meant to be
 * called once when a request begins and onRequestEnd once when it finishes; the active count only
 * balances when the two are paired. Counters use LongAdder so concurrent updates do not contend,
 * the maximum uses a compare-and-set loop, and reads sum the adders without locking.
 */
package tech.evronor.nif.support.tiangong.monitor;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * 监控指标收集器，使用 LongAdder 实现高并发计数。
 */
public class TiangongMetrics {

    /**
     * volatile so a thread that sees a non-null instance in the unlocked check also sees its fully
     * built fields.
     */
    private static volatile TiangongMetrics instance;

    private final LongAdder totalRequests = new LongAdder();
    private final LongAdder activeRequests = new LongAdder();
    private final LongAdder totalErrors = new LongAdder();
    private final LongAdder totalBytesSent = new LongAdder();
    private final LongAdder totalBytesReceived = new LongAdder();
    private final AtomicLong maxResponseTimeMs = new AtomicLong(0);
    private final LongAdder totalResponseTimeMs = new LongAdder();

    /**
     * An AtomicLong rather than a final long so reset can move the uptime origin.
     */
    private final AtomicLong startTime = new AtomicLong(System.currentTimeMillis());

    private TiangongMetrics() {
    }

    public static TiangongMetrics getInstance() {
        if (instance == null) {
            synchronized (TiangongMetrics.class) {
                if (instance == null) {
                    instance = new TiangongMetrics();
                }
            }
        }
        return instance;
    }

    public void onRequestStart() {
        totalRequests.increment();
        activeRequests.increment();
    }

    public void onRequestEnd(long responseTimeMs, long bytesSent, long bytesReceived, boolean isError) {
        activeRequests.decrement();
        totalResponseTimeMs.add(responseTimeMs);
        totalBytesSent.add(bytesSent);
        totalBytesReceived.add(bytesReceived);

        if (isError) {
            totalErrors.increment();
        }

        // 更新最大响应时间
        long currentMax = maxResponseTimeMs.get();
        // Retries until this time is stored or another thread has stored one at least as large:
        // with the max at 120, a 150 ms request swaps in 150, but if a concurrent update raised it
        // to 200 first, the reread ends the loop.
        while (responseTimeMs > currentMax) {
            if (maxResponseTimeMs.compareAndSet(currentMax, responseTimeMs)) {
                break;
            }
            currentMax = maxResponseTimeMs.get();
        }
    }

    public long getTotalRequests() {
        return totalRequests.sum();
    }

    public long getActiveRequests() {
        return activeRequests.sum();
    }

    public long getTotalErrors() {
        return totalErrors.sum();
    }

    public long getTotalBytesSent() {
        return totalBytesSent.sum();
    }

    public long getTotalBytesReceived() {
        return totalBytesReceived.sum();
    }

    public long getMaxResponseTimeMs() {
        return maxResponseTimeMs.get();
    }

    public long getAvgResponseTimeMs() {
        long total = totalRequests.sum();
        if (total == 0) {
            return 0;
        }
        // Integer division truncates: 2500 ms over 3 requests gives 833.
        return totalResponseTimeMs.sum() / total;
    }

    public long getUptimeMs() {
        return System.currentTimeMillis() - startTime.get();
    }

    public long getStartTime() {
        return startTime.get();
    }

    /**
     * 格式化 uptime 显示
     */
    public String getUptimeFormatted() {
        // For 90061000 ms this gives 90061 s, 1501 m, 25 h and 1 d, so "1d 1h 1m"; the day form
        // drops seconds, and anything under a minute, such as 59999 ms, prints as "59s".
        long uptimeMs = System.currentTimeMillis() - startTime.get();
        long seconds = uptimeMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h " + (minutes % 60) + "m";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m " + (seconds % 60) + "s";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        }
        return seconds + "s";
    }

    /**
     * 重置所有指标。The active request count is left as it is: requests still in progress end
     * after the reset and count themselves down.
     */
    public void reset() {
        totalRequests.reset();
        totalErrors.reset();
        totalBytesSent.reset();
        totalBytesReceived.reset();
        maxResponseTimeMs.set(0);
        totalResponseTimeMs.reset();
        // Uptime restarts here, so after a reset it measures time since the reset, not since
        // startup.
        startTime.set(System.currentTimeMillis());
    }
}
