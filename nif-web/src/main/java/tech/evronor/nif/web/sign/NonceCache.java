package tech.evronor.nif.web.sign;

/**
 * Nonce 缓存接口
 *
 * <p>用于防重放攻击时记录已使用的 nonce 值。
 * 内置实现为基于 ConcurrentHashMap 的内存缓存，
 * 也可提供自定义实现（如 Redis 分布式缓存）。</p>
 *
 * @see MemoryNonceCache 内存实现
 */
public interface NonceCache {

    /**
     * 尝试将 key 写入缓存，仅在 key 不存在或已过期时生效
     *
     * @param key        缓存键（通常是 nonce 值）
     * @param value      缓存值
     * @param ttlSeconds 过期时间（秒）
     * @return true 表示写入成功（首次使用），false 表示未写入（如重放）
     */
    boolean setIfAbsent(String key, String value, long ttlSeconds);
}
