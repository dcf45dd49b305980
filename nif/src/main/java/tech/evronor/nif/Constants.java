/*
 * Holds two shared string constants, a configuration prefix and a TRACE_ID name, and cannot be
 * instantiated.
 */
package tech.evronor.nif;

public final class Constants {
    public static final String CONFIG_PREFIX = "nif.";
    public static final String TRACE_ID = "TRACE_ID";

    private Constants() {
        // Throwing also blocks instantiation through reflection, which the private constructor
        // alone does not prevent.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
