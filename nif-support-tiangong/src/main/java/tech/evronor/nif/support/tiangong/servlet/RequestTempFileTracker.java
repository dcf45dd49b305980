/*
 * Keeps one process-wide map from temporary file paths to the time they were registered, so
 * request code can delete a single file, the files older than a given age, or all of them. The
 * first register call also adds a JVM shutdown hook that runs cleanupAll, so files still tracked
 * at exit are deleted. A failed delete is logged at debug level and not thrown to the caller.
 */
package tech.evronor.nif.support.tiangong.servlet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跟踪请求生命周期内产生的临时文件。
 */
public class RequestTempFileTracker {

    private static final Logger log = LoggerFactory.getLogger(RequestTempFileTracker.class);

    /**
     * The value is the registration time in milliseconds. Registering the same path again replaces
     * it, which restarts that file's age for cleanupExpired.
     */
    private static final ConcurrentMap<Path, Long> trackedFiles = new ConcurrentHashMap<>();
    /**
     * compareAndSet lets only the first caller of ensureShutdownHook add the hook, even when
     * several threads register at once.
     */
    private static final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);

    /**
     * 注册一个临时文件以便后续清理，JVM 退出时仍未清理的文件会被删除。
     *
     * @param file 临时文件路径，可为空
     */
    public static void register(Path file) {
        if (file == null) {
            return;
        }
        trackedFiles.put(file, System.currentTimeMillis());
        ensureShutdownHook();
    }

    /**
     * 取消跟踪一个临时文件（例如文件已被其他逻辑移动或删除）。
     *
     * @param file 临时文件路径
     */
    public static void unregister(Path file) {
        if (file == null) {
            return;
        }
        trackedFiles.remove(file);
    }

    /**
     * 清理指定文件并取消跟踪。
     *
     * @param file 临时文件路径
     */
    public static void cleanup(Path file) {
        if (file == null) {
            return;
        }
        unregister(file);
        deleteQuietly(file);
    }

    /**
     * 清理所有当前跟踪的临时文件。
     */
    public static void cleanupAll() {
        // The keys are copied and the map cleared before any delete, so a path registered while
        // the loop runs stays tracked.
        List<Path> files = new ArrayList<>(trackedFiles.keySet());
        trackedFiles.clear();
        for (Path file : files) {
            deleteQuietly(file);
        }
    }

    /**
     * 清理存活时间超过指定时长的跟踪文件。
     *
     * @param maxAgeMs 最大保留时间（毫秒）
     */
    public static void cleanupExpired(long maxAgeMs) {
        long now = System.currentTimeMillis();
        List<Path> expired = new ArrayList<>();
        for (Map.Entry<Path, Long> entry : trackedFiles.entrySet()) {
            // Example: a file registered at 1000 with now at 6001 and maxAgeMs 5000 gives 5001 >
            // 5000, so it expires; at exactly 5000 it is kept.
            if (now - entry.getValue() > maxAgeMs) {
                expired.add(entry.getKey());
            }
        }
        for (Path file : expired) {
            // The path is untracked before the delete, so a file that fails to delete is not tried
            // again later.
            trackedFiles.remove(file);
            deleteQuietly(file);
        }
    }

    /**
     * @return 当前跟踪的文件列表（只读快照）
     */
    public static List<Path> getTrackedFiles() {
        return Collections.unmodifiableList(new ArrayList<>(trackedFiles.keySet()));
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (Exception e) {
            log.debug("Failed to delete temp file: {}", file, e);
        }
    }

    private static void ensureShutdownHook() {
        if (shutdownHookRegistered.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(new Thread(RequestTempFileTracker::cleanupAll, "tiangong-temp-cleanup"));
        }
    }
}
