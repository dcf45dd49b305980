/*
 * Builds the Netty-based servlet web server factory bean by merging TiangongProperties with Spring
 * Boot's ServerProperties, and registers a customizer that reapplies the Tiangong port and context
 * path afterwards. Each setting has its own source. Tiangong values win for port and context path.
 * Spring values win for session timeout, SSL, HTTP/2 and compression when those are set or
 * enabled. The connection, thread, logging and CORS settings come only from TiangongProperties. A
 * WebSocket registry bean is handed to the factory when one is defined, and Boot's factory
 * customizer and then TiangongPortCustomizer run on the finished factory.
 */
package tech.evronor.nif.support.tiangong.autoconfigure;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.server.Compression;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.server.autoconfigure.ServerProperties;
import org.springframework.boot.web.server.autoconfigure.servlet.ServletWebServerConfiguration;
import org.springframework.boot.web.server.servlet.Session;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

import tech.evronor.nif.support.tiangong.TiangongServletWebServerFactory;
import tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry;

/**
 * Tiangong Web 服务器自动配置。
 *
 * <p>当类路径上存在 Netty Channel 和 ServletWebServerFactory 时自动启用。
 * 自行导入 Spring Boot 的 {@link ServletWebServerConfiguration}（错误页注册、
 * ServletWebServerFactoryCustomizer），不依赖 Tomcat 的自动配置。
 */
@AutoConfiguration(beforeName = "org.springframework.boot.tomcat.autoconfigure.servlet.TomcatServletWebServerAutoConfiguration")
@ConditionalOnClass(name = {
    "io.netty.channel.Channel",
    "org.springframework.boot.web.server.servlet.ServletWebServerFactory"
})
@ConditionalOnMissingBean(name = "tiangongServletWebServerFactory")
@ConditionalOnProperty(name = "server.tiangong.enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties({TiangongProperties.class, ServerProperties.class})
@Import(ServletWebServerConfiguration.class)
public class TiangongAutoConfiguration {

    // Setter calls below run in order, so a later call for the same setting replaces an earlier
    // one; with server.port=8080 and server.tiangong.port unset, the factory is given 8080.
    @Bean
    TiangongServletWebServerFactory tiangongServletWebServerFactory(TiangongProperties properties,
            ServerProperties serverProperties,
            ObjectProvider<WebSocketHandlerRegistry> webSocketRegistryProvider) {
        TiangongServletWebServerFactory factory = new TiangongServletWebServerFactory();

        // A Tiangong port takes precedence over server.port; with neither set the factory keeps its
        // default port.
        Integer port = properties.getPort() != null ? properties.getPort() : serverProperties.getPort();
        if (port != null) {
            factory.setPort(port);
        }

        // The context path falls back from the Tiangong value to server.servlet.context-path and
        // then to the empty string, so the factory is never given null here.
        String contextPath = properties.getContextPath() != null
                ? properties.getContextPath()
                : serverProperties.getServlet().getContextPath();
        factory.setContextPath(contextPath != null ? contextPath : "");

        // Spring's session timeout, when set to other than its default of 30 minutes, wins over the
        // Tiangong value and is passed as whole seconds: 90 s gives 90 and 1500 ms gives 1.
        if (serverProperties.getServlet().getSession().getTimeout() != null
                && !serverProperties.getServlet().getSession().getTimeout().equals(new Session().getTimeout())) {
            factory.setSessionTimeout((int) serverProperties.getServlet().getSession().getTimeout().getSeconds());
        } else {
            factory.setSessionTimeout(properties.getSessionTimeout());
        }

        if (properties.getContextPath() == null && serverProperties.getServlet().getContextPath() != null) {
            factory.setContextPath(serverProperties.getServlet().getContextPath());
        }

        // When Spring SSL is enabled it is passed on and GM SSL is switched off, so none of the GM
        // certificate, key, password or dual-mode settings reach the factory; they are copied only
        // when Spring SSL is absent or disabled.
        if (serverProperties.getSsl() != null && serverProperties.getSsl().isEnabled()) {
            factory.setSsl(serverProperties.getSsl());
            factory.setGmSslEnabled(false);
        } else {
            factory.setGmSslEnabled(properties.isGmSslEnabled());
            factory.setGmSignCertPath(properties.getGmSignCertPath());
            factory.setGmEncryptCertPath(properties.getGmEncryptCertPath());
            factory.setGmPrivateKeyPath(properties.getGmPrivateKeyPath());
            factory.setGmKeyPassword(properties.getGmKeyPassword());
            factory.setGmDualMode(properties.isGmDualMode());
        }

        // HTTP/2 settings are passed only when present and enabled; otherwise nothing
        // HTTP/2-related is set here.
        if (serverProperties.getHttp2() != null && serverProperties.getHttp2().isEnabled()) {
            factory.setHttp2(serverProperties.getHttp2());
        }

        if (serverProperties.getCompression() != null
                && serverProperties.getCompression().getEnabled()) {
            // Enabled Spring compression takes precedence: the whole Compression object is passed
            // and its minimum response size is converted to bytes, so 2KB becomes 2048.
            Compression comp = serverProperties.getCompression();
            factory.setCompression(comp);
            if (comp.getMinResponseSize() != null) {
                factory.setCompressionMinSize((int) comp.getMinResponseSize().toBytes());
            }
        } else if (properties.getCompression().isEnabled()) {
            factory.setCompressionMinSize(properties.getCompression().getMinResponseSize());
        }

        // The Spring shutdown mode, when present, and the Tiangong graceful-shutdown timeout are
        // both passed on. A timeout of zero or less is not applied.
        if (serverProperties.getShutdown() != null) {
            factory.setShutdown(serverProperties.getShutdown());
        }
        if (properties.getGracefulShutdownTimeout() > 0) {
            factory.setGracefulShutdownTimeout(properties.getGracefulShutdownTimeout());
        }

        // These values come only from TiangongProperties with no Spring fallback; the whole
        // properties object is also passed on to the factory.
        factory.setConnectionTimeout(properties.getConnectionTimeout());
        factory.setMaxHeaderSize(properties.getMaxHeaderSize());
        factory.setMaxRequestSize(properties.getMaxRequestSize());
        factory.setSessionStoreType(properties.getSessionStoreType());
        factory.setIdleTimeout(properties.getIdleTimeout());
        factory.setBossThreads(properties.getBossThreads());
        factory.setWorkerThreads(properties.getWorkerThreads());
        factory.setAccessLogEnabled(properties.isAccessLogEnabled());
        factory.setCorsEnabled(properties.isCorsEnabled());
        factory.setMaxConnections(properties.getMaxConnections());
        factory.setMaxRequestsPerConnection(properties.getMaxRequestsPerConnection());
        factory.setProperties(properties);

        // 设置 WebSocket 处理器注册表
        factory.setWebSocketHandlerRegistry(webSocketRegistryProvider.getIfAvailable());

        // CORS details are copied only when CORS is enabled and a Cors block is present; with CORS
        // enabled but no block, only the enabled flag set above reaches the factory.
        if (properties.isCorsEnabled() && properties.getCors() != null) {
            TiangongProperties.Cors cors = properties.getCors();
            factory.setCorsAllowedOrigins(cors.getAllowedOrigins());
            factory.setCorsAllowedMethods(cors.getAllowedMethods());
            factory.setCorsAllowedHeaders(cors.getAllowedHeaders());
            factory.setCorsExposedHeaders(cors.getExposedHeaders());
            factory.setCorsMaxAge(cors.getMaxAge());
            factory.setCorsAllowCredentials(cors.isAllowCredentials());
        }

        return factory;
    }

    // Boot's ServletWebServerFactoryCustomizer (order 0) applies server.port and
    // server.servlet.context-path after the factory is built; this one runs after it, so
    // server.tiangong.port and server.tiangong.context-path, when set, still win.
    @Bean
    TiangongPortCustomizer tiangongPortCustomizer(TiangongProperties properties) {
        return new TiangongPortCustomizer(properties);
    }

    // Reads the shared TiangongProperties at customization time and reapplies only the port and
    // context path; when either is unset, that value on the factory is left as Boot's customizer
    // set it.
    static class TiangongPortCustomizer implements WebServerFactoryCustomizer<TiangongServletWebServerFactory>, Ordered {

        private final TiangongProperties properties;

        TiangongPortCustomizer(TiangongProperties properties) {
            this.properties = properties;
        }

        @Override
        public void customize(TiangongServletWebServerFactory factory) {
            if (properties.getPort() != null) {
                factory.setPort(properties.getPort());
            }
            if (properties.getContextPath() != null) {
                factory.setContextPath(properties.getContextPath());
            }
        }

        @Override
        public int getOrder() {
            return 1;
        }
    }
}
