package tech.evronor.nif.starter.security.ratelimit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.nif.web.ratelimit.RateLimitAlgorithm;

/**
 * Configuration properties for rate limiting.
 */
@Data
@ConfigurationProperties("nif.web.rate-limit")
public class RateLimitConfigurationProperties {

    /**
     * Whether rate limiting is enabled globally.
     */
    boolean enabled = true;

    /**
     * Default rate limit configuration.
     */
    DefaultRateLimit defaultConfig = new DefaultRateLimit();

    /**
     * Maximum number of keys to track.
     */
    int maxKeys = 10_000;

    /**
     * Path-specific rate limit rules.
     */
    Map<String, RateLimitRule> rules = new HashMap<>();

    /**
     * Paths to exclude from rate limiting.
     */
    List<String> excludePathPatterns = new ArrayList<>();

    /**
     * Default rate limit configuration.
     */
    @Data
    public static class DefaultRateLimit {
        /**
         * Default permits per second.
         */
        double permitsPerSecond = 0;

        /**
         * Default algorithm to use.
         */
        RateLimitAlgorithm algorithm = RateLimitAlgorithm.TOKEN_BUCKET;
    }

    /**
     * Specific rate limit rule for a path.
     */
    @Data
    public static class RateLimitRule {
        /**
         * Permits per second.
         */
        double permitsPerSecond = 0;

        /**
         * Permits per minute.
         */
        int permitsPerMinute = 0;

        /**
         * Permits per hour.
         */
        int permitsPerHour = 0;

        /**
         * Algorithm to use.
         */
        RateLimitAlgorithm algorithm = RateLimitAlgorithm.TOKEN_BUCKET;
    }
}
