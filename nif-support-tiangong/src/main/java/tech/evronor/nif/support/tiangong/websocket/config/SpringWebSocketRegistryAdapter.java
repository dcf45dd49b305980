/*
 * Bridges Spring's WebSocketConfigurer registration calls onto the Tiangong handler registry.
 * addHandler builds a registration for the given paths and registers it at once. Each later
 * chained call (interceptors, allowed origins, origin patterns) rebuilds the interceptor list and
 * registers every path again. The registration object holds this state between calls, so
 * configuration applied after addHandler returns still reaches the registry.
 */
package tech.evronor.nif.support.tiangong.websocket.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.SockJsServiceRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.HandshakeHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.OriginHandshakeInterceptor;

/**
 * Adapts Spring's {@link WebSocketHandlerRegistry} to Tiangong's registry.
 * Allows {@link org.springframework.web.socket.config.annotation.WebSocketConfigurer}
 * implementations to work with the Tiangong server.
 */
public class SpringWebSocketRegistryAdapter implements WebSocketHandlerRegistry {

    private static final Logger log = LoggerFactory.getLogger(SpringWebSocketRegistryAdapter.class);

    /**
     * Every registration writes into this registry; it is named by its full class name because
     * Spring's interface with the same simple name is imported.
     */
    private final tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry tiangongRegistry;

    public SpringWebSocketRegistryAdapter(tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry tiangongRegistry) {
        this.tiangongRegistry = tiangongRegistry;
    }

    @Override
    public WebSocketHandlerRegistration addHandler(WebSocketHandler handler, String... paths) {
        // Paths are copied into a list so the registration can walk them again on each
        // re-registration; for example, addHandler(h, "/a", "/b") registers h under both paths now
        // and again after each chained call.
        List<String> pathList = new ArrayList<>();
        for (String path : paths) {
            pathList.add(path);
            log.info("Registered WebSocket handler for path: {} via Spring WebSocketConfigurer", path);
        }
        TiangongWebSocketHandlerRegistration registration =
            new TiangongWebSocketHandlerRegistration(pathList, handler, tiangongRegistry);
        // The handler is live right away with the origin check, even if the caller never chains
        // further configuration: with no allowed origins set, only same-origin requests pass, as
        // in Spring.
        registration.registerAll();
        return registration;
    }

    /**
     * A {@link WebSocketHandlerRegistration} that chains interceptor registration
     * to the Tiangong registry.
     */
    private static class TiangongWebSocketHandlerRegistration implements WebSocketHandlerRegistration {

        private final List<String> paths;
        private final WebSocketHandler handler;
        private final tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry registry;
        /**
         * Not final because addInterceptors swaps in a new list instead of appending, so calling
         * it twice keeps only the second call's interceptors.
         */
        private List<HandshakeInterceptor> interceptorList = new ArrayList<>();
        /**
         * One origin check per registration, starting with no allowed origins; every registerAll
         * reuses this same instance, so origin settings persist across calls.
         */
        private final OriginHandshakeInterceptor originInterceptor = new OriginHandshakeInterceptor();

        TiangongWebSocketHandlerRegistration(List<String> paths, WebSocketHandler handler,
                                              tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry registry) {
            this.paths = paths;
            this.handler = handler;
            this.registry = registry;
        }

        @Override
        public WebSocketHandlerRegistration addInterceptors(HandshakeInterceptor... interceptors) {
            // A null varargs array gives an empty list, which leaves only the origin check
            // registered.
            List<HandshakeInterceptor> interceptorList = new ArrayList<>();
            if (interceptors != null) {
                for (HandshakeInterceptor interceptor : interceptors) {
                    interceptorList.add(interceptor);
                }
            }
            this.interceptorList = interceptorList;
            registerAll();
            return this;
        }

        @Override
        public WebSocketHandlerRegistration setAllowedOrigins(String... allowedOrigins) {
            if (allowedOrigins != null) {
                // Origins and origin patterns share one interceptor, so setting both configures
                // the same instance.
                // A null argument leaves the current settings and registration unchanged.
                originInterceptor.setAllowedOrigins(Arrays.asList(allowedOrigins));
                registerAll();
            }
            return this;
        }

        @Override
        public WebSocketHandlerRegistration setAllowedOriginPatterns(String... allowedOriginPatterns) {
            if (allowedOriginPatterns != null) {
                originInterceptor.setAllowedOriginPatterns(Arrays.asList(allowedOriginPatterns));
                registerAll();
            }
            return this;
        }

        private void registerAll() {
            List<HandshakeInterceptor> all = new ArrayList<>();
            // The origin check always goes first. The upgrade handler runs interceptors in list
            // order and stops at the first one that rejects, so a disallowed origin gets a 403
            // before any user interceptor's beforeHandshake runs.
            all.add(originInterceptor);
            all.addAll(interceptorList);
            // The same list instance is handed to the registry for every path.
            for (String path : paths) {
                registry.registerHandler(path, handler, all);
            }
        }

        @Override
        public WebSocketHandlerRegistration setHandshakeHandler(HandshakeHandler handshakeHandler) {
            return this;
        }

        @Override
        public WebSocketHandlerRegistration addHandler(WebSocketHandler handler, String... paths) {
            return this;
        }

        @Override
        public SockJsServiceRegistration withSockJS() {
            // SockJS is not supported in Tiangong
            return null;
        }
    }
}
