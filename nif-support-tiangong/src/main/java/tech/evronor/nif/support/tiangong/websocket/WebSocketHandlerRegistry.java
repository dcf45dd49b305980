package tech.evronor.nif.support.tiangong.websocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Tiangong's own WebSocket registry: maps a request path to the handler and handshake
 * interceptors that serve it.
 */
public class WebSocketHandlerRegistry {

    private final Map<String, WebSocketEndpoint> endpoints = new ConcurrentHashMap<>();

    /**
     * Registers (or replaces) the endpoint for a path.
     *
     * @param path         exact request path, e.g. "/chat"
     * @param handler      Spring WebSocket handler
     * @param interceptors handshake interceptors, may be null
     */
    public void registerHandler(String path, WebSocketHandler handler, List<HandshakeInterceptor> interceptors) {
        endpoints.put(path, new WebSocketEndpoint(handler, interceptors));
    }

    /**
     * @param path request path
     * @return the endpoint registered for the path, or null
     */
    public WebSocketEndpoint getEndpoint(String path) {
        return endpoints.get(path);
    }
}
