package tech.evronor.nif.support.tiangong.websocket.config;

import java.util.Collections;
import java.util.List;

import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

import tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry;

/**
 * Internal helper for registering interceptors via Tiangong registry.
 */
public class TiangongWebSocketConfigurerDelegate {

    private final WebSocketHandlerRegistry tiangongRegistry;

    public TiangongWebSocketConfigurerDelegate(WebSocketHandlerRegistry tiangongRegistry) {
        this.tiangongRegistry = tiangongRegistry;
    }

    /**
     * Registers a WebSocket handler for a path; a null interceptor list is
     * registered as an empty list.
     */
    public void registerHandler(String path, WebSocketHandler handler, List<HandshakeInterceptor> interceptors) {
        // Unlike the Spring adapter, this never passes null; the registry always receives a list,
        // possibly empty.
        tiangongRegistry.registerHandler(path, handler, interceptors != null ? interceptors : Collections.emptyList());
    }
}
