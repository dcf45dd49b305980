package tech.evronor.nif.starter.exception.event;

import org.jspecify.annotations.NonNull;
import org.springframework.context.ApplicationEvent;

/**
 * An event that is published when an exception occurs within the application.
 * Carries the specific exception instance.
 */
public class ExceptionEvent extends ApplicationEvent {
    Exception exception;
    private static final long serialVersionUID = 1L;

    /**
     * Constructor that stores the specific {@link Exception} instance.
     * @param source The exception instance that occurred.
     */
    public ExceptionEvent(Exception source) {
        // EventObject rejects a null source with IllegalArgumentException, so the stored exception
        // is never null.
        super(source);
        // Kept as Exception so getException needs no cast from getSource().
        exception = source;
    }

    /**
     * Static factory method to build an {@link ExceptionEvent} instance.
     * @param source The exception instance.
     * @return A new instance of {@link ExceptionEvent}.
     */
    public static @NonNull ExceptionEvent build(Exception source) {
        return new ExceptionEvent(source);
    }

    /**
     * Retrieves the specific {@link Exception} instance contained in this event.
     * @return The {@link Exception} instance.
     */
    public Exception getException() {
        return this.exception;
    }
}
