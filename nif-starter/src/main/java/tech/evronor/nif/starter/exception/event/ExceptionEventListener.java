package tech.evronor.nif.starter.exception.event;

import jakarta.validation.ValidationException;

import java.io.PrintWriter;
import java.io.StringWriter;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.MethodArgumentNotValidException;

import tech.evronor.nif.auth.AuthorizationException;

/**
 * Base listener for exception events. Processes an {@link ExceptionEvent} by wrapping the
 * exception into an {@link ExceptionWrapper} and delegating handling to {@link #handleException(ExceptionWrapper)}.
 */
public abstract class ExceptionEventListener implements ApplicationListener<ExceptionEvent> {

    /**
     * Handles the {@link ExceptionEvent} by wrapping the exception and handling it.
     * @param event The ExceptionEvent to handle.
     */
    @Override
    public void onApplicationEvent(@NonNull ExceptionEvent event) {
        // getException() is never null, because the event constructor rejects a null source.
        handleException(ExceptionWrapper.from(event.getException()));
    }

    /**
     * Logic to handle the {@link ExceptionWrapper}.
     * @param e The wrapped exception.
     */
    public abstract void handleException(ExceptionWrapper e);

    /**
     * Wrapper class to make exception information easier to handle and serialize.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ExceptionWrapper {
        String type;
        String stackTrace;
        int code;
        String message;

        /**
         * Factory method to create an {@link ExceptionWrapper} from a standard {@link Exception}.
         * Maps authorization and validation exceptions to appropriate HTTP status codes.
         */
        public static ExceptionWrapper from(Exception e) {
            // The stack trace is rendered to text so the wrapper carries only strings and an int.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Any exception not matched below is reported as 500.
            int code = HttpStatus.INTERNAL_SERVER_ERROR.value();
            if (e instanceof AuthorizationException) {
                code = HttpStatus.FORBIDDEN.value();
            }
            // This check runs after the authorization check, so an exception matching both ends
            // with 400.
            if (e instanceof ValidationException || e instanceof MethodArgumentNotValidException) {
                code = HttpStatus.BAD_REQUEST.value();
            }
            // message is null when the exception was created without one.
            return ExceptionWrapper.builder().type(e.getClass().getName()).stackTrace(sw.toString()).message(e.getMessage())
                    .code(code).build();
        }
    }
}
