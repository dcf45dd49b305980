/*
 * Binds the nif.token.storage settings: an optional default credential set and named sets, each a
 * token URL, client id and secret, from which TokenStorage instances are built.
 */
package tech.evronor.nif.starter.token.properties;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "nif.token.storage")
public class TokenStorageProperties {

    private boolean enabled = true;

    private TokenConfig defaultConfig;

    /**
     * Each key becomes the prefix of a bean name, "<key>TokenStorage".
     */
    private Map<String, TokenConfig> configs;

    @Data
    public static class TokenConfig {
        private String tokenUrl;
        private String clientId;
        private String clientSecret;
    }

}
