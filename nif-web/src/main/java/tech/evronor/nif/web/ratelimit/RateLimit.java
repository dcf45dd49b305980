package tech.evronor.nif.web.ratelimit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 限流注解
 * 用于标记需要进行流量控制的方法或类
 * 
 * <p>使用示例：</p>
 * <pre>{@code
 * // 1. 基于IP限流，每秒5次
 * @RateLimit(key = "#ip", permitsPerSecond = 5)
 * @PostMapping("/api/resource")
 * public Result create() { }
 *
 * // 2. 基于用户限流，每分钟10次
 * @RateLimit(key = "#userId", permitsPerMinute = 10, algorithm = RateLimitAlgorithm.TOKEN_BUCKET)
 * @PostMapping("/api/comment")
 * public Result comment() { }
 *
 * // 3. 基于参数限流
 * @RateLimit(key = "#phone", permitsPerHour = 3, algorithm = RateLimitAlgorithm.FIXED_WINDOW)
 * @PostMapping("/code")
 * public Result sendVerifyCode(@RequestBody LoginVo params) { }
 *
 * // 4. 基于API限流（限制特定接口）
 * @RateLimit(limitType = LimitType.API, permitsPerSecond = 100)
 * @GetMapping("/api/search")
 * public Result search() { }
 *
 * // 5. 使用滑动窗口算法
 * @RateLimit(key = "#ip", permitsPerSecond = 10, algorithm = RateLimitAlgorithm.SLIDING_WINDOW)
 * @GetMapping("/api/hotspot")
 * public Result hotspot() { }
 * }</pre>
 * 
 * @see RateLimiter
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RateLimit {

    /**
     * 限流key，支持SpEL表达式
     * 可以从请求参数、请求头、session中获取值
     * 
     * <p>支持的表达式变量：</p>
     * <ul>
     *   <li>#ip - 客户端IP地址</li>
     *   <li>#params.xxx - 从请求体中获取参数</li>
     *   <li>#headers.xxx - 从请求头中获取参数</li>
     *   <li>#userId - 从上下文中获取用户ID</li>
     *   <li>#phone - 从请求参数中获取手机号</li>
     * </ul>
     * 
     * @return 限流key表达式，默认使用IP维度
     */
    String key() default "#ip";

    /**
     * 每秒允许的请求数
     * 与permitsPerMinute和permitsPerHour三者取最严格的值
     * 
     * @return 每秒请求数，0表示不限制此维度
     */
    double permitsPerSecond() default 0;
    
    /**
     * 每分钟允许的请求数
     * 
     * @return 每分钟请求数，0表示不限制此维度
     */
    int permitsPerMinute() default 0;
    
    /**
     * 每小时允许的请求数
     * 
     * @return 每小时请求数，0表示不限制此维度
     */
    int permitsPerHour() default 0;

    /**
     * 限流算法
     * <ul>
     *   <li>TOKEN_BUCKET - 令牌桶，允许突发流量，平滑控制</li>
     *   <li>SLIDING_WINDOW - 滑动窗口，更精确的时间窗口控制</li>
     *   <li>FIXED_WINDOW - 固定窗口，实现简单，性能最好</li>
     * </ul>
     * 
     * @return 限流算法类型，默认为令牌桶算法
     */
    RateLimitAlgorithm algorithm() default RateLimitAlgorithm.TOKEN_BUCKET;

    /**
     * 限流类型
     * <ul>
     *   <li>CUSTOMER - 自定义限流，使用key属性定义的SpEL表达式</li>
     *   <li>IP - 基于IP限流，自动使用客户端IP</li>
     *   <li>API - 基于API限流，自动使用请求URI+方法</li>
     * </ul>
     * 
     * <p>注意：当limitType为IP或API时，key属性将被忽略</p>
     * 
     * @return 限流类型，默认为自定义限流
     */
    LimitType limitType() default LimitType.CUSTOMER;

    /**
     * 限流触发时的提示消息
     * 
     * @return 限流提示消息
     */
    String message() default "请求过于频繁，请稍后再试";
}
