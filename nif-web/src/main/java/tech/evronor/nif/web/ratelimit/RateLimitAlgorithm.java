package tech.evronor.nif.web.ratelimit;

/**
 * 限流算法类型
 */
public enum RateLimitAlgorithm {
    /**
     * 令牌桶算法
     * 允许突发流量，平滑控制
     */
    TOKEN_BUCKET,

    /**
     * 滑动窗口算法
     * 更精确的时间窗口控制
     */
    SLIDING_WINDOW,

    /**
     * 固定窗口算法
     * 实现简单，性能最好
     */
    FIXED_WINDOW
}
