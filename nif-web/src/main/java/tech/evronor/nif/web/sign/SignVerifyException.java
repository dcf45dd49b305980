/*
 * Unchecked exception for signing and verification failures; because of the response-status
 * annotation, Spring MVC answers 401 when one escapes a handler uncaught.
 */
package tech.evronor.nif.web.sign;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 签名验证异常
 * <p>验签失败或签名计算出错时抛出，Spring MVC 按 401 响应。</p>
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class SignVerifyException extends RuntimeException {

    public SignVerifyException(String message) {
        super(message);
    }

    public SignVerifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
