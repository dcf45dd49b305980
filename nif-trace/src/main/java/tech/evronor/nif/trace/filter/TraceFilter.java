/*
 * Servlet filter that fixes the trace ID for each request. It reuses the incoming X-Trace-ID
 * header when it is usable and otherwise asks the generator for a new one. It then stores the ID
 * in TraceContext for the rest of the request, optionally echoes it in the response, and clears it
 * when the chain returns.
 */
package tech.evronor.nif.trace.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;

import tech.evronor.nif.trace.TraceConstants;
import tech.evronor.nif.trace.TraceContext;
import tech.evronor.nif.trace.service.TraceIdGenerator;

@Slf4j
public class TraceFilter extends OncePerRequestFilter {

    private final TraceIdGenerator traceIdGenerator;
    private final boolean includeInResponse;
    /**
     * Only letters, digits, underscore and hyphen are allowed; matches() requires the whole value
     * to fit, so "abc.def" or a value containing spaces is rejected.
     */
    private static final Pattern TRACE_ID_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

    public TraceFilter(TraceIdGenerator traceIdGenerator) {
        this(traceIdGenerator, true);
    }

    public TraceFilter(TraceIdGenerator traceIdGenerator, boolean includeInResponse) {
        // A null generator falls back to the default implementation, so traceIdGenerator is never
        // null.
        this.traceIdGenerator = traceIdGenerator != null ?
                traceIdGenerator : new TraceIdGenerator.DefaultTraceIdGenerator();
        this.includeInResponse = includeInResponse;
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain)
            throws ServletException, IOException {
        // 从请求头中获取链路ID，如果不存在则生成新的
        String traceId = request.getHeader(TraceConstants.TRACE_ID_HEADER);

        // There are three cases: an absent or blank header ("   " counts as blank) gets a new ID;
        // a well-formed value of at most 64 characters is kept; anything else, such as a
        // 65-character value, is replaced, and only its length is logged, not its content.
        if (isTraceIdMissing(traceId)) {
            // 请求头中没有链路ID，生成新的
            traceId = generateTraceId();
            log.debug("新生成链路ID: {},URL地址:{}", traceId, request.getRequestURI());
        } else if (isValidTraceId(traceId)) {
            // 使用请求头中的链路ID
            log.debug("从请求头获取到链路ID: {},URL地址:{}", traceId, request.getRequestURI());
        } else {
            // 链路ID不合法，生成新的
            int originalLength = traceId.length();
            traceId = generateTraceId();
            log.warn("请求头链路ID非法(长度/字符),已重新生成: {},原值长度:{},URL地址:{}",
                    traceId, originalLength, request.getRequestURI());
        }

        // 设置到TraceContext和MDC
        TraceContext.setTraceId(traceId);

        // 将链路ID添加到响应头中
        if (includeInResponse) {
            // Set before the chain runs, because headers added after the response is committed are
            // ignored.
            response.setHeader(TraceConstants.TRACE_ID_HEADER, traceId);
        }

        // Clearing in finally keeps the ID from carrying over to the next request served on this
        // container thread, even when the chain throws.
        try {
            // 继续过滤链
            filterChain.doFilter(request, response);
        } finally {
            // 确保清理链路ID，防止内存泄漏
            TraceContext.clear();
        }
    }

    /**
     * 检查链路ID是否缺失
     *
     * @param traceId 链路ID
     * @return 是否缺失
     */
    private static boolean isTraceIdMissing(String traceId) {
        return traceId == null || traceId.trim().isEmpty();
    }

    /**
     * 检查链路ID是否合法
     *
     * @param traceId 链路ID
     * @return 是否合法
     */
    private static boolean isValidTraceId(String traceId) {
        return traceId.length() <= 64 && TRACE_ID_PATTERN.matcher(traceId).matches();
    }

    /**
     * 生成新的链路ID
     *
     * @return 链路ID
     */
    private String generateTraceId() {
        return traceIdGenerator.generate();
    }
}
