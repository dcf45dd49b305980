/*
 * Records each nonce with an expiry time in a ConcurrentHashMap, so setIfAbsent returns true once
 * per key until that key's TTL lapses. Expired entries are purged only when a write pushes the
 * size past the cap; if it is still over the cap, the new key is rolled back and rejected.
 */
package tech.evronor.nif.web.sign;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于内存的 Nonce 缓存实现
 *
 * <p>适用于单机部署场景。使用 ConcurrentHashMap 存储，每个条目包含过期时间。</p>
 *
 * <p>多实例部署时，建议使用 Redis 等分布式实现。</p>
 */
public class MemoryNonceCache implements NonceCache {

    private static final int DEFAULT_MAX_SIZE = 100000;

    private final ConcurrentHashMap<String, Entry> cache = new ConcurrentHashMap<>();

    @Override
    public boolean setIfAbsent(String key, String value, long ttlSeconds) {
        long now = System.currentTimeMillis();
        // For example, ttlSeconds 300 gives an expireAt of now plus 300000 ms.
        Entry newEntry = new Entry(value, now + ttlSeconds * 1000L);

        Entry existing = cache.putIfAbsent(key, newEntry);
        if (existing == null) {
            // 首次写入成功
            if (cache.size() > DEFAULT_MAX_SIZE) {
                // 超出容量时先清理已过期条目
                cache.entrySet().removeIf(e -> e.getValue().expireAt <= now);
                if (cache.size() > DEFAULT_MAX_SIZE) {
                    // The two-argument remove deletes only the entry written here, never one
                    // another thread has replaced.
                    cache.remove(key, newEntry);
                    return false;
                }
            }
            return true;
        }

        // 已存在，但检查是否过期
        if (existing.expireAt <= now) {
            // 已过期，替换为新的（原子操作）
            return cache.replace(key, existing, newEntry);
        }

        // An entry that has not expired means the nonce was already used.
        return false;
    }

    /**
     * 缓存条目
     *
     * @param value    存储的值
     * @param expireAt 过期时间戳（毫秒）
     */
    private record Entry(String value, long expireAt) {
    }
}
