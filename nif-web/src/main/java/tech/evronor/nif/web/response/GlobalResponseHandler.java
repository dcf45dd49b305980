/*
 * Rewrites response bodies just before they are serialized, so that successful JSON answers share
 * the Result envelope. beforeBodyWrite first looks for bodies to pass through untouched, then
 * gives String bodies special handling, then leaves non-JSON output alone, and finally wraps
 * whatever remains. The ignore list is fixed at construction and matched against the request path
 * with Ant patterns.
 */
package tech.evronor.nif.web.response;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 全局响应包装
 * <p>
 * 把 {@code @ResponseBody} 的返回值包装为 {@link Result}：已是 {@link Result} 的不再包装，
 * 匹配忽略路径（Ant 风格）的不包装，错误响应（状态码 >= 400，如 /error 的错误体）不包装；
 * 返回 String 时写出包装后的 JSON 文本。
 * </p>
 */
@RestControllerAdvice
public class GlobalResponseHandler implements ResponseBodyAdvice<Object> {

    private final PathMatcher matcher = new AntPathMatcher();
    private final List<String> ignorePaths;

    public GlobalResponseHandler(List<String> ignorePaths) {
        // A null list is treated as empty, so isIgnored never has to check the list itself for
        // null.
        this.ignorePaths = ignorePaths != null ? ignorePaths : List.of();
    }

    @Override
    public boolean supports(@NonNull MethodParameter returnType,
                            @NonNull Class<? extends HttpMessageConverter<?>> converterType) {
        // Applies to every return type and converter; all the filtering happens per call in
        // beforeBodyWrite.
        return true;
    }

    @Override
    public @Nullable Object beforeBodyWrite(@Nullable Object body,
                                            @NonNull MethodParameter returnType,
                                            @NonNull MediaType selectedContentType,
                                            @NonNull Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                            @NonNull ServerHttpRequest request,
                                            @NonNull ServerHttpResponse response) {
        // The status can only be read from servlet responses; an already-set status of 400 or
        // above, such as 404, leaves the error body exactly as produced.
        if (body instanceof Result || isIgnored(request.getURI().getPath())
                || (response instanceof ServletServerHttpResponse servletResponse
                && servletResponse.getServletResponse().getStatus() >= 400)) {
            return body;
        }
        if (StringHttpMessageConverter.class.isAssignableFrom(selectedConverterType)) {
            // String 返回值由 StringHttpMessageConverter 写出，只能交给它 JSON 文本
            response.getHeaders().setContentType(new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8));
            // Example: a handler returning "ok" yields compact JSON carrying code 0, message
            // success and data ok, and the header is switched to UTF-8 JSON so clients parse the
            // result as JSON.
            return Json.toJson(Result.success(body), JsonFormat.compact());
        }
        if (!selectedContentType.isCompatibleWith(MediaType.APPLICATION_JSON)
                && !selectedContentType.getSubtype().endsWith("+json")) {
            // 非 JSON 输出（文件、字节流等）保持原样
            return body;
        }
        // A null body from a JSON endpoint also ends up here and becomes a success Result with
        // null data.
        return Result.success(body);
    }

    private boolean isIgnored(String path) {
        // Null or blank patterns are skipped, so an empty configuration entry never matches any
        // path.
        return path != null && ignorePaths.stream()
                .filter(p -> p != null && !p.isBlank())
                .anyMatch(p -> matcher.match(p, path));
    }
}
