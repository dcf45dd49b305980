package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.AttributeKey;

import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CORS 跨域处理器。
 *
 * <p>处理预检请求和响应头注入。
 */
public class CorsHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(CorsHandler.class);

    private final String allowedOrigins;
    private final String allowedMethods;
    private final String allowedHeaders;
    private final String exposedHeaders;
    /**
     * Kept as a string because it is only ever written into a header.
     */
    private final String maxAge;
    private final boolean allowCredentials;

    public CorsHandler(String allowedOrigins, String allowedMethods, String allowedHeaders,
                       String exposedHeaders, long maxAge, boolean allowCredentials) {
        this.allowedOrigins = allowedOrigins;
        this.allowedMethods = allowedMethods;
        this.allowedHeaders = allowedHeaders;
        this.exposedHeaders = exposedHeaders;
        this.maxAge = String.valueOf(maxAge);
        this.allowCredentials = allowCredentials;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest request = (FullHttpRequest) msg;
            FullHttpResponse preflight = handleRequest(ctx, request);
            if (preflight != null) {
                // A preflight gets its 204 reply here and never reaches later handlers, so its
                // buffer is released here.
                ctx.writeAndFlush(preflight);
                request.release();
                return;
            }
        }

        super.channelRead(ctx, msg);
    }

    /**
     * 处理一个请求（HTTP/1.1 与 HTTP/2 共用）：预检请求返回 204 应答，由调用方写出；其他请求返回 null。
     */
    FullHttpResponse handleRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
        String origin = request.headers().get(HttpHeaderNames.ORIGIN);

        // 预检请求处理
        if (HttpMethod.OPTIONS.equals(request.method())
                && request.headers().contains(HttpHeaderNames.ACCESS_CONTROL_REQUEST_METHOD)) {
            return handlePreflight(origin);
        }

        // 将 CORS 头注入到响应中
        // For actual requests nothing is written here. The resolved origin, or null when the
        // request has no allowed origin, is stored for getCorsOrigin, replacing the one of an
        // earlier request on the same connection.
        addCorsHeaders(ctx, origin);
        return null;
    }

    private FullHttpResponse handlePreflight(String origin) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);

        // 不在允许列表中的来源不返回 Allow-Origin 头
        String allowOrigin = origin != null ? resolveOrigin(origin) : "*";
        // A preflight without Origin is answered with "*". A disallowed origin gets no
        // Allow-Origin header at all.
        if (allowOrigin != null) {
            response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, allowOrigin);
        }
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, allowedMethods);
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, allowedHeaders);
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, maxAge);
        addCredentialsAndExposedHeaders(allowOrigin, response.headers()::set);

        log.debug("CORS preflight: origin={}", origin);
        return response;
    }

    /**
     * 预检应答与实际响应共用：按配置写入 Allow-Credentials 与 Expose-Headers。
     * Browsers reject credentials together with a "*" origin, so the credentials header is left
     * out when the allowed origin is the wildcard or there is none.
     */
    void addCredentialsAndExposedHeaders(String allowOrigin, BiConsumer<String, String> setHeader) {
        if (allowCredentials && allowOrigin != null && !"*".equals(allowOrigin)) {
            setHeader.accept(HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS.toString(), "true");
        }
        if (exposedHeaders != null && !exposedHeaders.isEmpty()) {
            setHeader.accept(HttpHeaderNames.ACCESS_CONTROL_EXPOSE_HEADERS.toString(), exposedHeaders);
        }
    }

    private void addCorsHeaders(ChannelHandlerContext ctx, String origin) {
        // 存储到 channel attribute，供响应构建时使用
        ctx.channel().attr(CORS_ORIGIN_KEY)
                .set(origin != null ? resolveOrigin(origin) : null);
        ctx.channel().attr(CORS_HANDLER_KEY).set(this);
    }

    private static final AttributeKey<String> CORS_ORIGIN_KEY =
            AttributeKey.valueOf("cors.origin");

    private static final AttributeKey<CorsHandler> CORS_HANDLER_KEY = AttributeKey.valueOf("cors.handler");

    /**
     * Returns null when no allowed origin has been stored on this channel.
     */
    public static String getCorsOrigin(ChannelHandlerContext ctx) {
        return ctx.channel().attr(CORS_ORIGIN_KEY).get();
    }

    /**
     * Returns the handler that stored the origin on this channel, or null.
     */
    static CorsHandler getCorsHandler(ChannelHandlerContext ctx) {
        return ctx.channel().attr(CORS_HANDLER_KEY).get();
    }

    /**
     * "*" admits any origin. Otherwise the list is split on commas and entries are trimmed, but
     * the match is exact and case-sensitive: with "A, B", Origin "B" returns "B" and "b" returns
     * null.
     */
    private String resolveOrigin(String origin) {
        if ("*".equals(allowedOrigins)) {
            return "*";
        }
        if (origin != null) {
            for (String allowed : allowedOrigins.split(",")) {
                if (allowed.trim().equals(origin)) {
                    return origin;
                }
            }
        }
        return null;
    }
}
