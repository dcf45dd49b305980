/*
 * Declares a Bean Validation constraint for mobile numbers, which MobileValidator checks against
 * the configurable regexp. The default pattern accepts exactly 11 digits: a 1, then a digit from 3
 * to 9, then nine more digits.
 */
package tech.evronor.nif.web.jsr380.constraints;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import tech.evronor.nif.web.jsr380.validator.MobileValidator;

/**
 * 手机号格式校验
 * <p>
 * 只校验格式，空值是否通过由 {@link #required()} 决定（必填通常交给 {@code @NotBlank}）。
 * </p>
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = MobileValidator.class)
public @interface Mobile {

    /**
     * 是否必填，为 false 时空值通过
     *
     * @return 是否必填
     */
    boolean required() default false;

    /**
     * 手机号正则
     *
     * @return 正则表达式
     */
    String regexp() default "^1[3-9]\\d{9}$";

    // message, groups and payload are the three members that Bean Validation requires on every
    // constraint annotation.
    String message() default "手机号格式不正确";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
