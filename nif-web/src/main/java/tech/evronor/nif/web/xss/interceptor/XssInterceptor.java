/*
 * Records on the request thread, through XssHolder, whether XSS cleaning of input and output is
 * skipped and which clean names apply. preHandle stores "skip both" when the interceptor is
 * disabled, when the handler is not a controller method, or when the request URI matches an
 * exclude pattern. Otherwise it takes the settings from the handler method's XssIgnore annotation.
 * Both completion callbacks clear the thread-local, so a pooled thread carries no state into its
 * next request.
 */
package tech.evronor.nif.web.xss.interceptor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.nutz.lang.Lang;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

import tech.evronor.nif.web.xss.XssIgnore;
import tech.evronor.nif.web.xss.utils.XssHolder;

@RequiredArgsConstructor
public class XssInterceptor implements AsyncHandlerInterceptor {
    private final PathMatcher matcher = new AntPathMatcher();
    private final boolean enabled;
    private final List<String> excludes;

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request,
                             @NonNull HttpServletResponse response,
                             @NonNull Object handler) throws Exception {
        String requestURL = request.getRequestURI();

        if (!enabled || !(handler instanceof HandlerMethod)
                || excludes.stream().filter(Objects::nonNull)
                .anyMatch(p -> requestURL != null && p != null && matcher.match(p, requestURL))) {
            // 如果未打开 xss filter, 或当前请求属于排除的路径, 则跳过
            XssHolder.set(true, true, Lang.array());
        }
        else {
            // Without an annotation, nothing is skipped and names stay empty, and
            // XssHolder.hasName then accepts any name.
            boolean inputIgnore = false;
            boolean outputIgnore = false;
            String[] names = Lang.array();
            XssIgnore xssIgnore = ((HandlerMethod)handler).getMethodAnnotation(XssIgnore.class);
            if (xssIgnore != null) {
                inputIgnore = xssIgnore.input();
                outputIgnore = xssIgnore.output();
                names = xssIgnore.value();

            }

            XssHolder.set(inputIgnore, outputIgnore, names);
        }


        // Always true, because the interceptor only records settings and never blocks a request.
        return true;
    }

    @Override
    public void afterCompletion(@NonNull HttpServletRequest request,
                                @NonNull HttpServletResponse response,
                                @NonNull Object handler,
                                @Nullable Exception ex) {
        XssHolder.remove();
    }

    @Override
    public void afterConcurrentHandlingStarted(@NonNull HttpServletRequest request,
                                               @NonNull HttpServletResponse response,
                                               @NonNull Object handler) {
        // Async processing: afterCompletion does not run on this thread, so clear it here; the
        // async dispatch runs preHandle again.
        XssHolder.remove();
    }
}
