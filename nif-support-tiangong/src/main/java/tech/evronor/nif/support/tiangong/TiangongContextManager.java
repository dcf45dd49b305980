/*
 * Wraps a servlet context and an HTTP server into one Spring Boot WebServer and ties their
 * lifecycles together. The constructor configures the context from the properties, runs every
 * ServletContextInitializer against it, initializes its servlets and only then builds the server
 * on the finished context. start and stop bracket the server's lifecycle with the context's
 * initialized and destroyed callbacks.
 */
package tech.evronor.nif.support.tiangong;

import jakarta.servlet.MultipartConfigElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.server.GracefulShutdownCallback;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.boot.web.servlet.ServletContextInitializer;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;
import tech.evronor.nif.support.tiangong.container.TiangongContext;
import tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry;

public class TiangongContextManager implements WebServer {

    private static final Logger log = LoggerFactory.getLogger(TiangongContextManager.class);

    private final TiangongContext context;
    private final TiangongWebServer webServer;
    
    public TiangongContextManager(TiangongProperties properties, boolean http2Enabled, 
            ServletContextInitializer[] initializers, WebSocketHandlerRegistry webSocketRegistry) {
        
        // The context is built first because the session timeout, multipart defaults and
        // initializers below all configure it.
        this.context = new TiangongContext(properties.getContextPath());
        // 应用默认会话超时配置
        context.setSessionTimeout(properties.getSessionTimeout());
        
        // 配置默认文件上传配置
        TiangongProperties.Multipart mp = properties.getMultipart();
        // With no multipart section, or with it disabled, no default multipart config is set on
        // the context.
        if (mp != null && mp.isEnabled()) {
            MultipartConfigElement multipartConfig = new MultipartConfigElement(
                mp.getLocation(),
                mp.getMaxFileSize(),
                mp.getMaxRequestSize(),
                mp.getFileSizeThreshold()
            );
            context.setDefaultMultipartConfig(multipartConfig);
            log.info("Default multipart config: fileSizeThreshold={}, maxFileSize={}, " +
                    "maxRequestSize={}, location={}", 
                    mp.getFileSizeThreshold(), mp.getMaxFileSize(), 
                    mp.getMaxRequestSize(), mp.getLocation());
        }
        
        // 应用 ServletContextInitializer 回调
        for (ServletContextInitializer initializer : initializers) {
            // A failing initializer fails the start: no server is built without its servlets or
            // filters.
            try {
                initializer.onStartup(context);
            } catch (Exception e) {
                throw new WebServerException("Failed to initialize servlet context", e);
            }
        }
        
        // 初始化 Servlet
        context.getServletManager().initialize();
        
        // The server is built last, on a context whose initializers and servlets are already set
        // up.
        this.webServer = new TiangongWebServer(properties, context, http2Enabled, webSocketRegistry);
    }
    
    public void start() {
        // The context is initialized before the server starts.
        context.contextInitialized();
        webServer.start();
    }

    public void stop() {
        // Teardown reverses start: the server stops first, then the context is destroyed.
        webServer.stop();
        context.contextDestroyed();
    }
    
    public int getPort() {
        return webServer.getPort();
    }

    @Override
    public void shutDownGracefully(GracefulShutdownCallback callback) {
        // Only the server is shut down here; the context's destroyed callback runs only through
        // stop.
        webServer.shutDownGracefully(callback);
    }
    
    public WebServer getWebServer() {
        // Calling start or stop on the returned server skips the context's initialized and
        // destroyed callbacks.
        return webServer;
    }
    
    public TiangongContext getContext() {
        return context;
    }
}
