package tech.evronor.nif;

import lombok.Generated;

public final class Constants {
    public static final String CONFIG_PREFIX = "nif.";
    public static final String TRACE_ID = "TRACE_ID";

    @Generated
    private Constants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
