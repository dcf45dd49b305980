/*
 * Binds the nif.global.response settings read by the global response auto-configuration.
 */
package tech.evronor.nif.starter.web;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("nif.global.response")
public class GlobalResponseConfigurationProperties {

    private boolean enabled = false;

    List<String> ignorePaths;

}
