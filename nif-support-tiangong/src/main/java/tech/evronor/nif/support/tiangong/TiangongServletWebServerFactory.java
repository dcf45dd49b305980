/*
 * Spring Boot configures this factory through its setters and then calls getWebServer. That call
 * merges the fields with sections read from the properties object, builds a TiangongContextManager
 * and hands it back as the WebServer. The manager runs the servlet initializers in its
 * constructor, and the error pages are attached after that. Each getWebServer call builds a new
 * manager and overwrites the one kept in contextManager, which getContextManager exposes.
 */
package tech.evronor.nif.support.tiangong;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.boot.web.error.ErrorPage;
import org.springframework.boot.web.server.Compression;
import org.springframework.boot.web.server.Http2;
import org.springframework.boot.web.server.Shutdown;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.servlet.ConfigurableServletWebServerFactory;
import org.springframework.boot.web.server.servlet.ContextPath;
import org.springframework.boot.web.server.servlet.ServletWebServerSettings;
import org.springframework.boot.web.servlet.ServletContextInitializer;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;
import tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry;

/**
 * Collects server settings in fields. Each getWebServer call copies them into new
 * TiangongProperties, together with the settings that have no field here, which come from the
 * properties given to setProperties. setAddress, setSslBundles and setServerHeader have no effect
 * here.
 */
public class TiangongServletWebServerFactory implements ConfigurableServletWebServerFactory {
    private static final Logger log = LoggerFactory.getLogger(TiangongServletWebServerFactory.class);
    /**
     * The default port 8080 applies unless setPort or the int constructor gives another.
     */
    private int port = 8080;
    /**
     * Stored as an immutable set; setErrorPages replaces it and addErrorPages builds a new one.
     */
    private Set<ErrorPage> errorPages = Set.of();
    private Ssl ssl;
    private Http2 http2 = new Http2();
    private Compression compression = new Compression();
    /**
     * Only setContextPath writes to this object, and getWebServer never reads it, so changes a
     * caller makes through getSettings do not reach the server.
     */
    private final ServletWebServerSettings settings = new ServletWebServerSettings();
    private String contextPath = "";
    private int connectionTimeout = 30000;
    private int maxHeaderSize = 8192;
    private int maxRequestSize = 2 * 1024 * 1024;
    private boolean gmSslEnabled = false;
    private String gmSignCertPath;
    private String gmEncryptCertPath;
    private String gmPrivateKeyPath;
    private String gmKeyPassword;
    private boolean gmDualMode = true;
    private int sessionTimeout = 30;
    private String sessionStoreType = "memory";
    private WebSocketHandlerRegistry webSocketHandlerRegistry;
    private int idleTimeout = 0;
    /**
     * The default Compression object alone never enables compression; a setCompression call or
     * server.tiangong.compression.enabled does.
     */
    private boolean compressionExplicitlySet = false;
    /**
     * Used only when the Compression object reports a null minimum response size.
     */
    private int compressionMinSize = 2048;
    private boolean accessLogEnabled = false;
    private boolean corsEnabled = false;
    private String corsAllowedOrigins = "*";
    private String corsAllowedMethods = "GET,POST,PUT,DELETE,OPTIONS";
    private String corsAllowedHeaders = "*";
    private String corsExposedHeaders;
    private long corsMaxAge = 3600;
    private boolean corsAllowCredentials = false;
    private boolean gracefulShutdown = false;
    private int gracefulShutdownTimeout = 30;
    private int bossThreads = 1;
    private int workerThreads = 0;
    private int maxConnections = 0;
    private int maxRequestsPerConnection = 0;
    /**
     * getWebServer calls its getters, so it must not be set to null before then.
     */
    private TiangongProperties properties = new TiangongProperties();
    /**
     * Null until the first getWebServer call.
     */
    TiangongContextManager contextManager;
    
    public TiangongServletWebServerFactory() {
    }
    
    public TiangongServletWebServerFactory(int port) {
        this.port = port;
    }
    
    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void setAddress(InetAddress address) {
    }
    
    @Override
    public void setErrorPages(Set<? extends ErrorPage> errorPages) {
        // Set.copyOf throws NullPointerException for a null set or a null element, and collapses
        // duplicates.
        this.errorPages = Set.copyOf(errorPages);
    }

    @Override
    public void addErrorPages(ErrorPage... errorPages) {
        // A null array changes nothing; otherwise the new pages are merged into the current set,
        // so adding pages A and B to an existing {A} leaves {A, B}.
        if (errorPages != null) {
            LinkedHashSet<ErrorPage> mutable = new LinkedHashSet<>(this.errorPages);
            for (ErrorPage ep : errorPages) {
                mutable.add(ep);
            }
            this.errorPages = Set.copyOf(mutable);
        }
    }
    
    @Override
    public void setSsl(Ssl ssl) {
        this.ssl = ssl;
    }
    
    @Override
    public void setSslBundles(SslBundles sslBundles) {
    }

    @Override
    public void setHttp2(Http2 http2) {
        this.http2 = http2;
    }
    
    @Override
    public void setCompression(Compression compression) {
        this.compression = compression;
        // The flag is what lets the Compression object's enabled value count in getWebServer.
        this.compressionExplicitlySet = true;
    }
    
    @Override
    public void setServerHeader(String serverHeader) {
    }
    
    @Override
    public void setShutdown(Shutdown shutdown) {
        // Any value other than GRACEFUL, including null, turns graceful shutdown off.
        this.gracefulShutdown = shutdown == Shutdown.GRACEFUL;
    }

    @Override
    public ServletWebServerSettings getSettings() {
        // Returns the live object, not a copy.
        return settings;
    }
    
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }
    
    public int getConnectionTimeout() {
        return connectionTimeout;
    }
    
    public void setMaxHeaderSize(int maxHeaderSize) {
        this.maxHeaderSize = maxHeaderSize;
    }
    
    public int getMaxHeaderSize() {
        return maxHeaderSize;
    }
    
    public void setMaxRequestSize(int maxRequestSize) {
        this.maxRequestSize = maxRequestSize;
    }
    
    public int getMaxRequestSize() {
        return maxRequestSize;
    }

    public void setGmSslEnabled(boolean gmSslEnabled) {
        this.gmSslEnabled = gmSslEnabled;
    }

    public boolean isGmSslEnabled() {
        return gmSslEnabled;
    }

    public void setGmSignCertPath(String gmSignCertPath) {
        this.gmSignCertPath = gmSignCertPath;
    }

    public String getGmSignCertPath() {
        return gmSignCertPath;
    }

    public void setGmEncryptCertPath(String gmEncryptCertPath) {
        this.gmEncryptCertPath = gmEncryptCertPath;
    }

    public String getGmEncryptCertPath() {
        return gmEncryptCertPath;
    }

    public void setGmPrivateKeyPath(String gmPrivateKeyPath) {
        this.gmPrivateKeyPath = gmPrivateKeyPath;
    }

    public String getGmPrivateKeyPath() {
        return gmPrivateKeyPath;
    }

    public void setGmKeyPassword(String gmKeyPassword) {
        this.gmKeyPassword = gmKeyPassword;
    }

    public String getGmKeyPassword() {
        return gmKeyPassword;
    }

    public void setGmDualMode(boolean gmDualMode) {
        this.gmDualMode = gmDualMode;
    }

    public boolean isGmDualMode() {
        return gmDualMode;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionStoreType(String sessionStoreType) {
        this.sessionStoreType = sessionStoreType;
    }

    public String getSessionStoreType() {
        return sessionStoreType;
    }

    public void setWebSocketHandlerRegistry(WebSocketHandlerRegistry registry) {
        this.webSocketHandlerRegistry = registry;
    }

    public WebSocketHandlerRegistry getWebSocketHandlerRegistry() {
        return webSocketHandlerRegistry;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setCompressionMinSize(int compressionMinSize) {
        this.compressionMinSize = compressionMinSize;
    }

    public int getCompressionMinSize() {
        return compressionMinSize;
    }

    public void setAccessLogEnabled(boolean accessLogEnabled) {
        this.accessLogEnabled = accessLogEnabled;
    }

    public boolean isAccessLogEnabled() {
        return accessLogEnabled;
    }

    public void setCorsEnabled(boolean corsEnabled) {
        this.corsEnabled = corsEnabled;
    }

    public boolean isCorsEnabled() {
        return corsEnabled;
    }

    public void setCorsAllowedOrigins(String corsAllowedOrigins) {
        this.corsAllowedOrigins = corsAllowedOrigins;
    }

    public String getCorsAllowedOrigins() {
        return corsAllowedOrigins;
    }

    public void setCorsAllowedMethods(String corsAllowedMethods) {
        this.corsAllowedMethods = corsAllowedMethods;
    }

    public void setCorsAllowedHeaders(String corsAllowedHeaders) {
        this.corsAllowedHeaders = corsAllowedHeaders;
    }

    public void setCorsExposedHeaders(String corsExposedHeaders) {
        this.corsExposedHeaders = corsExposedHeaders;
    }

    public void setCorsMaxAge(long corsMaxAge) {
        this.corsMaxAge = corsMaxAge;
    }

    public void setCorsAllowCredentials(boolean corsAllowCredentials) {
        this.corsAllowCredentials = corsAllowCredentials;
    }

    public void setGracefulShutdownTimeout(int gracefulShutdownTimeout) {
        this.gracefulShutdownTimeout = gracefulShutdownTimeout;
    }

    public int getGracefulShutdownTimeout() {
        return gracefulShutdownTimeout;
    }

    public void setBossThreads(int bossThreads) {
        this.bossThreads = bossThreads;
    }

    public void setWorkerThreads(int workerThreads) {
        this.workerThreads = workerThreads;
    }

    public String getContextPath() {
        return contextPath;
    }

    @Override
    public void setContextPath(String contextPath) {
        // A null path is stored as "", and the same value is mirrored into settings.
        this.contextPath = contextPath != null ? contextPath : "";
        settings.setContextPath(ContextPath.of(this.contextPath));
    }

    public int getPort() {
        return port;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxRequestsPerConnection(int maxRequestsPerConnection) {
        this.maxRequestsPerConnection = maxRequestsPerConnection;
    }

    public int getMaxRequestsPerConnection() {
        return maxRequestsPerConnection;
    }

    public void setProperties(TiangongProperties properties) {
        this.properties = properties;
    }
    
    @Override
    public WebServer getWebServer(ServletContextInitializer... initializers) {
        log.info("Creating Tiangong WebServer on port: {}", port);
        // A new properties object is built on each call, so earlier servers keep their own
        // settings.
        TiangongProperties props = new TiangongProperties();
        props.setPort(port);
        props.setContextPath(getContextPath());
        props.setConnectionTimeout(connectionTimeout);
        props.setMaxHeaderSize(maxHeaderSize);
        props.setMaxRequestSize(maxRequestSize);
        props.setGmSslEnabled(gmSslEnabled);
        props.setGmSignCertPath(gmSignCertPath);
        props.setGmEncryptCertPath(gmEncryptCertPath);
        props.setGmPrivateKeyPath(gmPrivateKeyPath);
        props.setGmKeyPassword(gmKeyPassword);
        props.setGmDualMode(gmDualMode);
        props.setSessionTimeout(sessionTimeout);
        props.setSessionStoreType(sessionStoreType);
        props.setIdleTimeout(idleTimeout);
        props.setBossThreads(bossThreads);
        props.setWorkerThreads(workerThreads);
        props.setMaxConnections(maxConnections);
        props.setMaxRequestsPerConnection(maxRequestsPerConnection);
        props.setAccessLogEnabled(accessLogEnabled);
        props.setCorsEnabled(corsEnabled);
        // These sections and thread settings are passed on from what the properties object's
        // getters return; the factory has no setters for them.
        props.setSecurity(properties.getSecurity());
        props.setBranding(properties.getBranding());
        props.setMonitoring(properties.getMonitoring());
        props.setMultipart(properties.getMultipart());
        props.setHotDeploy(properties.getHotDeploy());
        props.setBizWorkerThreads(properties.getBizWorkerThreads());
        props.setAsyncWorkerThreads(properties.getAsyncWorkerThreads());
        props.setAsyncQueueCapacity(properties.getAsyncQueueCapacity());
        props.setPreferVirtualThreads(properties.isPreferVirtualThreads());

        // When SSL is absent or disabled, props keeps the SSL settings a new TiangongProperties
        // starts with.
        if (ssl != null && ssl.isEnabled()) {
            TiangongProperties.Ssl sslCfg = new TiangongProperties.Ssl();
            sslCfg.setEnabled(true);
            // A null key store type falls back to PKCS12.
            sslCfg.setKeyStoreType(ssl.getKeyStoreType() != null ? ssl.getKeyStoreType() : "PKCS12");
            sslCfg.setKeyStorePath(ssl.getKeyStore());
            sslCfg.setKeyStorePassword(ssl.getKeyStorePassword());
            sslCfg.setKeyAlias(ssl.getKeyAlias());
            props.setSsl(sslCfg);
        }

        // 压缩处理：
        // - 如果 setCompression() 被显式调用且 enabled=true，则启用
        // - 如果 server.tiangong.compression.enabled=true，也启用
        // - 否则不启用压缩
        boolean compEnabled = (compressionExplicitlySet && compression.getEnabled())
                || properties.getCompression().isEnabled();
        // The compression level always comes from server.tiangong.compression, and its MIME types
        // serve as the starting list.
        TiangongProperties.Compression comp = new TiangongProperties.Compression();
        comp.setEnabled(compEnabled);
        comp.setCompressionLevel(properties.getCompression().getCompressionLevel());
        comp.setMimeTypes(properties.getCompression().getMimeTypes());
        // A Spring minimum response size wins over compressionMinSize; for example, 4 KB from the
        // Compression object gives 4096 bytes.
        if (compression.getMinResponseSize() != null) {
            comp.setMinResponseSize((int) compression.getMinResponseSize().toBytes());
        } else {
            comp.setMinResponseSize(compressionMinSize);
        }
        // A null or empty MIME list leaves the server.tiangong.compression MIME types in place.
        if (compression.getMimeTypes() != null && compression.getMimeTypes().length > 0) {
            comp.setMimeTypes(compression.getMimeTypes());
        }
        props.setCompression(comp);

        // The CORS details are copied only when CORS is on; otherwise props keeps the defaults its
        // Cors section starts with.
        if (corsEnabled) {
            props.getCors().setEnabled(true);
            props.getCors().setAllowedOrigins(corsAllowedOrigins);
            props.getCors().setAllowedMethods(corsAllowedMethods);
            props.getCors().setAllowedHeaders(corsAllowedHeaders);
            props.getCors().setExposedHeaders(corsExposedHeaders);
            props.getCors().setMaxAge(corsMaxAge);
            props.getCors().setAllowCredentials(corsAllowCredentials);
        }

        // Only the enabled flag of the access log section is set; nothing here turns it off.
        if (accessLogEnabled) {
            props.getAccessLog().setEnabled(true);
        }

        // Without GRACEFUL shutdown the timeout is 0, which the server takes as immediate shutdown.
        props.setGracefulShutdownTimeout(gracefulShutdown ? gracefulShutdownTimeout : 0);

        // The manager's constructor runs the initializers, so an initializer that fails throws
        // here as a WebServerException.
        this.contextManager = new TiangongContextManager(
            props,
            http2 != null && http2.isEnabled(),
            initializers,
            webSocketHandlerRegistry
        );
        // Error pages are attached after the initializers have run, and each call passes the
        // current immutable set.
        this.contextManager.getContext().setErrorPages(errorPages);
        // The manager is the web server, so its start and stop also run the context listeners.
        return this.contextManager;
    }
    
    /**
     * Returns the manager from the latest getWebServer call, or null if it has not been called
     * yet.
     */
    public TiangongContextManager getContextManager() {
        return contextManager;
    }
}
