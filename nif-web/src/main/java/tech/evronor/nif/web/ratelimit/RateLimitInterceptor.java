/*
 * Throttles Spring MVC requests before they reach a controller method. preHandle lets through
 * disabled mode, OPTIONS preflights and excluded Ant paths. For anything else it picks a limit in
 * this order: the method or class @RateLimit annotation, then a path rule, then the default rate.
 * It then chooses a RateLimiter by algorithm and builds a counting key from the handler method
 * plus an IP, URI or expression-derived identity. tryAcquire checks the per-second, per-minute and
 * per-hour quotas in turn, and a refusal writes a 429 JSON body and stops the chain.
 */
package tech.evronor.nif.web.ratelimit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import tech.evronor.nif.web.response.Result;

/**
 * 限流拦截器
 * 基于注解和全局配置的请求限流处理
 */
public class RateLimitInterceptor  implements HandlerInterceptor {

    private static final Log logger = Logs.get();

    /**
     * getRateLimiter takes the first entry whose getAlgorithm matches, so a later limiter with the
     * same algorithm is never used.
     */
    private final List<RateLimiter> rateLimiters;
    private final boolean enabled;
    /**
     * Fallback per-second rate when neither an annotation nor a rule applies; zero or below leaves
     * such requests unlimited.
     */
    private final double defaultPermitsPerSecond;
    private final RateLimitAlgorithm defaultAlgorithm;
    /**
     * Keys are exact URIs or Ant patterns; an exact lookup is tried first, then entries are
     * scanned in the map's iteration order and the first matching pattern wins.
     */
    private final Map<String, RateLimitRule> rules;
    private final List<String> excludePathPatterns;
    /**
     * Shared by isExcluded and resolveRateLimitConfig so both use the same Ant pattern syntax.
     */
    private final PathMatcher matcher = new AntPathMatcher();

    public RateLimitInterceptor(List<RateLimiter> rateLimiters,
                                boolean enabled,
                                double defaultPermitsPerSecond,
                                RateLimitAlgorithm defaultAlgorithm,
                                Map<String, RateLimitRule> rules) {
        // Delegates with an empty exclusion list, so no path is exempted.
        this(rateLimiters, enabled, defaultPermitsPerSecond, defaultAlgorithm, rules, List.of());
    }

    public RateLimitInterceptor(List<RateLimiter> rateLimiters,
                                boolean enabled,
                                double defaultPermitsPerSecond,
                                RateLimitAlgorithm defaultAlgorithm,
                                Map<String, RateLimitRule> rules,
                                List<String> excludePathPatterns) {
        this.rateLimiters = rateLimiters;
        this.enabled = enabled;
        this.defaultPermitsPerSecond = defaultPermitsPerSecond;
        this.defaultAlgorithm = defaultAlgorithm;
        this.rules = rules;
        // A null list becomes an empty one, so isExcluded can call isEmpty and stream without a
        // null check.
        this.excludePathPatterns = excludePathPatterns != null ? excludePathPatterns : List.of();
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 限流未启用，直接放行
        if (!enabled) {
            return true;
        }

        // CORS 预检放行
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            return true;
        }

        // 排除指定路径，不应用限流
        if (isExcluded(request.getRequestURI())) {
            return true;
        }

        // Any handler that is not a HandlerMethod passes through without being counted.
        if (handler instanceof HandlerMethod) {
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            RateLimit rateLimit = getRateLimitAnnotation(handlerMethod);

            String requestUri = request.getRequestURI();
            RateLimitConfig config = resolveRateLimitConfig(rateLimit, requestUri);
            // Null means no annotation, no matching rule and a non-positive default, so the
            // request is allowed.
            if (config == null) {
                return true;
            }

            // 按处理方法区分计数，不同接口的限流互不影响
            String key = handlerMethod + ":" + parseRateLimitKey(request, config);
            // Throws IllegalArgumentException out of preHandle when no configured limiter
            // implements the chosen algorithm; the request is not silently allowed.
            RateLimiter rateLimiter = getRateLimiter(config.algorithm());

            boolean acquired = tryAcquire(rateLimiter, key, config);

            if (!acquired) {
                // Sends 429 with the config's message wrapped in Result.fail; returning false
                // tells Spring not to invoke the handler.
                response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(Json.toJson(Result.fail(config.message())));
                return false;
            }
        }

        return true;
    }

    /**
     * 解析限流配置：优先使用注解，其次使用全局规则，最后使用默认配置
     */
    private RateLimitConfig resolveRateLimitConfig(RateLimit rateLimit, String requestUri) {
        // An annotation always beats rules and the default, even when a rule's pattern also
        // matches the URI.
        if (rateLimit != null) {
            return RateLimitConfig.fromAnnotation(rateLimit);
        }
        if (rules != null && !rules.isEmpty()) {
            // 精确匹配
            if (rules.containsKey(requestUri)) {
                return RateLimitConfig.fromRule(rules.get(requestUri), requestUri);
            }
            // Ant 风格模式匹配（如 /api/v1/**）
            for (Map.Entry<String, RateLimitRule> entry : rules.entrySet()) {
                if (matcher.match(entry.getKey(), requestUri)) {
                    return RateLimitConfig.fromRule(entry.getValue(), requestUri);
                }
            }
        }
        // Default limits only per second; fromDefault reports zero per-minute and per-hour quotas.
        if (defaultPermitsPerSecond > 0) {
            return RateLimitConfig.fromDefault(defaultPermitsPerSecond, defaultAlgorithm, requestUri);
        }
        return null;
    }

    /**
     * 检查请求路径是否在排除列表中
     */
    private boolean isExcluded(String requestUri) {
        // A null URI or an empty pattern list means nothing is excluded.
        if (requestUri == null || excludePathPatterns.isEmpty()) {
            return false;
        }
        return excludePathPatterns.stream()
                .filter(p -> p != null && !p.isBlank())
                .anyMatch(p -> matcher.match(p, requestUri));
    }

    /**
     * Builds the identity part of the counter key. IP gives "ip:<client>", API gives "api:<uri>",
     * and any other type reads config.key(). A blank expression falls back to "default:<uri>".
     * "#ip" is treated as IP. Another "#name" expression resolves to "user:<value>", falling back
     * to "default:<uri>" with a warning. Any other text is used literally.
     */
    String parseRateLimitKey(HttpServletRequest request, RateLimitConfig config) {
        switch (config.limitType()) {
            case IP:
                return "ip:" + getClientIp(request);

            case API:
                // 使用请求 URI 作为接口级别的限流 key
                return "api:" + request.getRequestURI();

            default:
                // 从请求参数或指定规则中获取用户标识
                String keyExpression = config.key();
                if (Strings.isBlank(keyExpression)) {
                    return "default:" + request.getRequestURI();
                }
                // Checked before the generic "#" branch, so "#ip" is never looked up as a request
                // parameter named ip.
                if ("#ip".equalsIgnoreCase(keyExpression)) {
                    return "ip:" + getClientIp(request);
                }
                if (keyExpression.startsWith("#")) {
                    String paramName = keyExpression.substring(1);
                    // For example, "#headers.X-Tenant" with header value t1 yields "user:t1"; a
                    // missing or blank value reaches the warning below.
                    String paramValue = keyValue(request, paramName);
                    if (Strings.isNotBlank(paramValue)) {
                        return "user:" + paramValue;
                    }
                    logger.warnf("限流 key 参数 [%s] 未在请求中找到，已回退为按接口 URI 限流", paramName);
                    return "default:" + request.getRequestURI();
                }
                // A literal expression such as vip gives every caller of this handler one shared
                // counter, "user:vip".
                return "user:" + keyExpression;
        }
    }

    /**
     * 取 key 表达式的值：#headers.xxx 取请求头，#userId 取服务端上下文（请求属性，其次 session），
     * 其余（#phone、#params.xxx）取请求参数，没有时取 JSON 请求体的同名字段
     */
    private static String keyValue(HttpServletRequest request, String name) {
        // "headers.X-Tenant" reads header X-Tenant; a missing header returns null and the caller
        // falls back to URI limiting.
        if (name.startsWith("headers.")) {
            return request.getHeader(name.substring("headers.".length()));
        }
        // userId is read only from server-side state, a request attribute first and then the
        // session; getSession(false) avoids creating a session just to look.
        if ("userId".equals(name)) {
            Object userId = request.getAttribute(name);
            HttpSession session = request.getSession(false);
            if (userId == null && session != null) {
                userId = session.getAttribute(name);
            }
            return userId != null ? userId.toString() : null;
        }
        // "params.phone" and "phone" both read request parameter phone.
        String field = name.startsWith("params.") ? name.substring("params.".length()) : name;
        String value = request.getParameter(field);
        if (Strings.isNotBlank(value)) {
            return value;
        }
        // The fallback parses the body as JSON and reads only a top-level object field; a
        // non-object body, a missing field, or any IO or parse failure yields null.
        try (InputStream in = request.getInputStream()) {
            Object body = Json.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8));
            Object fieldValue = body instanceof Map ? ((Map<?, ?>) body).get(field) : null;
            return fieldValue != null ? fieldValue.toString() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * 每个设置的维度各自计数（各用一个 key），须全部通过，即取最严格者
     */
    private boolean tryAcquire(RateLimiter rateLimiter, String key, RateLimitConfig config) {
        // Each dimension counts under its own key suffix. For example, with 5/s and 100/min the
        // calls use key at 5/s and key+":m" at 100 per 60000 ms. The checks stop at the first
        // refusal, so dimensions after it are not counted.
        double permitsPerSecond = config.permitsPerSecond();
        // Zero or negative disables a dimension; if all three are disabled the request passes.
        if (permitsPerSecond > 0 && !rateLimiter.tryAcquire(key, permitsPerSecond)) {
            return false;
        }
        if (config.permitsPerMinute() > 0 && !rateLimiter.tryAcquire(key + ":m", config.permitsPerMinute(), 60 * 1000L)) {
            return false;
        }
        if (config.permitsPerHour() > 0) {
            return rateLimiter.tryAcquire(key + ":h", config.permitsPerHour(), 60 * 60 * 1000L);
        }
        return true;
    }

    /**
     * 获取限流注解，方法级别优先于类级别
     *
     * @param handlerMethod 方法处理器
     * @return 限流注解
     */
    private RateLimit getRateLimitAnnotation(HandlerMethod handlerMethod) {
        // 先检查方法级别注解
        RateLimit rateLimit = handlerMethod.getMethodAnnotation(RateLimit.class);
        // The method annotation wins outright; the class annotation applies only when the method
        // has none.
        if (rateLimit != null) {
            return rateLimit;
        }

        // 再检查类级别注解
        return handlerMethod.getBeanType().getAnnotation(RateLimit.class);
    }

    /**
     * 根据算法获取限流器
     *
     * @param algorithm 算法
     * @return 限流器
     */
    private RateLimiter getRateLimiter(RateLimitAlgorithm algorithm) {
        // Lookup runs on every limited request, scanning the list in order.
        return rateLimiters.stream()
                .filter(limiter -> limiter.getAlgorithm() == algorithm)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("不支持的限流算法: " + algorithm));
    }

    /**
     * 获取客户端IP
     *
     * @param request 请求
     * @return 客户端IP
     */
    private String getClientIp(HttpServletRequest request) {
        String remoteAddr = request.getRemoteAddr();
        if (!isProxyAddress(remoteAddr)) {
            return remoteAddr;
        }
        // X-Real-IP is tried next when X-Forwarded-For is absent, empty or "unknown", and the peer
        // address is the last resort.
        String ip = lastForwardedFor(request.getHeader("X-Forwarded-For"));
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("X-Real-IP");
        }
        if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
            ip = remoteAddr;
        }
        return ip;
    }

    private static String lastForwardedFor(String header) {
        if (header == null) {
            return null;
        }
        return header.substring(header.lastIndexOf(',') + 1).trim();
    }

    private static boolean isProxyAddress(String addr) {
        if (addr == null || addr.isEmpty()) {
            return false;
        }
        try {
            // An IP literal is parsed without a DNS lookup; a host name would be resolved.
            InetAddress address = InetAddress.getByName(addr);
            return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        } catch (UnknownHostException e) {
            // Unresolvable addresses count as non-proxy, so the peer address is used directly.
            return false;
        }
    }

    /**
     * 统一的限流配置接口，屏蔽注解与规则的差异
     */
    interface RateLimitConfig {
        /**
         * For the IP and API limit types, parseRateLimitKey ignores key(); it is read only for
         * other types.
         */
        String key();
        double permitsPerSecond();
        int permitsPerMinute();
        int permitsPerHour();
        RateLimitAlgorithm algorithm();
        LimitType limitType();
        String message();

        /**
         * Each accessor reads the annotation on every call, with no copied values.
         */
        static RateLimitConfig fromAnnotation(RateLimit annotation) {
            return new RateLimitConfig() {
                @Override public String key() { return annotation.key(); }
                @Override public double permitsPerSecond() { return annotation.permitsPerSecond(); }
                @Override public int permitsPerMinute() { return annotation.permitsPerMinute(); }
                @Override public int permitsPerHour() { return annotation.permitsPerHour(); }
                @Override public RateLimitAlgorithm algorithm() { return annotation.algorithm(); }
                @Override public LimitType limitType() { return annotation.limitType(); }
                @Override public String message() { return annotation.message(); }
            };
        }

        /**
         * key() returns "api:"+URI, but limitType API makes parseRateLimitKey build the key from
         * the request URI directly.
         */
        static RateLimitConfig fromRule(RateLimitRule rule, String requestUri) {
            return new RateLimitConfig() {
                @Override public String key() { return "api:" + requestUri; }
                @Override public double permitsPerSecond() { return rule.getPermitsPerSecond(); }
                @Override public int permitsPerMinute() { return rule.getPermitsPerMinute(); }
                @Override public int permitsPerHour() { return rule.getPermitsPerHour(); }
                @Override public RateLimitAlgorithm algorithm() { return rule.getAlgorithm(); }
                @Override public LimitType limitType() { return LimitType.API; }
                @Override public String message() { return "请求过于频繁，请稍后再试"; }
            };
        }

        /**
         * Only the per-second dimension is active; the minute and hour quotas are fixed at zero.
         */
        static RateLimitConfig fromDefault(double permitsPerSecond, RateLimitAlgorithm algorithm, String requestUri) {
            return new RateLimitConfig() {
                @Override public String key() { return "api:" + requestUri; }
                @Override public double permitsPerSecond() { return permitsPerSecond; }
                @Override public int permitsPerMinute() { return 0; }
                @Override public int permitsPerHour() { return 0; }
                @Override public RateLimitAlgorithm algorithm() { return algorithm; }
                @Override public LimitType limitType() { return LimitType.API; }
                @Override public String message() { return "请求过于频繁，请稍后再试"; }
            };
        }
    }

    /**
     * 限流规则接口，用于全局按路径限流配置
     */
    public interface RateLimitRule {
        String getPath();
        double getPermitsPerSecond();
        int getPermitsPerMinute();
        int getPermitsPerHour();
        RateLimitAlgorithm getAlgorithm();
    }
}
