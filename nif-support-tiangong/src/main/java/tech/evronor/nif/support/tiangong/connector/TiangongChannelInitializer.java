package tech.evronor.nif.support.tiangong.connector;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpServerExpectContinueHandler;
import io.netty.handler.codec.http.HttpServerUpgradeHandler;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2ServerUpgradeCodec;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

import tech.evronor.nif.support.tiangong.autoconfigure.TiangongProperties;
import tech.evronor.nif.support.tiangong.connector.ssl.GmSSLContextBuilder;
import tech.evronor.nif.support.tiangong.connector.ssl.StandardSSLContextBuilder;
import tech.evronor.nif.support.tiangong.container.TiangongContext;
import tech.evronor.nif.support.tiangong.security.IpAccessControlHandler;
import tech.evronor.nif.support.tiangong.security.SlowAttackProtectionHandler;
import tech.evronor.nif.support.tiangong.websocket.WebSocketHandlerRegistry;
import tech.evronor.nif.support.tiangong.websocket.WebSocketUpgradeHandler;

/**
 * ChannelInitializer for Tiangong pipeline.
 *
 * <p>Configures Netty channel pipeline for new connections:
 * <ul>
 *   <li>TLS (standard JDK SSL or GM SSL/TLS)</li>
 *   <li>HTTP/1.1 and HTTP/2 (with ALPN for TLS, h2c upgrade for cleartext)</li>
 *   <li>HTTP objects aggregation</li>
 *   <li>Request handling (HTTP/1.1 → TiangongConnector, HTTP/2 → Http2ServerRequestHandler)</li>
 * </ul>
 */
public class TiangongChannelInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger log = LoggerFactory.getLogger(TiangongChannelInitializer.class);

    // Register BouncyCastle (at lowest priority) if not already present
    static {
        // Checked by name so a BC provider that is already registered is not added a second time.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
            log.info("BouncyCastle provider registered");
        }
    }

    private final TiangongContext context;
    private final TiangongProperties properties;
    private final boolean http2Enabled;
    private final WebSocketHandlerRegistry webSocketRegistry;
    private final SSLContext jdkSslContext;
    private final SslContext nettySslContext;
    private final WorkerExecutor workerExecutor;
    /**
     * One instance for all connections, so CC protection counts every request of an IP.
     */
    private final SlowAttackProtectionHandler slowAttackProtectionHandler;

    public TiangongChannelInitializer(TiangongContext context, TiangongProperties properties,
                                       boolean http2Enabled, WebSocketHandlerRegistry webSocketRegistry,
                                       WorkerExecutor workerExecutor) {
        this.context = context;
        this.properties = properties;
        this.http2Enabled = http2Enabled;
        this.webSocketRegistry = webSocketRegistry;
        this.workerExecutor = workerExecutor;
        this.slowAttackProtectionHandler = new SlowAttackProtectionHandler(properties.getSecurity());
        // Both SSL contexts are built once here and shared by every channel. Each connection gets
        // its own engine from them.
        this.jdkSslContext = buildJdkSSLContext(properties);
        this.nettySslContext = buildNettySSLContext(properties, http2Enabled);
    }

    /**
     * Returns the GM context when GM SSL is enabled. Otherwise it returns a standard context if a
     * key store path is set, else null. A build failure stops the server from starting, so it never
     * serves plain HTTP in place of the TLS that was configured.
     */
    private static SSLContext buildJdkSSLContext(TiangongProperties p) {
        try {
            if (p.isGmSslEnabled()) {
                SSLContext ctx = GmSSLContextBuilder.buildGmSSLContext(
                    p.getGmSignCertPath(),
                    p.getGmEncryptCertPath(),
                    p.getGmPrivateKeyPath(),
                    p.getGmKeyPassword(),
                    p.isGmDualMode()
                );
                log.info("GM SSL context initialized");
                return ctx;
            } else {
                TiangongProperties.Ssl ssl = p.getSsl();
                if (ssl.getKeyStorePath() != null && !ssl.getKeyStorePath().isEmpty()) {
                    SSLContext ctx = StandardSSLContextBuilder.build(
                        ssl.getKeyStoreType(), ssl.getKeyStorePath(),
                        ssl.getKeyStorePassword(), ssl.getKeyAlias()
                    );
                    log.info("Standard SSL context initialized");
                    return ctx;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize SSL context", e);
        }
        return null;
    }

    private static SslContext buildNettySSLContext(TiangongProperties p, boolean http2Enabled) {
        // Built only from the standard key store settings, never from GM settings. Only this
        // context can negotiate HTTP/2 over TLS.
        if (p.getSsl() == null || p.getSsl().getKeyStorePath() == null || p.getSsl().getKeyStorePath().isEmpty()) {
            return null;
        }
        try {
            // The key store type defaults to PKCS12. The store is a Spring resource location
            // ("classpath:", "file:" or a plain path). A missing password becomes an empty char
            // array, used both to open the store and to unlock its keys.
            KeyStore keyStore = KeyStore.getInstance(
                p.getSsl().getKeyStoreType() != null ? p.getSsl().getKeyStoreType() : "PKCS12");
            try (InputStream is = ResourceUtils.getURL(p.getSsl().getKeyStorePath()).openStream()) {
                char[] pwd = p.getSsl().getKeyStorePassword() != null
                    ? p.getSsl().getKeyStorePassword().toCharArray() : new char[0];
                keyStore.load(is, pwd);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
            char[] pwd = p.getSsl().getKeyStorePassword() != null
                ? p.getSsl().getKeyStorePassword().toCharArray() : new char[0];
            kmf.init(keyStore, pwd);

            // With a key alias, the server presents only that entry's key and certificate chain.
            String alias = p.getSsl().getKeyAlias();
            SslContextBuilder builder = alias == null ? SslContextBuilder.forServer(kmf)
                : SslContextBuilder.forServer((PrivateKey) keyStore.getKey(alias, pwd),
                    Arrays.asList(keyStore.getCertificateChain(alias)).toArray(new X509Certificate[0]));
            if (http2Enabled) {
                // "h2" is listed first, so it is preferred. With NO_ADVERTISE nothing is
                // advertised when no protocol overlaps. ACCEPT lets the connection continue with
                // whatever the peer selected.
                builder.applicationProtocolConfig(new ApplicationProtocolConfig(
                    ApplicationProtocolConfig.Protocol.ALPN,
                    ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                    ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                    "h2", "http/1.1"
                ));
            }
            return builder.build();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize Netty SSL context", e);
        }
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        // Connection limit handler (if enabled)
        if (properties.getMaxConnections() > 0) {
            // Added first so it sees every connection before any TLS or HTTP work is spent on it.
            pipeline.addLast("conn-limiter",
                new ConnectionLimitingHandler(properties.getMaxConnections()));
        }

        // Idle timeout handler (if enabled)
        if (properties.getIdleTimeout() > 0) {
            // Only reader idleness is tracked, in seconds. Writer and all-idle times are 0, which
            // disables them. Because this sits before TLS, handshake bytes count as reads.
            pipeline.addLast("idle-handler",
                new IdleStateHandler(properties.getIdleTimeout(), 0, 0, TimeUnit.SECONDS));
            pipeline.addLast("idle-close", new IdleConnectionHandler());
        }

        // IP access control (only when security is enabled), once per connection before TLS and
        // the protocol (HTTP/1.1, h2c upgrade or h2) are set up
        TiangongProperties.Security sec = properties.getSecurity();
        if (sec.isEnabled() && (!sec.getIpWhitelist().isEmpty() || !sec.getIpBlacklist().isEmpty())) {
            pipeline.addLast("ip-access-control", new IpAccessControlHandler(sec));
        }

        // TLS (standard JDK SSL takes precedence over GM if both configured)
        if (nettySslContext != null) {
            // newHandler creates a fresh SSLEngine for each connection.
            pipeline.addLast("ssl", nettySslContext.newHandler(ch.alloc()));
            log.debug("SSL handler added");
            if (http2Enabled) {
                // The HTTP handlers are added later by Http2OrHttpHandler, because the protocol is
                // not known until the handshake ends.
                pipeline.addLast("alpn", new Http2OrHttpHandler());
                log.debug("ALPN handler added (HTTP/2 + HTTP/1.1)");
            } else {
                configureHttp1Pipeline(pipeline);
            }
        } else if (jdkSslContext != null) {
            // This path has no ALPN, so its connections are HTTP/1.1 even when http2Enabled is
            // true. Client certificates are not requested.
            SSLEngine engine = jdkSslContext.createSSLEngine();
            engine.setUseClientMode(false);
            engine.setNeedClientAuth(false);
            pipeline.addLast("ssl", new SslHandler(engine));
            // HTTP/1.1 pipeline over TLS
            configureHttp1Pipeline(pipeline);
        } else if (http2Enabled) {
            // Cleartext HTTP/2 (h2c) with upgrade from HTTP/1.1
            configureHttp2CleartextPipeline(pipeline);
        } else {
            // Plain HTTP/1.1
            configureHttp1Pipeline(pipeline);
        }
    }

    private void configureHttp1Pipeline(ChannelPipeline pipeline) {
        int maxHeaderSize = properties.getMaxHeaderSize();
        int maxRequestSize = properties.getMaxRequestSize();

        // HTTP codec
        pipeline.addLast("codec", new HttpServerCodec(
            maxHeaderSize, maxHeaderSize, maxRequestSize
        ));
        configureHttp1Handlers(pipeline);
    }

    private void configureHttp1Handlers(ChannelPipeline pipeline) {
        int maxRequestSize = properties.getMaxRequestSize();

        // HTTP content decompression
        pipeline.addLast("decompressor", new HttpContentDecompressor(0));

        // Max-requests-per-connection limiter (HTTP/1.1 only)
        if (properties.getMaxRequestsPerConnection() > 0) {
            // Sits before the aggregator, so it sees each HttpRequest head separately from its
            // content.
            pipeline.addLast("max-requests",
                new MaxRequestsHandler(properties.getMaxRequestsPerConnection()));
        }

        // CC protection (only when security is enabled). This filter sits before aggregation, so
        // it sees the request head before the body is buffered.
        if (isSlowAttackProtectionEnabled()) {
            pipeline.addLast("slow-attack-protection", slowAttackProtectionHandler);
        }

        // HTTP content compression (if enabled)
        TiangongProperties.Compression comp = properties.getCompression();
        if (comp.isEnabled()) {
            pipeline.addLast("compressor", new ConfiguredHttpContentCompressor(
                comp.getCompressionLevel(), comp.getMinResponseSize(), comp.getMimeTypes()));
        }

        // HTTP objects aggregation
        pipeline.addLast("aggregator", new HttpObjectAggregator(maxRequestSize));

        // HTTP Expect-Continue handler
        pipeline.addLast("expect-continue", new HttpServerExpectContinueHandler());

        // WebSocket upgrade support (if available)
        if (isWebSocketAvailable()) {
            pipeline.addLast("ws-upgrade",
                new WebSocketUpgradeHandler(webSocketRegistry != null ? webSocketRegistry : new WebSocketHandlerRegistry(), workerExecutor));
        }

        // CORS handler (if enabled)
        CorsHandler corsHandler = newCorsHandler();
        if (corsHandler != null) {
            pipeline.addLast("cors", corsHandler);
        }

        if (properties.getAccessLog().isEnabled()) {
            pipeline.addLast("access-log", new AccessLogHandler());
        }

        // Branding / Server header (only when enabled)
        if (properties.getBranding().isEnabled()) {
            pipeline.addLast("branding", new BrandingHandler(properties.getBranding()));
        }

        // Request handler
        pipeline.addLast("handler", new TiangongConnector(context, workerExecutor));
    }

    /**
     * Returns a CORS handler when CORS is enabled, else null. HTTP/2 streams use one too.
     */
    private CorsHandler newCorsHandler() {
        TiangongProperties.Cors cors = properties.getCors();
        if (!cors.isEnabled()) {
            return null;
        }
        return new CorsHandler(
            cors.getAllowedOrigins(), cors.getAllowedMethods(), cors.getAllowedHeaders(),
            cors.getExposedHeaders(), cors.getMaxAge(), cors.isAllowCredentials());
    }

    private boolean isSlowAttackProtectionEnabled() {
        TiangongProperties.Security sec = properties.getSecurity();
        return sec.isEnabled() && (sec.isCcProtection() || sec.isSlowAttackProtection());
    }

    /**
     * Tested by class name so the server starts without Spring WebSocket on the classpath. This
     * runs for every HTTP/1.1 pipeline that is built.
     */
    private static boolean isWebSocketAvailable() {
        try {
            Class.forName("org.springframework.web.socket.WebSocketSession");
            return true;
        } catch (ClassNotFoundException e) {
            log.warn("Spring WebSocket not available, WebSocket upgrade support disabled");
            return false;
        }
    }

    /**
     * Configures HTTP/2 pipeline for TLS connections (ALPN negotiated).
     * Uses {@link Http2FrameCodecBuilder#forServer()} + {@link Http2MultiplexHandler}.
     */
    private void configureHttp2Pipeline(ChannelPipeline pipeline, boolean withH2cUpgrade) {
        int maxRequestSize = properties.getMaxRequestSize();

        Http2FrameCodecBuilder http2CodecBuilder = Http2FrameCodecBuilder.forServer();
        // Each connection is limited to 100 concurrent streams, advertised in the initial
        // SETTINGS. maxHeaderListSize reuses maxRequestSize.
        http2CodecBuilder.initialSettings().maxConcurrentStreams(100);
        http2CodecBuilder.initialSettings().maxHeaderListSize(maxRequestSize);
        pipeline.addLast("http2-codec", http2CodecBuilder.build());
        // CC protection (only when security is enabled) counts each stream's request headers with
        // the HTTP/1.1 requests of the same IP
        if (isSlowAttackProtectionEnabled()) {
            pipeline.addLast("slow-attack-protection", slowAttackProtectionHandler);
        }

        // The multiplexer opens a child channel per stream and adds this same handler instance to
        // each one. It is therefore shared by all streams of the connection.
        pipeline.addLast("http2-multiplex",
            new Http2MultiplexHandler(newHttp2ServerRequestHandler()));

        // withH2cUpgrade changes only the log message.
        if (withH2cUpgrade) {
            log.debug("HTTP/2 h2c (cleartext) pipeline configured with upgrade support");
        } else {
            log.debug("HTTP/2 pipeline configured");
        }
    }

    private Http2ServerRequestHandler newHttp2ServerRequestHandler() {
        return new Http2ServerRequestHandler(context, properties.getMaxRequestSize(), workerExecutor,
            properties.getBranding(), newCorsHandler(), properties.getAccessLog().isEnabled());
    }

    /**
     * Configures cleartext HTTP/2 pipeline with h2c upgrade from HTTP/1.1.
     * The pipeline starts with HttpServerCodec and {@link HttpServerUpgradeHandler},
     * followed by the HTTP/1.1 handlers.
     */
    private void configureHttp2CleartextPipeline(ChannelPipeline pipeline) {
        int maxHeaderSize = properties.getMaxHeaderSize();
        int maxRequestSize = properties.getMaxRequestSize();

        // HTTP/1.1 codec (initial)
        HttpServerCodec sourceCodec = new HttpServerCodec(
            maxHeaderSize, maxHeaderSize, maxRequestSize
        );
        pipeline.addLast("codec", sourceCodec);

        // HTTP/2 codec + multiplex handler — created once, shared by upgrade codec factory
        Http2FrameCodec http2Codec = Http2FrameCodecBuilder.forServer().build();
        Http2MultiplexHandler multiplexHandler = new Http2MultiplexHandler(newHttp2ServerRequestHandler());
        // After the upgrade, CC protection sits between the codec and the multiplexer, as over TLS
        Http2ServerUpgradeCodec upgradeCodec = isSlowAttackProtectionEnabled()
            ? new Http2ServerUpgradeCodec(http2Codec, slowAttackProtectionHandler, multiplexHandler)
            : new Http2ServerUpgradeCodec(http2Codec, multiplexHandler);

        // HTTP upgrade handler for h2c negotiation
        HttpServerUpgradeHandler upgradeHandler = new HttpServerUpgradeHandler(
            sourceCodec,
            protocol -> protocol.equals("h2c") ? upgradeCodec : null,
            maxRequestSize
        );
        // Must sit directly after the codec so it inspects requests before the HTTP/1.1 handlers
        // do.
        pipeline.addLast("http2-upgrade", upgradeHandler);

        // Add HTTP/1.1 handlers after codec — they become inactive after upgrade
        configureHttp1Handlers(pipeline);

        log.debug("HTTP/2 cleartext pipeline configured with upgrade support");
    }

    /**
     * ALPN handler for selecting HTTP/2 or HTTP/1.1 over TLS.
     */
    private class Http2OrHttpHandler extends ApplicationProtocolNegotiationHandler {
        private Http2OrHttpHandler() {
            // Protocol used when the client negotiates no ALPN protocol.
            super("http/1.1");
        }

        @Override
        protected void configurePipeline(ChannelHandlerContext ctx, String protocol) {
            // Handlers are appended after this one. The base class removes this handler once this
            // method returns.
            ChannelPipeline p = ctx.pipeline();
            if ("h2".equals(protocol)) {
                configureHttp2Pipeline(p, false);
                log.debug("ALPN negotiated HTTP/2");
            } else {
                configureHttp1Pipeline(p);
                log.debug("ALPN negotiated HTTP/1.1");
            }
        }

        @Override
        protected void handshakeFailure(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("TLS handshake failure", cause);
            // Closing here means no HTTP handler is ever installed on the connection.
            ctx.close();
        }
    }
}
