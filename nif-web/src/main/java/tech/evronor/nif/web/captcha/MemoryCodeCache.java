/*
 * Keeps captcha codes in a concurrent map, each with its own deadline, and treats entries at or
 * past that deadline as absent. Expired entries are removed lazily: when their key is looked up,
 * and in a bulk sweep whenever a write finds 1000 or more entries.
 */
package tech.evronor.nif.web.captcha;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于内存的验证码缓存，条目到期后失效（默认 5 分钟）
 * <p>适用于单机部署，多实例部署时请提供分布式实现。</p>
 */
public class MemoryCodeCache implements CodeCache {

    /**
     * 默认过期时间（5分钟）
     */
    private static final long DEFAULT_EXPIRE_MS = 5 * 60 * 1000;

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();

    private final long expireMs;

    public MemoryCodeCache() {
        this(DEFAULT_EXPIRE_MS);
    }

    public MemoryCodeCache(long expireMs) {
        this.expireMs = expireMs;
    }

    @Override
    public void set(String key, String value) {
        long now = System.currentTimeMillis();
        // 条目较多时顺带清理过期条目，避免未使用的验证码堆积
        if (cache.size() >= 1000) {
            // The sweep runs only at or above the threshold, so small caches are never scanned;
            // entries that are still valid survive, so the map can grow past 1000.
            cache.entrySet().removeIf(e -> e.getValue().expireAt <= now);
        }
        cache.put(key, new Entry(value, now + expireMs));
    }

    @Override
    public String get(String key) {
        Entry entry = cache.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expireAt <= System.currentTimeMillis()) {
            // The two-argument remove deletes only this exact expired entry, so a fresh value
            // stored concurrently under the same key is not lost.
            cache.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    private record Entry(String value, long expireAt) {
    }
}
