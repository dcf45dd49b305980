package tech.evronor.nif.web.desensitize;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import tools.jackson.databind.annotation.JsonSerialize;

/**
 * 数据脱敏注解
 * <p>
 * 标注在 DTO 字段或 getter 方法上,JSON 序列化(写出响应)时自动按指定规则脱敏
 * 底层基于 Jackson 3(tools.jackson),由 {@link DesensitizeJsonSerializer} 执行序列化
 * 仅影响序列化输出,不影响内存中的真实值
 *
 * <pre>
 * // 标注在字段上:
 * &#64;Desensitize(type = DesensitizeType.MOBILE)
 * private String mobile;
 *
 * // 标注在 getter 方法上:
 * &#64;Desensitize(type = DesensitizeType.CUSTOM, prefixKeep = 2, suffixKeep = 2)
 * public String getAccount() {
 *     return account;
 * }
 * </pre>
 * <p>
 * {@link #type()} 指定预置脱敏类型,{@link #prefixKeep()}、{@link #suffixKeep()}、{@link #replacer()}
 * 仅在 {@code type = DesensitizeType.CUSTOM} 时生效,用于按前后保留长度自定义脱敏
 *
 * @see DesensitizeType
 * @see DesensitizeJsonSerializer
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@JacksonAnnotationsInside
@JsonSerialize(using = DesensitizeJsonSerializer.class)
public @interface Desensitize {

    /**
     * 脱敏类型
     *
     * @return 脱敏类型
     */
    DesensitizeType type();

    /**
     * 自定义脱敏时保留的前缀长度,仅 {@code type = DesensitizeType.CUSTOM} 时生效
     *
     * @return 前缀保留长度
     */
    int prefixKeep() default 0;

    /**
     * 自定义脱敏时保留的后缀长度,仅 {@code type = DesensitizeType.CUSTOM} 时生效
     *
     * @return 后缀保留长度
     */
    int suffixKeep() default 0;

    /**
     * 自定义脱敏时中间被替换的字符,仅 {@code type = DesensitizeType.CUSTOM} 时生效
     *
     * @return 替换字符
     */
    char replacer() default '*';

}
