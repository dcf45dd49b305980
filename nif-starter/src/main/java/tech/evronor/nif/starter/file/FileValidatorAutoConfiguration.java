/*
 * Registers a FileSecurityValidator bean whose policy comes from the nif.file properties, and only
 * when Tika is on the classpath.
 */
package tech.evronor.nif.starter.file;

import org.apache.tika.Tika;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Tika class condition keeps this configuration inactive when Tika is absent, since the
 * validator needs it for content detection.
 */
@Configuration
@ConditionalOnClass(Tika.class)
@EnableConfigurationProperties(FileValidatorProperties.class)
public class FileValidatorAutoConfiguration {
    @Bean
    FileSecurityValidator fileSecurityValidator(FileValidatorProperties properties) {
        // The Lombok all-args constructor takes fields in declaration order, so these arguments
        // must stay in the same order as the validator's fields.
        return new FileSecurityValidator(
                properties.getAllowedMimeTypes(),
                properties.getAllowedExtensions(),
                properties.getBlockedExtensions(),
                properties.getMaxSize(),
                properties.getMinSize(),
                properties.isCheckFilenameXss(),
                properties.isCheckPathTraversal(),
                properties.getMaxFilenameLength()
        );
    }
}
