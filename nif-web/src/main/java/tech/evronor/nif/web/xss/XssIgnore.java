/*
 * Runtime-retained marker for methods and types, holding input and output switches that both
 * default to true and a name list that defaults to empty.
 */
package tech.evronor.nif.web.xss;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface XssIgnore {
    boolean input() default true;
    boolean output() default true;
    String[] value() default {};
}
