/*
 * Builds TokenStorage objects from the nif.token.storage settings and exposes them in two ways: a
 * primary bean made from defaultConfig, and one named singleton per entry of configs, registered
 * straight into the bean factory while this configuration is initialised. The inner provider bean
 * ties the two together: it creates default instances on demand and finds the named ones in the
 * context by key. getTokenStorage only finds names that init has registered.
 */
package tech.evronor.nif.starter.token.autoconfigure;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import tech.evronor.nif.starter.token.TokenStorage;
import tech.evronor.nif.starter.token.properties.TokenStorageProperties;

/**
 * Active only when nif.token.storage.enabled is explicitly true; with the property absent, none of
 * these beans or named storages exist.
 */
@Slf4j
@Configuration
@EnableConfigurationProperties(TokenStorageProperties.class)
@RequiredArgsConstructor
@ConditionalOnProperty(prefix = "nif.token.storage", name = "enabled", havingValue = "true",
        matchIfMissing = false)
public class TokenStorageAutoConfiguration {

    /**
     * Both arrive by constructor injection and are handed unchanged to the provider, so it reads
     * the same bound settings and the same context.
     */
    private final TokenStorageProperties properties;
    private final ConfigurableApplicationContext applicationContext;

    @Bean
    TokenStorageProvider tokenStorageProvider() {
        return new TokenStorageProvider(properties, applicationContext);
    }

    @Bean
    @Primary
    TokenStorage tokenStorage() {
        // Called through the configuration proxy, so it reuses the provider bean rather than
        // creating a second one. Without defaultConfig there is no default storage (a null bean).
        return tokenStorageProvider().getDefaultTokenStorage();
    }

    /**
     * Registers one TokenStorage singleton per configured key, named "&lt;key&gt;TokenStorage".
     */
    @PostConstruct
    public void init() {
        if (properties.getConfigs() != null) {
            // Each key gives one singleton: key "billing", for example, yields a bean named
            // "billingTokenStorage", which getTokenStorage("billing") later finds.
            properties.getConfigs().keySet().forEach(key -> {
                var config = properties.getConfigs().get(key);
                var tokenStorage = new TokenStorage(config.getTokenUrl(),
                        config.getClientId(), config.getClientSecret());
                var beanName = "%sTokenStorage".formatted(key);
                if (beanName != null) {
                    applicationContext.getBeanFactory().registerSingleton(beanName, tokenStorage);
                }
            });
        }
    }

    /**
     * Non-static inner class, so it can only be created through an instance of the enclosing
     * configuration, as tokenStorageProvider does.
     */
    @RequiredArgsConstructor
    public class TokenStorageProvider {

        private final TokenStorageProperties properties;
        private final ConfigurableApplicationContext applicationContext;

        /**
         * Builds a fresh instance on every call; the primary bean holds the one built at startup.
         * Returns null when no defaultConfig is set.
         */
        public TokenStorage getDefaultTokenStorage() {
            if (properties.getDefaultConfig() == null) {
                return null;
            }
            return new TokenStorage(properties.getDefaultConfig().getTokenUrl(),
                    properties.getDefaultConfig().getClientId(),
                    properties.getDefaultConfig().getClientSecret());
        }

        /**
         * Rebuilds the "<key>TokenStorage" name that init registered and asks the context for it;
         * for a key that was never registered, getBean throws rather than returning null.
         */
        public TokenStorage getTokenStorage(@NonNull String key) {
            return applicationContext.getBean(beanName(key), TokenStorage.class);
        }

        private @NonNull String beanName(@NonNull String key) {
            String name = "%sTokenStorage".formatted(key);
            return name != null ? name : "";
        }

    }

}
