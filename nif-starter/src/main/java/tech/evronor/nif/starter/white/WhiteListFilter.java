/*
 * Guards requests by URL pattern. The path relative to the context is matched against each
 * configured entry's Ant pattern. When any entry matches, the client IP from the resolver must
 * fall inside the cidr of at least one matched entry; otherwise the request ends with a warning
 * log and a 403. Requests that match no pattern, and every request when the list is null, pass
 * straight on.
 */
package tech.evronor.nif.starter.white;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.log.Logs;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

import tech.evronor.nif.utils.ClientIpResolver;
import tech.evronor.nif.utils.Ips;

/**
 * 按 URL 的 IP 白名单：请求路径匹配某条 url（Ant 风格）时，客户端 IP（连接地址）须落在匹配条目之一的 cidr 内，否则 403。
 * 不匹配任何条目的请求直接放行。
 */
@RequiredArgsConstructor
public class WhiteListFilter extends OncePerRequestFilter {

    private final List<WhiteListConfigurationProperties.White> allowed;
    private final AntPathMatcher matcher = new AntPathMatcher();
    private final ClientIpResolver clientIpResolver = ClientIpResolver.secure();

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        // Cuts off the context path so that patterns are written relative to the application: URI
        // "/app/platform/ops/status" under context "/app" gives "/platform/ops/status".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        List<WhiteListConfigurationProperties.White> matched = allowed == null ? List.of()
                : allowed.stream().filter(w -> matcher.match(w.getUrl(), path)).toList();
        if (!matched.isEmpty()) {
            String ip = clientIpResolver.resolve(request);
            // Matched entries are alternatives: an IP inside any one matched cidr lets the request
            // through.
            if (matched.stream().noneMatch(w -> Ips.isInRange(ip, w.getCidr()))) {
                Logs.get().warnf("IP %s 不在 %s 的白名单内", ip, path);
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                // Returning without calling the chain stops the request at this filter.
                return;
            }
        }
        filterChain.doFilter(request, response);
    }
}
