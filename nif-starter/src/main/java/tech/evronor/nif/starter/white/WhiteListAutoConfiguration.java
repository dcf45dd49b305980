/*
 * Builds a WhiteListFilter from the allowed entries bound under nif.white and registers it as a
 * servlet filter named whiteListFilter. Spring creates the filter bean first and passes it into
 * the registration method.
 */
package tech.evronor.nif.starter.white;

import jakarta.servlet.Filter;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@RequiredArgsConstructor
@EnableConfigurationProperties(WhiteListConfigurationProperties.class)
public class WhiteListAutoConfiguration {

    private final WhiteListConfigurationProperties config;

    @Bean
    WhiteListFilter whiteListFilter() {
        return new WhiteListFilter(config.getAllowed());
    }

    @Bean
    FilterRegistrationBean<Filter> registerWhiteListFilter(@NonNull WhiteListFilter whiteListFilter) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter(whiteListFilter);
        registration.addUrlPatterns("/*");
        registration.setName("whiteListFilter");
        // Order 2 runs this filter after registrations with lower order values and before those
        // with higher ones.
        registration.setOrder(2);
        return registration;
    }
}
