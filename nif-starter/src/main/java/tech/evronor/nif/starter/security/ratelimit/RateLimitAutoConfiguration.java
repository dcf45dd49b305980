package tech.evronor.nif.starter.security.ratelimit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.evronor.nif.web.ratelimit.FixedWindowRateLimiter;
import tech.evronor.nif.web.ratelimit.RateLimitAlgorithm;
import tech.evronor.nif.web.ratelimit.RateLimitInterceptor;
import tech.evronor.nif.web.ratelimit.RateLimiter;
import tech.evronor.nif.web.ratelimit.SlidingWindowRateLimiter;
import tech.evronor.nif.web.ratelimit.TokenBucketRateLimiter;

/**
 * Auto-configuration for rate limiting functionality.
 */
@AutoConfiguration
@EnableConfigurationProperties(RateLimitConfigurationProperties.class)
public class RateLimitAutoConfiguration implements WebMvcConfigurer {

    /**
     * Looked up lazily because the interceptor bean exists only when nif.web.rate-limit.enabled is
     * true or unset, so this configuration must still start without it.
     */
    private final ObjectProvider<RateLimitInterceptor> rateLimitInterceptorProvider;

    public RateLimitAutoConfiguration(
            ObjectProvider<RateLimitInterceptor> rateLimitInterceptorProvider) {
        this.rateLimitInterceptorProvider = rateLimitInterceptorProvider;
    }

    /**
     * Creates a token bucket rate limiter bean if not already defined.
     *
     * @param rateLimitConfig the rate limit configuration properties
     * @return a token bucket rate limiter instance
     */
    @Bean
    @ConditionalOnMissingBean(name = "tokenBucketRateLimiter")
    @ConditionalOnProperty(prefix = "nif.web.rate-limit", name = "enabled", havingValue = "true", matchIfMissing = true)
    RateLimiter tokenBucketRateLimiter(RateLimitConfigurationProperties rateLimitConfig) {
        // All three limiters are created under the same condition and share the same maxKeys cap;
        // the interceptor receives them all through its List parameter.
        return new TokenBucketRateLimiter(rateLimitConfig.getMaxKeys());
    }

    /**
     * Creates a sliding window rate limiter bean if not already defined.
     *
     * @param rateLimitConfig the rate limit configuration properties
     * @return a sliding window rate limiter instance
     */
    @Bean
    @ConditionalOnMissingBean(name = "slidingWindowRateLimiter")
    @ConditionalOnProperty(prefix = "nif.web.rate-limit", name = "enabled", havingValue = "true", matchIfMissing = true)
    RateLimiter slidingWindowRateLimiter(RateLimitConfigurationProperties rateLimitConfig) {
        return new SlidingWindowRateLimiter(rateLimitConfig.getMaxKeys());
    }

    /**
     * Creates a fixed window rate limiter bean if not already defined.
     *
     * @param rateLimitConfig the rate limit configuration properties
     * @return a fixed window rate limiter instance
     */
    @Bean
    @ConditionalOnMissingBean(name = "fixedWindowRateLimiter")
    @ConditionalOnProperty(prefix = "nif.web.rate-limit", name = "enabled", havingValue = "true", matchIfMissing = true)
    RateLimiter fixedWindowRateLimiter(RateLimitConfigurationProperties rateLimitConfig) {
        return new FixedWindowRateLimiter(rateLimitConfig.getMaxKeys());
    }

    /**
     * Creates the rate limit interceptor bean when rate limiting is enabled.
     *
     * @param rateLimiters     list of available rate limiter implementations
     * @param rateLimitConfig  the rate limit configuration properties
     * @return a rate limit interceptor instance
     */
    @Bean
    @ConditionalOnProperty(prefix = "nif.web.rate-limit", name = "enabled", havingValue = "true", matchIfMissing = true)
    RateLimitInterceptor rateLimitInterceptor(
            List<RateLimiter> rateLimiters,
            RateLimitConfigurationProperties rateLimitConfig) {

        // Extract default configuration for easier interceptor creation
        double defaultPermitsPerSecond = rateLimitConfig.getDefaultConfig().getPermitsPerSecond();
        RateLimitAlgorithm defaultAlgorithm = rateLimitConfig.getDefaultConfig().getAlgorithm();

        // Convert configuration rules to interceptor rules
        Map<String, RateLimitInterceptor.RateLimitRule> ruleMap = convertRules(rateLimitConfig.getRules());

        // The interceptor is handed every RateLimiter bean in the context, including any
        // user-defined ones that replaced the defaults by name.
        return new RateLimitInterceptor(
                rateLimiters,
                rateLimitConfig.isEnabled(),
                defaultPermitsPerSecond,
                defaultAlgorithm,
                ruleMap,
                rateLimitConfig.getExcludePathPatterns());
    }

    /**
     * Converts configuration rules to interceptor rules.
     *
     * @param configRules the configuration rules
     * @return map of path patterns to interceptor rules
     */
    private Map<String, RateLimitInterceptor.RateLimitRule> convertRules(
            Map<String, RateLimitConfigurationProperties.RateLimitRule> configRules) {
        // Null or empty rules give a new empty map, so the interceptor never receives null.
        if (configRules == null || configRules.isEmpty()) {
            return new HashMap<>();
        }

        // Keys come from an existing map, so toMap cannot hit a duplicate key.
        return configRules.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> new RateLimitInterceptor.RateLimitRule() {
                            // Keeps a reference to the bound rule object, not a copy, so every
                            // getter reads that object's current values.
                            private final RateLimitConfigurationProperties.RateLimitRule rule = entry.getValue();
                            // The map key doubles as the rule's path, so getPath always matches
                            // the key it is stored under.
                            private final String path = entry.getKey();

                            @Override
                            public String getPath() {
                                return path;
                            }

                            @Override
                            public double getPermitsPerSecond() {
                                return rule.getPermitsPerSecond();
                            }

                            @Override
                            public int getPermitsPerMinute() {
                                return rule.getPermitsPerMinute();
                            }

                            @Override
                            public int getPermitsPerHour() {
                                return rule.getPermitsPerHour();
                            }

                            @Override
                            public RateLimitAlgorithm getAlgorithm() {
                                return rule.getAlgorithm();
                            }
                        }));
    }

    /**
     * Registers the rate limit interceptor for all paths if it is available.
     * <p>
     * The interceptor is only registered if it's actually created (which happens
     * when rate limiting is enabled).
     * </p>
     *
     * @param registry the interceptor registry
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Returns null when the interceptor bean was not created, which is when rate limiting is
        // disabled; then no interceptor is registered.
        RateLimitInterceptor interceptor = rateLimitInterceptorProvider.getIfAvailable();
        if (interceptor != null) {
            // Registered for every path; excluded paths are handed to the interceptor itself
            // rather than applied here.
            registry.addInterceptor(interceptor).addPathPatterns("/**");
        }
    }
}
