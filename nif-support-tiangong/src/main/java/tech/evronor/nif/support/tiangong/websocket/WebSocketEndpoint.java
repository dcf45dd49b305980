/*
 * Pairs a WebSocketHandler with its handshake interceptors for a registered path, storing both
 * exactly as passed.
 */
package tech.evronor.nif.support.tiangong.websocket;

import java.util.List;

import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * A registered WebSocket path: its handler and handshake interceptors.
 */
public class WebSocketEndpoint {

    private final WebSocketHandler handler;
    private final List<HandshakeInterceptor> interceptors;

    public WebSocketEndpoint(WebSocketHandler handler, List<HandshakeInterceptor> interceptors) {
        this.handler = handler;
        // The list is not copied, so changes the caller makes to it afterwards show through
        // getInterceptors.
        this.interceptors = interceptors;
    }

    public WebSocketHandler getHandler() {
        return handler;
    }

    /**
     * @return the interceptors, possibly null
     */
    public List<HandshakeInterceptor> getInterceptors() {
        return interceptors;
    }
}
