package tech.evronor.nif.support.tiangong.websocket;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

import tech.evronor.nif.support.tiangong.connector.WorkerExecutor;

/**
 * WebSocket HTTP upgrade handler.
 * <p>
 * Put into the Netty pipeline, it detects WebSocket upgrade requests (Upgrade: websocket),
 * performs the handshake, and removes itself from the pipeline once the handshake succeeds.
 * WebSocketFrameHandler is then inserted to take over frame processing.
 */
public class WebSocketUpgradeHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    /**
     * Upgrade requests are detected on the aggregated FullHttpRequest, so an HTTP aggregator must
     * sit before this handler in the pipeline.
     */
    private static final Logger log = LoggerFactory.getLogger(WebSocketUpgradeHandler.class);

    /** WebSocket session key stored in the Channel's AttributeMap */
    static final AttributeKey<TiangongWebSocketSession> SESSION_KEY = AttributeKey.valueOf("ws-session");

    /** Records the original WebSocket handshake URI */
    static final AttributeKey<String> URI_KEY = AttributeKey.valueOf("ws-uri");

    private final WebSocketHandlerRegistry registry;
    private final WorkerExecutor workerExecutor;

    /**
     * Create a WebSocket upgrade handler
     *
     * @param registry       handler registry
     * @param workerExecutor worker thread pool (optional)
     */
    public WebSocketUpgradeHandler(WebSocketHandlerRegistry registry, WorkerExecutor workerExecutor) {
        super(FullHttpRequest.class);
        this.registry = registry;
        this.workerExecutor = workerExecutor;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        // Detect WebSocket upgrade request
        String upgradeHeader = request.headers().get(HttpHeaderNames.UPGRADE);

        // equalsIgnoreCase returns false for a missing header, so requests without Upgrade are
        // passed on like plain HTTP.
        if (!"websocket".equalsIgnoreCase(upgradeHeader)) {
            // Non-WebSocket request: pass to the next handler
            ctx.fireChannelRead(request.retain());
            return;
        }

        // Look up the handler by path
        String uri = request.uri();
        String path = parsePath(uri);
        // Lookup is by raw path only; "/chat?room=1" matches the endpoint registered for "/chat".
        WebSocketEndpoint endpoint = registry.getEndpoint(path);

        if (endpoint == null) {
            // Unregistered WebSocket path: pass to the next handler
            ctx.fireChannelRead(request.retain());
            return;
        }

        WebSocketHandler handler = endpoint.getHandler();
        List<HandshakeInterceptor> interceptors = endpoint.getInterceptors();

        // Interceptors fill this map in beforeHandshake; it is copied into the session once the
        // handshake succeeds.
        Map<String, Object> attributes = new HashMap<>();
        TiangongServerHttpRequest serverRequest = createServerHttpRequest(ctx, request, uri);
        TiangongServerHttpResponse serverResponse = new TiangongServerHttpResponse();

        // Execute handshake interceptors
        if (interceptors != null && !interceptors.isEmpty()) {
            // Interceptors run in list order. The first false or exception stops the upgrade,
            // later interceptors are skipped, and afterHandshake is not called.
            for (HandshakeInterceptor interceptor : interceptors) {
                try {
                    if (!interceptor.beforeHandshake(serverRequest, serverResponse, handler, attributes)) {
                        log.debug("Handshake interceptor rejected WebSocket upgrade for path: {}", path);
                        sendError(ctx, HttpResponseStatus.FORBIDDEN, "WebSocket upgrade rejected");
                        return;
                    }
                } catch (Exception e) {
                    log.error("Error in handshake interceptor beforeHandshake for path: {}", path, e);
                    sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "WebSocket handshake interceptor error");
                    return;
                }
            }
        }

        // Execute the WebSocket upgrade handshake
        String wsUrl = "ws://" + request.headers().get(HttpHeaderNames.HOST) + uri;
        // No subprotocols, extensions disabled, and frame payloads limited to 65536 bytes (64
        // KiB).
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(
                wsUrl, null, false, 65536);
        WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(request);

        // newHandshaker returns null for an unsupported Sec-WebSocket-Version, answered here with
        // 426.
        if (handshaker == null) {
            sendError(ctx, HttpResponseStatus.UPGRADE_REQUIRED, "Unsupported WebSocket version");
            return;
        }

        // Save the URI to the channel's AttributeMap
        ctx.channel().attr(URI_KEY).set(uri);

        // Writes the upgrade response. The listener runs once that write completes or fails.
        ChannelFuture handshakeFuture = handshaker.handshake(ctx.channel(), request);

        handshakeFuture.addListener(future -> {
            if (future.isSuccess()) {
                // Create the session
                Map<String, List<String>> headers = convertHeaders(request.headers());
                TiangongWebSocketSession session = new TiangongWebSocketSession(ctx.channel(), headers);

                // Copy the interceptor-stored attributes into the session
                for (Map.Entry<String, Object> attr : attributes.entrySet()) {
                    session.getAttributes().put(attr.getKey(), attr.getValue());
                }

                // Store the session in the Channel attributes
                ctx.channel().attr(SESSION_KEY).set(session);

                // Remove HTTP handlers from the pipeline
                ChannelPipeline pipeline = ctx.pipeline();
                // Inside the lambda, this still refers to the upgrade handler, not the listener.
                pipeline.remove(this);           // Remove WebSocketUpgradeHandler itself
                // Netty's remove(String) throws when no handler has that name. The handshaker has
                // already removed the first HttpObjectAggregator, which is "aggregator" unless an
                // h2c upgrade handler sits before it, so "aggregator" and "handler" are optional.
                if (pipeline.get("aggregator") != null) {
                    pipeline.remove("aggregator");
                }
                pipeline.remove("expect-continue");
                if (pipeline.get("handler") != null) {
                    pipeline.remove("handler");
                }

                // Fragments are joined into one message (up to the 64 KiB frame limit), then
                // WebSocketFrameHandler processes subsequent WebSocket frames
                pipeline.addLast("ws-aggregator", new WebSocketFrameAggregator(65536));
                WebSocketFrameHandler frameHandler = new WebSocketFrameHandler(registry, workerExecutor);
                pipeline.addLast("ws-frame-handler", frameHandler);

                // Notify the business handler of connection establishment
                if (workerExecutor == null) {
                    // No worker pool: call in the Reactor thread
                    try {
                        // If this throws, the channel is closed and the return skips
                        // afterHandshake.
                        handler.afterConnectionEstablished(session);
                    } catch (Exception ex) {
                        log.error("Error in WebSocket afterConnectionEstablished for path: {}", path, ex);
                        ctx.close();
                        return;
                    }
                } else {
                    // With a worker pool, the callback is the first task of the session's serial
                    // queue, so messages are handled after it returns. afterHandshake below may
                    // still run before it.
                    frameHandler.enqueue(() -> {
                        try {
                            handler.afterConnectionEstablished(session);
                        } catch (Exception ex) {
                            log.error("Error in WebSocket afterConnectionEstablished for path: {}", path, ex);
                            ctx.close();
                        }
                    });
                }
                // Execute handshake interceptors afterHandshake (success case)
                if (interceptors != null && !interceptors.isEmpty()) {
                    invokeAfterHandshake(serverRequest, serverResponse, handler, interceptors, null, path);
                }
            } else {
                log.warn("WebSocket handshake failed for path: {}", path);
                // Execute handshake interceptors afterHandshake (failure case)
                if (interceptors != null && !interceptors.isEmpty()) {
                    invokeAfterHandshake(serverRequest, serverResponse, handler, interceptors, new Exception("WebSocket handshake failed"), path);
                }
                ctx.writeAndFlush(new DefaultFullHttpResponse(
                        HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
                ctx.close();
            }
        });
    }

    private void invokeAfterHandshake(TiangongServerHttpRequest serverRequest, TiangongServerHttpResponse serverResponse,
                                      WebSocketHandler handler, List<HandshakeInterceptor> interceptors,
                                      Exception exception, String path) {
        // Every interceptor is called even if an earlier one throws; errors are only logged.
        for (HandshakeInterceptor interceptor : interceptors) {
            try {
                interceptor.afterHandshake(serverRequest, serverResponse, handler, exception);
            } catch (Exception e) {
                log.error("Error in handshake interceptor afterHandshake for path: {}", path, e);
            }
        }
    }

    private TiangongServerHttpRequest createServerHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request,
                                                               String uri) {
        // Assumes an IP socket channel whose remote address is an InetSocketAddress.
        InetSocketAddress remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        URI parsedUri;
        try {
            parsedUri = new URI(uri);
        } catch (Exception e) {
            parsedUri = URI.create(uri);
        }
        return new TiangongServerHttpRequest(request, parsedUri, remoteAddress);
    }

    private String parsePath(String uri) {
        try {
            URI parsed = new URI(uri);
            // Raw path, not decoded. An opaque URI has a null raw path and an unparsable one
            // throws, so both fall back to the whole URI string.
            return parsed.getRawPath() != null ? parsed.getRawPath() : uri;
        } catch (Exception e) {
            return uri;
        }
    }

    private void sendError(ChannelHandlerContext ctx, HttpResponseStatus status, String message) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(message, StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        // The connection is closed once the response has been written.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Convert a Netty HttpHeaders to Map<String, List<String>>
     */
    private Map<String, List<String>> convertHeaders(HttpHeaders nettyHeaders) {
        if (nettyHeaders.isEmpty()) {
            // Callers get an immutable empty map here.
            return Collections.emptyMap();
        }
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : nettyHeaders) {
            // Repeated headers are grouped under one key in arrival order; two "Cookie" lines give
            // a list of two values.
            result.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
        }
        return result;
    }
}
