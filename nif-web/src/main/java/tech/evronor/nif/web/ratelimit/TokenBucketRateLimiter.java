/*
 * Limits each key with a token bucket that refills continuously. The per-second overload makes a
 * bucket holding ceil(rate) tokens, at least one. The windowed overload makes a bucket holding the
 * window's permits that refills at permits per window. Both pass a bucket factory to one shared
 * routine that handles eviction, applies the key cap and calls the bucket. As in the
 * sliding-window limiter, a bucket's rate and capacity are fixed at creation.
 */
package tech.evronor.nif.web.ratelimit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * 基于令牌桶算法的限流实现
 */
public class TokenBucketRateLimiter implements RateLimiter {

    private final ConcurrentMap<String, BucketEntry> buckets = new ConcurrentHashMap<>();

    /**
     * 默认缓存过期时间（5分钟）
     */
    private static final long CACHE_EXPIRE_MS = 5 * 60 * 1000;

    /**
     * 默认最大缓存 key 数量，防止内存无限增长
     */
    private static final int DEFAULT_MAX_KEYS = 10000;

    private final int maxKeys;

    public TokenBucketRateLimiter() {
        this(DEFAULT_MAX_KEYS);
    }

    public TokenBucketRateLimiter(int maxKeys) {
        // Zero or negative falls back to 10000.
        this.maxKeys = maxKeys > 0 ? maxKeys : DEFAULT_MAX_KEYS;
    }

    @Override
    public boolean tryAcquire(String key, double permitsPerSecond) {
        return tryAcquire(key, () -> new TokenBucket(permitsPerSecond));
    }

    private boolean tryAcquire(String key, Supplier<TokenBucket> newBucket) {
        long now = System.currentTimeMillis();

        // 检查是否需要淘汰过期条目
        BucketEntry existing = buckets.get(key);
        // A bucket idle for more than five minutes is removed, so its key starts again with a full
        // bucket.
        if (existing != null && (now - existing.lastAccessTime) > CACHE_EXPIRE_MS) {
            buckets.remove(key);
        }

        // 如果 key 数量已达上限且当前 key 不存在，拒绝请求
        if (!buckets.containsKey(key) && buckets.size() >= maxKeys) {
            // Once maxKeys buckets exist, unseen keys are refused until idle buckets are swept.
            return false;
        }

        // The supplier runs only when the key is absent, so existing buckets keep their original
        // rate and capacity.
        BucketEntry entry = buckets.computeIfAbsent(key, k ->
                new BucketEntry(newBucket.get(), now));

        // 更新最后访问时间
        entry.lastAccessTime = now;

        // 清理过期的桶
        cleanupExpiredBuckets(now);

        return entry.bucket.tryAcquire();
    }

    @Override
    public boolean tryAcquire(String key, int permits, long windowSizeMillis) {
        // 将窗口时间转换为每秒请求数
        double permitsPerSecond = (permits * 1000.0) / windowSizeMillis;
        // 桶容量为窗口内的许可数，窗口内可一次用完
        return tryAcquire(key, () -> new TokenBucket(permitsPerSecond, permits));
    }

    @Override
    public RateLimitAlgorithm getAlgorithm() {
        return RateLimitAlgorithm.TOKEN_BUCKET;
    }

    /**
     * 清理过期条目，只保留最近5分钟内有操作的键
     */
    private void cleanupExpiredBuckets(long now) {
        // 清理超过5分钟没有操作的桶（保留最近5分钟的数据）
        if (buckets.size() < 1000) {
            // Below 1000 buckets, idle ones are removed only when their own key is used again.
            return; // 桶数量较少时不进行清理
        }
        buckets.entrySet().removeIf(entry -> (now - entry.getValue().lastAccessTime) > CACHE_EXPIRE_MS);
    }

    private static class BucketEntry {
        final TokenBucket bucket;
        volatile long lastAccessTime;

        BucketEntry(TokenBucket bucket, long lastAccessTime) {
            this.bucket = bucket;
            this.lastAccessTime = lastAccessTime;
        }
    }

    /**
     * 令牌桶实现
     */
    private static class TokenBucket {
        private final double rate; // 令牌产生速率，个/秒
        private double tokens; // 当前令牌数
        private final double capacity; // 桶容量
        private long lastRefillTime; // 上次填充时间

        public TokenBucket(double rate) {
            // A zero rate gives capacity 0, which never admits. Rate 0.5 gives capacity 1 and rate
            // 2.5 gives 3.
            this(rate, rate == 0 ? 0 : Math.max(1.0, Math.ceil(rate))); // 默认容量为每秒速率向上取整，至少为1
        }

        public TokenBucket(double rate, double capacity) {
            this.rate = rate;
            this.capacity = capacity;
            // Starts full, so a new key can burst up to capacity at once.
            this.tokens = capacity;
            this.lastRefillTime = System.currentTimeMillis();
        }

        /**
         * Synchronized so the refill and decrement happen as one step per bucket.
         */
        public synchronized boolean tryAcquire() {
            // 填充令牌
            refill();

            // 如果有令牌，则允许通过
            if (tokens >= 1) {
                tokens -= 1;
                return true;
            }

            return false;
        }

        private void refill() {
            long now = System.currentTimeMillis();
            long elapsedTimeMs = now - lastRefillTime;

            // 计算应该添加的令牌数
            double newTokens = (elapsedTimeMs / 1000.0) * rate;

            // 更新令牌数，但不超过容量
            tokens = Math.min(capacity, tokens + newTokens);
            // Refill time advances even when the bucket is full, so idle time beyond capacity is
            // not carried over.
            lastRefillTime = now;
        }
    }
}
