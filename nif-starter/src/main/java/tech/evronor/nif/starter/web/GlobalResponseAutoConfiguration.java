/*
 * Installs a global response handler, given the ignore paths from nif.global.response, only when
 * that feature is switched on.
 */
package tech.evronor.nif.starter.web;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import tech.evronor.nif.web.response.GlobalResponseHandler;

@AutoConfiguration
@EnableConfigurationProperties(GlobalResponseConfigurationProperties.class)
@ConditionalOnExpression("${nif.global.response.enabled:false}")
public class GlobalResponseAutoConfiguration {

    @Bean
    GlobalResponseHandler globalResponseHandler(GlobalResponseConfigurationProperties properties) {
        return new GlobalResponseHandler(properties.getIgnorePaths());
    }

}
