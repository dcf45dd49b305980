/*
 * Adapts a Netty FullHttpRequest to Spring's ServerHttpRequest for handshake interceptors. The
 * constructor copies the Netty headers once into a Spring HttpHeaders and fixes the URI. After
 * that, the accessors return these stored values or read the wrapped request. The attributes map
 * starts empty and is returned as is for interceptors to fill.
 */
package tech.evronor.nif.support.tiangong.websocket;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.ServerHttpAsyncRequestControl;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;

/**
 * The handshake request handed to {@link org.springframework.web.socket.server.HandshakeInterceptor}s.
 * <p>
 * A relative request URI is made absolute from the Host header, because Spring's origin check
 * compares the Origin header with the request's scheme, host and port.
 */
public class TiangongServerHttpRequest implements ServerHttpRequest {

    private final FullHttpRequest request;
    private final URI uri;
    private final InetSocketAddress remoteAddress;
    private final HttpHeaders headers = new HttpHeaders();
    /**
     * A plain HashMap, returned directly so that entries added by one caller are seen by every
     * later caller.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    public TiangongServerHttpRequest(FullHttpRequest request, URI uri, InetSocketAddress remoteAddress) {
        this.request = request;
        this.remoteAddress = remoteAddress;
        for (Map.Entry<String, String> entry : request.headers()) {
            // add appends, so a header that appears several times keeps all its values.
            headers.add(entry.getKey(), entry.getValue());
        }
        String host = request.headers().get(HttpHeaderNames.HOST);
        this.uri = (!uri.isAbsolute() && host != null) ? URI.create("http://" + host + uri.toString()) : uri;
    }

    @Override
    public HttpMethod getMethod() {
        // The Netty method name is converted by its text.
        return HttpMethod.valueOf(request.method().name());
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public InputStream getBody() {
        // getBytes copies the readable bytes without moving the buffer's reader index, so each
        // call returns a new stream over the same body.
        return new ByteArrayInputStream(ByteBufUtil.getBytes(request.content()));
    }

    @Override
    public Principal getPrincipal() {
        // No user is attached to the handshake, so there is no principal to return.
        return null;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        // Not known at this level
        return null;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public ServerHttpAsyncRequestControl getAsyncRequestControl(ServerHttpResponse response) {
        throw new UnsupportedOperationException("Async request control is not supported during a WebSocket handshake");
    }
}
