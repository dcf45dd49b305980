/*
 * Unchecked exception for a logged-in user lacking a role or permission; ExampleExceptionAdvice
 * maps it to 403.
 */
package tech.evronor.nif.auth;

/**
 * 授权异常：用户已登录但缺少所需的角色或权限
 */
public class AuthorizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }
}
