/*
 * Marks a type or method with the role or permission names in value(), with type choosing roles or
 * permissions and logical telling whether all or any must hold.
 */
package tech.evronor.nif.auth.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Auth {

    Logical logical() default Logical.AND;

    String[] value() default {};

    enum Logical {AND, OR}

    AuthType type() default AuthType.PERMISSION;

    enum AuthType {ROLE, PERMISSION}
}
