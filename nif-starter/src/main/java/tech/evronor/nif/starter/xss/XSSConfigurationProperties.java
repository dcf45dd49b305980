/*
 * Holds the nif.xss settings. By default XSS handling is enabled, no paths are excluded, and
 * detection does not block.
 */
package tech.evronor.nif.starter.xss;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("nif.xss")
@Data
public class XSSConfigurationProperties {
    private boolean enabled = true;
    private List<String> pathExcludePatterns = new ArrayList<>();
    private boolean blockOnDetection = false;
}
