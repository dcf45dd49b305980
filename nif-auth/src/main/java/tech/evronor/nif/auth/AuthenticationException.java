/*
 * Unchecked exception for a missing or expired login; ExampleExceptionAdvice maps it to HTTP 401.
 */
package tech.evronor.nif.auth;

/**
 * 认证异常：用户未登录或登录已失效
 */
public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
