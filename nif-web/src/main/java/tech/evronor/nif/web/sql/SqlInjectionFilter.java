/*
 * Servlet filter that runs every request parameter value, and optionally the raw body, through a
 * SqlInjectionChecker, and stops the chain with a 400 JSON error on the first hit. When the filter
 * is disabled, or the URI matches an Ant-style exclude pattern, the request is passed on before
 * any checking. When the body is checked it is read fully into memory. The rest of the chain then
 * receives a wrapper that replays those bytes, because the original stream can be consumed only
 * once.
 */
package tech.evronor.nif.web.sql;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.nutz.json.Json;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

import tech.evronor.nif.web.response.Result;

/**
 * SQL 注入过滤器
 * <p>
 * 检查请求参数值（查询串与表单），开启 checkBody 时再检查请求体（表单与 multipart 请求除外）；
 * 请求体读出后以可重复读取的包装请求继续传递。命中时以 400 和 {@link Result#fail(String)} JSON 拒绝。
 * </p>
 */
public class SqlInjectionFilter extends OncePerRequestFilter {

    private static final Log logger = Logs.get();

    private static final String REJECT_MESSAGE = "请求参数包含非法字符";

    private final PathMatcher matcher = new AntPathMatcher();
    private final boolean enabled;
    private final List<String> excludePaths;
    private final boolean checkBody;
    private final SqlInjectionChecker sqlInjectionChecker;

    public SqlInjectionFilter(boolean enabled,
                              List<String> excludePaths,
                              boolean checkBody,
                              SqlInjectionChecker sqlInjectionChecker) {
        this.enabled = enabled;
        // A null exclude list becomes an empty one, so shouldNotFilter can stream over it without
        // a null check.
        this.excludePaths = excludePaths != null ? excludePaths : List.of();
        this.checkBody = checkBody;
        this.sqlInjectionChecker = sqlInjectionChecker;
    }

    @Override
    protected boolean shouldNotFilter(@NonNull HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        return !enabled || (requestUri != null && excludePaths.stream()
                .filter(p -> p != null && !p.isBlank())
                .anyMatch(p -> matcher.match(p, requestUri)));
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        // 先读参数：表单请求的参数来自请求体，须在读取原始请求体之前解析
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            // Every value of a multi-valued parameter is checked, and the first hit ends the
            // request without calling the chain.
            for (String value : entry.getValue()) {
                if (sqlInjectionChecker.containsSqlInjection(value)) {
                    reject(request, response, "参数 " + entry.getKey());
                    return;
                }
            }
        }

        HttpServletRequest chainRequest = request;
        // Body checking is opt-in, and it skips form bodies, already checked above as parameters,
        // and multipart bodies.
        if (checkBody && hasCheckableBody(request)) {
            // Building the wrapper consumes the original input stream, so from this point only the
            // wrapper can supply the body.
            CachedBodyRequestWrapper wrapper = new CachedBodyRequestWrapper(request);
            // The whole body is decoded and checked as one string, so a JSON document is checked
            // as text, including its keys and punctuation.
            if (sqlInjectionChecker.containsSqlInjection(wrapper.getBodyAsString())) {
                reject(request, response, "请求体");
                return;
            }
            // Only a clean body reaches this line; handlers further down read the cached bytes
            // from the wrapper.
            chainRequest = wrapper;
        }

        filterChain.doFilter(chainRequest, response);
    }

    private boolean hasCheckableBody(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (contentType != null) {
            String lower = contentType.toLowerCase();
            // The match is case-insensitive and by prefix, so "multipart/form-data; boundary=..."
            // or a form type carrying a charset parameter is still excluded.
            if (lower.startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE) || lower.startsWith("multipart/")) {
                return false;
            }
        }
        // A missing content type does not exclude the body. A length of zero, or -1 when unknown,
        // counts as no body unless a Transfer-Encoding header signals chunked data.
        return request.getContentLengthLong() > 0 || request.getHeader("Transfer-Encoding") != null;
    }

    private void reject(HttpServletRequest request, HttpServletResponse response, String where) throws IOException {
        logger.warnf("检测到疑似 SQL 注入, uri: %s, 位置: %s", request.getRequestURI(), where);
        // The error body is written directly and the chain is never called, so nothing further
        // down sees a rejected request.
        response.setStatus(HttpStatus.BAD_REQUEST.value());
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(Json.toJson(Result.fail(REJECT_MESSAGE)));
    }

    /**
     * 缓存请求体、可重复读取的请求包装
     */
    private static class CachedBodyRequestWrapper extends HttpServletRequestWrapper {

        /**
         * Read once at construction; every stream and reader this wrapper hands out later serves
         * from this array.
         */
        private final byte[] body;

        CachedBodyRequestWrapper(HttpServletRequest request) throws IOException {
            super(request);
            this.body = request.getInputStream().readAllBytes();
        }

        String getBodyAsString() {
            return new String(body, charset());
        }

        /**
         * Uses the request's declared encoding, and falls back to UTF-8 when none is set or when
         * the name is illegal or unsupported (both are IllegalArgumentException subclasses).
         */
        private Charset charset() {
            String encoding = getCharacterEncoding();
            try {
                return encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
            } catch (IllegalArgumentException e) {
                return StandardCharsets.UTF_8;
            }
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call opens a new stream positioned at byte zero, which is what makes the body
            // readable again after the filter has read it.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // Finished once every buffered byte has been read; isReady can always return
                    // true because the data is already in memory.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Non-blocking reads through a ReadListener are not supported by this stream.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) {
                    return in.read(b, off, len);
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
        }

        @Override
        public int getContentLength() {
            // Both lengths report the cached size, so they agree with the replayed stream even
            // when the original request was sent chunked.
            return body.length;
        }

        @Override
        public long getContentLengthLong() {
            return body.length;
        }
    }
}
