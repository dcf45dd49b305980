/*
 * Registers a controller for the default index page, built with the URL from its bound properties.
 */
package tech.evronor.nif.starter.web;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import tech.evronor.nif.web.index.DefaultIndexPageController;

@AutoConfiguration
@EnableConfigurationProperties(DefaultIndexPageConfigurationProperties.class)
public class DefaultIndexPageConfiguration {

    /**
     * No condition guards this bean, so it is created in every context that loads this
     * auto-configuration.
     */
    @Bean
    DefaultIndexPageController defaultIndexPageController(DefaultIndexPageConfigurationProperties config) {
        return DefaultIndexPageController.builder().url(config.getUrl()).build();
    }

}
