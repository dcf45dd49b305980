/*
 * Tracks which thread is serving which request and, from one daemon scheduler thread, periodically
 * logs a warning with the stack of any thread whose current request has run past the threshold,
 * escalating to errors once it passes twice the threshold. Start and end calls must come from the
 * same thread, because entries are keyed by the calling thread. One shared instance is held
 * statically; start replaces it after shutting the previous one down.
 */
package tech.evronor.nif.support.tiangong.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and logs warning when a worker thread has been processing
 * the same request for too long (stuck thread detection).
 *
 * <p>Usage:
 * <pre>{@code
 * // Start with 60s threshold, check every 10s
 * var detector = StuckThreadDetectionService.start(60000, 10000);
 *
 * // In request handler:
 * detector.recordRequestStart(requestUri, remoteAddress);
 * try {
 *     // process request...
 * } finally {
 *     detector.recordRequestEnd();
 * }
 * }</pre>
 */
public class StuckThreadDetectionService {

    private static final Logger log = LoggerFactory.getLogger(StuckThreadDetectionService.class);

    /**
     * Read and replaced only inside the two synchronized static factory methods.
     */
    private static StuckThreadDetectionService INSTANCE;

    private final long thresholdMs;
    private final ScheduledExecutorService scheduler;
    private final Map<Thread, RequestInfo> activeRequests = new ConcurrentHashMap<>();
    /**
     * Marks threads whose first warning has been logged, so each stalled request is warned about
     * once; a thread's mark is cleared when it starts or ends a request.
     */
    private final Map<Thread, Boolean> reportedStuckThreads = new ConcurrentHashMap<>();

    private StuckThreadDetectionService(long thresholdMs, long checkIntervalMs) {
        this.thresholdMs = thresholdMs;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tiangong-stuck-thread-detector");
            t.setDaemon(true);
            return t;
        });
        // The first check runs after one interval, then once per interval; with a 10000 ms
        // interval and a 60000 ms threshold, a stalled request is reported between 60 s and 70 s
        // after it started.
        this.scheduler.scheduleAtFixedRate(this::check, checkIntervalMs, checkIntervalMs,
            TimeUnit.MILLISECONDS);
        log.info("StuckThreadDetection started (threshold={}ms, checkInterval={}ms)", thresholdMs, checkIntervalMs);
    }

    public static synchronized StuckThreadDetectionService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new StuckThreadDetectionService(60000, 10000);
        }
        return INSTANCE;
    }

    public static synchronized StuckThreadDetectionService start(long thresholdMs, long checkIntervalMs) {
        if (INSTANCE != null) {
            // Shutting down clears the old maps too, so requests recorded on the old instance are
            // not tracked by the new one.
            INSTANCE.shutdown();
        }
        INSTANCE = new StuckThreadDetectionService(thresholdMs, checkIntervalMs);
        return INSTANCE;
    }

    /**
     * Call at the start of request processing.
     */
    public void recordRequestStart(String requestUri, String remoteAddress) {
        Thread t = Thread.currentThread();
        activeRequests.put(t, new RequestInfo(requestUri, remoteAddress, System.currentTimeMillis()));
        // Clearing the mark lets a later stall of this thread's new request be warned about again.
        reportedStuckThreads.remove(t);
    }

    /**
     * Call when request processing finishes (normal or exception).
     */
    public void recordRequestEnd() {
        Thread t = Thread.currentThread();
        activeRequests.remove(t);
        reportedStuckThreads.remove(t);
    }

    private void check() {
        long now = System.currentTimeMillis();
        for (Map.Entry<Thread, RequestInfo> entry : activeRequests.entrySet()) {
            Thread t = entry.getKey();
            RequestInfo info = entry.getValue();
            long elapsed = now - info.startTime;

            if (elapsed >= thresholdMs) {
                // putIfAbsent makes the first-report decision atomic against concurrent end or
                // start calls removing the mark.
                boolean alreadyReported = reportedStuckThreads.putIfAbsent(t, Boolean.TRUE) != null;
                if (!alreadyReported) {
                    log.warn("Stuck thread detected! thread={}, uri={}, remote={}, elapsed={}ms, stack=\n{}",
                        t.getName(), info.requestUri, info.remoteAddress, elapsed,
                        stackTraceToString(t.getStackTrace()));
                    // Skipping ahead means the error can only appear on a later check, never in
                    // the same pass as the warning.
                    continue;
                }
                // With a 60000 ms threshold, a request warned at 65000 ms logs this error on every
                // check from 120000 ms onward while it stays active.
                if (elapsed >= thresholdMs * 2) {
                    // Already reported but still stuck — log again at higher level
                    log.error("Thread still stuck! thread={}, uri={}, elapsed={}ms (may need investigation)",
                        t.getName(), info.requestUri, elapsed);
                }
            }
        }
    }

    private String stackTraceToString(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : stackTrace) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }

    public int getActiveRequestCount() {
        return activeRequests.size();
    }

    public void shutdown() {
        scheduler.shutdown();
        activeRequests.clear();
        reportedStuckThreads.clear();
    }

    private static class RequestInfo {
        final String requestUri;
        final String remoteAddress;
        final long startTime;

        RequestInfo(String requestUri, String remoteAddress, long startTime) {
            this.requestUri = requestUri;
            this.remoteAddress = remoteAddress;
            this.startTime = startTime;
        }
    }
}
