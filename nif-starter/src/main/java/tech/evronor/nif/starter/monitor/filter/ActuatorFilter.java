/*
 * Guards requests by client address. The address comes from ClientIpResolver and is tested against
 * the configured whitelist and, when allowPrivate is set, against fixed private and loopback
 * ranges. A miss is logged and answered with 403, and the rest of the chain is not called.
 */
package tech.evronor.nif.starter.monitor.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.lang.Lang;
import org.nutz.log.Logs;
import org.springframework.web.filter.OncePerRequestFilter;

import tech.evronor.nif.utils.ClientIpResolver;
import tech.evronor.nif.utils.Ips;

/**
 * Actuator 访问控制：客户端 IP 在白名单内，或允许内网时为内网/本机地址，才放行；否则 403。
 */
@RequiredArgsConstructor
public class ActuatorFilter extends OncePerRequestFilter {

    /**
     * 内网及本机网段
     */
    private static final List<String> PRIVATE_RANGES = Lang.list("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16",
            "127.0.0.0/8", "169.254.0.0/16", "::1/128", "fc00::/7", "fe80::/10");

    /**
     * May be null or empty; then only the private ranges can admit a request.
     */
    private final List<String> ipWhitelist;
    private final boolean allowPrivate;
    private final ClientIpResolver clientIpResolver;

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        String ip = clientIpResolver.resolve(request);
        // The whitelist is tried first, and the private ranges only if allowPrivate is true. With
        // allowPrivate false and no whitelist entry matching, every request is refused.
        boolean allowed = (ipWhitelist != null && ipWhitelist.stream().anyMatch(cidr -> Ips.isInRange(ip, cidr)))
                || (allowPrivate && PRIVATE_RANGES.stream().anyMatch(cidr -> Ips.isInRange(ip, cidr)));
        if (!allowed) {
            Logs.get().warnf("拒绝 %s 访问 %s", ip, request.getRequestURI());
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            // Returning after sendError keeps the chain from running for a refused request.
            return;
        }
        filterChain.doFilter(request, response);
    }
}
