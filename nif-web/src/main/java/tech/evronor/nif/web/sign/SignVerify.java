package tech.evronor.nif.web.sign;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 签名验证注解
 * <p>
 * 用于标记需要验签的接口，可用于类或方法。
 * 可配置签名算法、header名称、时间戳过期时间和 nonce 防重放等参数。
 * </p>
 *
 * <p>使用示例：</p>
 * <pre>
 * &#64;SignVerify  // 使用默认配置
 * public String normalApi() { ... }
 *
 * &#64;SignVerify(algorithm = SignAlgorithm.SM3, expireSeconds = 300)
 * public String paymentApi() { ... }
 * </pre>
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SignVerify {

    /**
     * 签名算法
     * <p>默认使用 HmacSHA256</p>
     *
     * @return 签名算法
     */
    SignAlgorithm algorithm() default SignAlgorithm.HMAC_SHA256;

    /**
     * 签名 header 字段名
     *
     * @return 签名字段名，默认为 X-Sign
     */
    String signHeader() default "X-Sign";

    /**
     * App Id header 字段名
     *
     * @return App Id 字段名，默认为 X-App-Id
     */
    String appIdHeader() default "X-App-Id";

    /**
     * 时间戳 header 字段名
     *
     * @return 时间戳字段名，默认为 X-Timestamp
     */
    String timestampHeader() default "X-Timestamp";

    /**
     * 时间戳过期时间（秒）
     * <p>默认 300 秒（5 分钟）</p>
     *
     * @return 过期时间（秒）
     */
    long expireSeconds() default 300L;

    /**
     * 是否启用 nonce 防重放
     * <p>默认启用。</p>
     *
     * @return 是否启用 nonce 防重放
     */
    boolean enableNonce() default true;

    /**
     * Nonce header 字段名
     *
     * @return Nonce 字段名，默认为 X-Nonce
     */
    String nonceHeader() default "X-Nonce";
}
