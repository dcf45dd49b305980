package tech.evronor.nif.web.ratelimit;

public interface RateLimiter {

    /**
     * 尝试获取令牌
     *
     * @param key               限流key
     * @param permitsPerSecond  每秒允许的请求数
     * @return 是否允许通过
     */
    boolean tryAcquire(String key, double permitsPerSecond);

    /**
     * 按时间窗口内的令牌数量尝试获取令牌
     *
     * @param key               限流key
     * @param permits           令牌数量
     * @param windowSizeMillis  窗口大小(毫秒)
     * @return 是否允许通过
     */
    default boolean tryAcquire(String key, int permits, long windowSizeMillis) {
        // 默认实现，子类可重写
        double permitsPerSecond = (permits * 1000.0) / windowSizeMillis;
        return tryAcquire(key, permitsPerSecond);
    }

    /**
     * 获取算法类型
     *
     * @return 限流算法
     */
    RateLimitAlgorithm getAlgorithm();
}
