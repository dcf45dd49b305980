/*
 * Limits each key to a request count within a time window split into ten sub-windows. Windows live
 * in a ConcurrentHashMap together with their last access time. A key idle for more than five
 * minutes is dropped when it is next used, and a bulk sweep runs only once at least 1000 keys
 * exist. Once maxKeys keys are held, requests for unseen keys are refused. Capacity and window
 * size are fixed when a key's window is created, so later calls with other numbers reuse the first
 * ones.
 */
package tech.evronor.nif.web.ratelimit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于滑动窗口算法的限流实现
 * 更精确地控制时间窗口内的请求数量
 */
public class SlidingWindowRateLimiter implements RateLimiter {

    private final Map<String, WindowEntry> windows = new ConcurrentHashMap<>();
    
    /**
     * 默认缓存过期时间（5分钟）
     */
    private static final long CACHE_EXPIRE_MS = 5 * 60 * 1000;

    /**
     * 默认最大缓存 key 数量
     */
    private static final int DEFAULT_MAX_KEYS = 10000;

    private final int maxKeys;

    public SlidingWindowRateLimiter() {
        this(DEFAULT_MAX_KEYS);
    }

    public SlidingWindowRateLimiter(int maxKeys) {
        // Zero or negative falls back to 10000.
        this.maxKeys = maxKeys > 0 ? maxKeys : DEFAULT_MAX_KEYS;
    }

    @Override
    public boolean tryAcquire(String key, double permitsPerSecond) {
        // Rounds up to whole requests per 1000 ms, e.g. 2.5/s allows 3 and 0.2/s allows 1.
        return tryAcquire(key, (int) Math.ceil(permitsPerSecond), 1000);
    }

    @Override
    public boolean tryAcquire(String key, int permits, long windowSizeMillis) {
        long now = System.currentTimeMillis();

        // 检查是否需要淘汰过期条目
        WindowEntry existing = windows.get(key);
        // An idle entry is removed so the key restarts with an empty window instead of old counts.
        if (existing != null && (now - existing.lastAccessTime) > CACHE_EXPIRE_MS) {
            windows.remove(key);
        }

        // 如果 key 数量已达上限且当前 key 不存在，拒绝请求
        if (!windows.containsKey(key) && windows.size() >= maxKeys) {
            // The limiter refuses a new key rather than evicting an old one, so new callers are
            // denied until entries expire and are swept.
            return false;
        }

        // The permits and window size are used only when the entry is created.
        WindowEntry entry = windows.computeIfAbsent(key, k ->
                new WindowEntry(new SlidingWindow(permits, windowSizeMillis), now));

        // 更新最后访问时间
        entry.lastAccessTime = now;

        // 清理过期的窗口
        cleanupExpiredWindows(now);

        return entry.window.tryAcquire();
    }

    @Override
    public RateLimitAlgorithm getAlgorithm() {
        return RateLimitAlgorithm.SLIDING_WINDOW;
    }

    /**
     * 清理过期条目，只保留最近5分钟内有操作的键
     */
    private void cleanupExpiredWindows(long now) {
        // 清理超过5分钟没有操作的窗口，避免内存泄漏
        if (windows.size() < 1000) {
            // Below 1000 keys, idle entries are removed only when their own key is used again.
            return; // 窗口数量较少时不进行清理
        }
        windows.entrySet().removeIf(entry -> (now - entry.getValue().lastAccessTime) > CACHE_EXPIRE_MS);
    }

    private static class WindowEntry {
        final SlidingWindow window;
        /**
         * Volatile because any request thread updates it while another thread's sweep reads it.
         */
        volatile long lastAccessTime;

        WindowEntry(SlidingWindow window, long lastAccessTime) {
            this.window = window;
            this.lastAccessTime = lastAccessTime;
        }
    }

    /**
     * 滑动窗口实现
     */
    private static class SlidingWindow {
        private final int capacity;
        private final long windowSize;
        private final AtomicInteger[] subWindows;
        /**
         * Each sub-window spans windowSize/10 ms, e.g. 100 ms for a one-second window.
         */
        private static final int SUB_WINDOW_COUNT = 10;
        private volatile long windowStart;

        public SlidingWindow(int capacity, long windowSize) {
            this.capacity = capacity;
            this.windowSize = windowSize;
            this.subWindows = new AtomicInteger[SUB_WINDOW_COUNT];
            for (int i = 0; i < SUB_WINDOW_COUNT; i++) {
                subWindows[i] = new AtomicInteger(0);
            }
            this.windowStart = System.currentTimeMillis();
        }

        /**
         * Synchronized per window, so concurrent requests on one key cannot both see room for the
         * last permit.
         */
        public synchronized boolean tryAcquire() {
            long now = System.currentTimeMillis();
            long elapsed = now - windowStart;
            long subWindowSize = windowSize / SUB_WINDOW_COUNT;

            // 当前时刻越过最后一个子窗口时移动窗口，使其落在最后一个子窗口（移动满一个窗口即全部重置）
            if (elapsed >= windowSize) {
                // Shifts so that now falls in the last slot. With a 1000 ms window, 100 ms slots
                // and elapsed 1250, the shift is 12-10+1=3 slots, windowStart moves 300 ms and now
                // lands at 950, which is index 9. An elapsed 5000 gives 41 slots and a full reset.
                int windowsToShift = (int) (elapsed / subWindowSize) - SUB_WINDOW_COUNT + 1;
                shiftWindows(windowsToShift);
                windowStart += windowsToShift * subWindowSize;
            }

            // 计算当前窗口内的请求总数
            int totalCount = getTotalCount();
            // The total is compared before incrementing, so at most capacity requests fit in the
            // current window.
            if (totalCount < capacity) {
                // 在当前子窗口中增加计数
                int currentIndex = (int) ((now - windowStart) / subWindowSize);
                // The bounds check refuses instead of throwing if the index falls outside the ten
                // slots.
                if (currentIndex >= 0 && currentIndex < SUB_WINDOW_COUNT) {
                    subWindows[currentIndex].incrementAndGet();
                    return true;
                }
            }
            return false;
        }

        private void resetAllWindows() {
            for (AtomicInteger window : subWindows) {
                window.set(0);
            }
        }

        private void shiftWindows(int count) {
            if (count >= SUB_WINDOW_COUNT) {
                resetAllWindows();
            } else {
                // 移动窗口计数
                System.arraycopy(subWindows, count, subWindows, 0, SUB_WINDOW_COUNT - count);
                // 尾部使用新的计数器，避免与前移后的槽位共享同一对象
                for (int i = SUB_WINDOW_COUNT - count; i < SUB_WINDOW_COUNT; i++) {
                    // Fresh counters are needed because arraycopy leaves the tail holding
                    // references still used by the moved slots.
                    subWindows[i] = new AtomicInteger(0);
                }
            }
        }

        private int getTotalCount() {
            int total = 0;
            for (AtomicInteger window : subWindows) {
                total += window.get();
            }
            return total;
        }
    }
}
