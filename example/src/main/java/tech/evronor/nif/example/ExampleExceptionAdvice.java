/*
 * Maps the framework's authentication and authorization exceptions to 401 and 403 JSON bodies
 * carrying the exception message, and lets every other exception pass through after raising an
 * alert.
 */
package tech.evronor.nif.example;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import tech.evronor.nif.auth.AuthenticationException;
import tech.evronor.nif.auth.AuthorizationException;
import tech.evronor.nif.starter.exception.event.ExceptionEvent;

/**
 * 认证 / 鉴权异常转为 401 / 403；其余异常发布 ExceptionEvent（企业微信告警）后交回 Spring 处理
 */
@RestControllerAdvice
@RequiredArgsConstructor
public class ExampleExceptionAdvice {

    private final ApplicationEventPublisher publisher;

    /**
     * Spring picks the handler whose exception type is closest, so these two handlers win over the
     * Exception handler below.
     */
    @ExceptionHandler(AuthenticationException.class)
    ResponseEntity<Map<String, String>> unauthenticated(AuthenticationException e) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("message", e.getMessage()));
    }

    @ExceptionHandler(AuthorizationException.class)
    ResponseEntity<Map<String, String>> forbidden(AuthorizationException e) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(Map.of("message", e.getMessage()));
    }

    @ExceptionHandler(Exception.class)
    void alert(Exception e) throws Exception {
        // Spring's own web exceptions that carry an HTTP status implement ErrorResponse; skipping
        // them keeps cases such as a missing parameter from raising alerts.
        if (!(e instanceof ErrorResponse)) {
            publisher.publishEvent(ExceptionEvent.build(e));
        }
        // Rethrowing hands the exception back to Spring's default error handling, so the response
        // matches what it would be without this advice.
        throw e;
    }
}
