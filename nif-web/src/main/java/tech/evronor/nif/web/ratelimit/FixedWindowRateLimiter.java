/*
 * Counts requests per key in fixed time windows. tryAcquire finds or creates a WindowEntry in a
 * concurrent map and refreshes its last-access time, then the entry's synchronized FixedWindow
 * decides. An entry idle for more than five minutes is dropped when accessed, and idle entries are
 * swept in bulk once the map holds 1000 or more. A new key is refused while the map is at maxKeys.
 */
package tech.evronor.nif.web.ratelimit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 固定窗口限流器实现
 */
public class FixedWindowRateLimiter implements RateLimiter {
    
    /**
     * 限流器缓存，key为限流标识，value为窗口条目
     * 使用ConcurrentHashMap确保线程安全
     */
    private final Map<String, WindowEntry> windows = new ConcurrentHashMap<>();
    
    /**
     * 缓存过期时间（毫秒）
     */
    private static final long CACHE_EXPIRE_MS = 5 * 60 * 1000;

    /**
     * 默认最大桶数量
     */
    private static final int DEFAULT_MAX_KEYS = 10000;

    /**
     * 最大桶数量
     */
    private final int maxKeys;

    public FixedWindowRateLimiter() {
        this(DEFAULT_MAX_KEYS);
    }

    public FixedWindowRateLimiter(int maxKeys) {
        this.maxKeys = maxKeys > 0 ? maxKeys : DEFAULT_MAX_KEYS;
    }

    @Override
    public boolean tryAcquire(String key, double permitsPerSecond) {
        // A per-second rate becomes a 1000 ms window with the rate rounded up: 2.5 gives 3
        // permits.
        return tryAcquire(key, (int) Math.ceil(permitsPerSecond), 1000);
    }

    @Override
    public boolean tryAcquire(String key, int permits, long windowSizeMs) {
        long now = System.currentTimeMillis();

        // 检查缓存是否过期
        WindowEntry existing = windows.get(key);
        // Discarding the stale entry lets the key start again with fresh permits and window
        // settings.
        if (existing != null && now - existing.lastAccessTime > CACHE_EXPIRE_MS) {
            windows.remove(key);
        }

        // 检查桶容量限制
        if (!windows.containsKey(key) && windows.size() >= maxKeys) {
            // When the map is full, an unknown key is denied rather than tracked.
            return false;
        }

        // permits and windowSizeMs apply only when the entry is created; later calls with other
        // values reuse the first window.
        WindowEntry entry = windows.computeIfAbsent(key, k ->
            new WindowEntry(new FixedWindow(permits, windowSizeMs), now));

        // 更新最后访问时间
        entry.lastAccessTime = now;

        // 清理过期窗口（避免锁持有时执行清理）
        cleanupExpiredWindows(now);

        return entry.window.tryAcquire();
    }
    
    @Override
    public RateLimitAlgorithm getAlgorithm() {
        return RateLimitAlgorithm.FIXED_WINDOW;
    }
    
    /**
     * 清理过期窗口条目
     * 性能优化：只在窗口数量超过阈值时才执行清理，减少锁开销
     *
     * @param now 当前时间戳
     */
    private void cleanupExpiredWindows(long now) {
        // 性能优化：窗口数量较少时不执行清理，减少锁开销
        if (windows.size() < 1000) {
            return;
        }
        // The sweep runs after this key's timestamp was refreshed, so the current entry survives
        // it.
        windows.entrySet().removeIf(entry -> now - entry.getValue().lastAccessTime > CACHE_EXPIRE_MS);
    }
    
    /**
     * 窗口条目，包含窗口和最后一次访问时间
     */
    private static class WindowEntry {
        final FixedWindow window;
        volatile long lastAccessTime;
        
        WindowEntry(FixedWindow window, long lastAccessTime) {
            this.window = window;
            this.lastAccessTime = lastAccessTime;
        }
    }
    
    /**
     * 固定窗口内部类
     */
    private static class FixedWindow {
        private final int capacity;
        private final AtomicInteger count = new AtomicInteger(0);
        // 窗口开始时间，使用volatile确保可见性，写操作在synchronized块内执行
        private volatile long windowStart;
        private final long windowSize;

        public FixedWindow(int capacity, long windowSize) {
            this.capacity = capacity;
            this.windowSize = windowSize;
            this.windowStart = System.currentTimeMillis();
        }

        public synchronized boolean tryAcquire() {
            long now = System.currentTimeMillis();
            // The window start aligns to multiples of windowSize: with 1000 ms and now = 12345,
            // the new window starts at 12000, so only the first window is unaligned.
            if (now - windowStart >= windowSize) {
                count.set(0);
                windowStart = now / windowSize * windowSize;
            }
            if (count.get() >= capacity) {
                return false;
            }
            count.incrementAndGet();
            return true;
        }
    }
}
