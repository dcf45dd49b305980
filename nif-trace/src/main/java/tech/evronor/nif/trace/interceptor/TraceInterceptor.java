/*
 * Spring MVC interceptor that only logs the current trace ID at the start and end of handler
 * processing and changes no state. It reads the ID that TraceFilter set, because filters wrap the
 * dispatcher; without that filter both log lines show null.
 */
package tech.evronor.nif.trace.interceptor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.web.servlet.HandlerInterceptor;

import tech.evronor.nif.trace.TraceContext;

@Slf4j
public class TraceInterceptor implements HandlerInterceptor {
    @Override
    public boolean preHandle(@NonNull HttpServletRequest request,
                             @NonNull HttpServletResponse response,
                             @NonNull Object handler) throws Exception {
        // 获取链路ID
        String traceId = TraceContext.getTraceId();
        log.debug("拦截器中获取到链路ID: {}", traceId);
        // Always true, so request processing is never stopped here.
        return true;
    }

    @Override
    public void afterCompletion(@NonNull HttpServletRequest request,
                                @NonNull HttpServletResponse response,
                                @NonNull Object handler,
                                @Nullable Exception ex) throws Exception {
        // 获取链路ID用于记录
        String traceId = TraceContext.getTraceId();

        log.debug("请求完成，链路ID: {}", traceId);
    }
}
