package tech.evronor.nif.web.ratelimit;

/**
 * 限流类型
 * 定义限流的维度
 */
public enum LimitType {
    /**
     * 自定义限流key
     * 完全由用户通过SpEL表达式定义限流维度
     */
    CUSTOMER,
    /**
     * 基于IP的限流
     * 自动使用用户IP作为限流维度
     */
    IP,
    /**
     * 基于API的限流
     * 自动使用API路径+方法作为限流维度
     */
    API
}
