package tech.evronor.nif.starter.trace;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nif.trace")
@Data
public class TraceProperties {

    /**
     * Read only by the configuration's condition; an absent property counts as enabled.
     */
    private boolean enabled = true;

    /**
     * Whether to include TraceId in response headers. When enable is true, this property will be
     * effective, default is true.
     */
    private boolean includeInResponse = true;

}
