/*
 * Holds the settings bound from server.tiangong.* through Spring Boot's configuration-properties
 * binding, where kebab-case keys such as max-request-size map to these camelCase fields. The top
 * level carries scalar settings with defaults; nine further groups (SSL, compression, CORS,
 * security, branding, monitoring, multipart, hot deploy, access log) are nested objects bound from
 * their own sub-prefixes. The class holds no logic and checks no value: ranges, units and
 * combinations are up to the code that reads it.
 */
package tech.evronor.nif.support.tiangong.autoconfigure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Tiangong 服务器配置属性，前缀 {@code server.tiangong}。
 *
 * <p>嵌套配置对象均不为 null。
 */
@ConfigurationProperties(prefix = "server.tiangong")
public class TiangongProperties {

    /** 是否启用 Tiangong 服务器 */
    private boolean enabled = true;
    /** 监听端口，优先于 server.port */
    private Integer port;
    /** 上下文路径 */
    private String contextPath;
    /** 连接超时（毫秒） */
    private int connectionTimeout = 30000;
    /** 最大请求头大小（字节） */
    private int maxHeaderSize = 8192;
    /** 最大请求体大小（字节），超出返回 413 */
    private int maxRequestSize = 2097152;
    /** 会话超时（秒，与工厂的 sessionTimeout 同单位） */
    private int sessionTimeout = 1800;
    /** 会话存储类型 */
    private String sessionStoreType = "memory";
    /** 连接空闲超时（秒），0 表示不限 */
    private int idleTimeout = 0;
    /** Boss 线程数 */
    private int bossThreads = 1;
    /** Worker 线程数，0 表示 CPU 核心数 */
    private int workerThreads = 0;
    /** 最大连接数，0 表示不限 */
    private int maxConnections = 0;
    /** 单连接最大请求数，0 表示不限 */
    private int maxRequestsPerConnection = 0;
    /** 是否启用访问日志 */
    private boolean accessLogEnabled = false;
    /** 是否启用服务器级 CORS */
    private boolean corsEnabled = false;
    /** 优雅停机超时（秒） */
    private int gracefulShutdownTimeout = 30;
    /** 业务线程池大小，0 表示不限 */
    private int bizWorkerThreads = 0;
    /** 异步任务线程数，0 表示自动推算 */
    private int asyncWorkerThreads = 0;
    /** 异步任务队列容量 */
    private int asyncQueueCapacity = 1024;
    /** JDK 支持时优先使用虚拟线程 */
    private boolean preferVirtualThreads = true;
    /** 是否启用国密 SSL */
    private boolean gmSslEnabled = false;
    /** 国密签名证书路径 */
    private String gmSignCertPath;
    /** 国密加密证书路径 */
    private String gmEncryptCertPath;
    /** 国密私钥路径 */
    private String gmPrivateKeyPath;
    /** 国密私钥密码 */
    private String gmKeyPassword;
    /** 国密双证书模式 */
    private boolean gmDualMode = true;
    /**
     * Each group is created with its defaults when the object is built, so the binder fills that
     * existing instance and a getter returns defaults even when no key under the sub-prefix is
     * set.
     */
    private Ssl ssl = new Ssl();
    private Compression compression = new Compression();
    private Cors cors = new Cors();
    private Security security = new Security();
    private Branding branding = new Branding();
    private Monitoring monitoring = new Monitoring();
    private Multipart multipart = new Multipart();
    private HotDeploy hotDeploy = new HotDeploy();
    private AccessLog accessLog = new AccessLog();

    /**
     * Defaults to true, so the server is on unless server.tiangong.enabled=false is set.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Boxed Integer, so null tells the reader the port was not configured at all, as distinct from
     * any number.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Null unless configured; no default path is set here.
     */
    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    /**
     * 30000 ms, i.e. 30 seconds.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * 8192 bytes, i.e. 8 KiB.
     */
    public int getMaxHeaderSize() {
        return maxHeaderSize;
    }

    public void setMaxHeaderSize(int maxHeaderSize) {
        this.maxHeaderSize = maxHeaderSize;
    }

    /**
     * 2097152 = 2 × 1024 × 1024 bytes, i.e. 2 MiB; as an int it cannot exceed Integer.MAX_VALUE.
     * It is a separate setting from Multipart.maxRequestSize, which is a long.
     */
    public int getMaxRequestSize() {
        return maxRequestSize;
    }

    public void setMaxRequestSize(int maxRequestSize) {
        this.maxRequestSize = maxRequestSize;
    }

    /**
     * 1800 seconds, i.e. 30 minutes.
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * A free string defaulting to "memory"; no list of accepted values is enforced here.
     */
    public String getSessionStoreType() {
        return sessionStoreType;
    }

    public void setSessionStoreType(String sessionStoreType) {
        this.sessionStoreType = sessionStoreType;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * Defaults to 1 thread, unlike the worker count, whose 0 default is resolved elsewhere.
     */
    public int getBossThreads() {
        return bossThreads;
    }

    public void setBossThreads(int bossThreads) {
        this.bossThreads = bossThreads;
    }

    public int getWorkerThreads() {
        return workerThreads;
    }

    public void setWorkerThreads(int workerThreads) {
        this.workerThreads = workerThreads;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public int getMaxRequestsPerConnection() {
        return maxRequestsPerConnection;
    }

    public void setMaxRequestsPerConnection(int maxRequestsPerConnection) {
        this.maxRequestsPerConnection = maxRequestsPerConnection;
    }

    public boolean isAccessLogEnabled() {
        return accessLogEnabled;
    }

    public void setAccessLogEnabled(boolean accessLogEnabled) {
        this.accessLogEnabled = accessLogEnabled;
    }

    public boolean isCorsEnabled() {
        return corsEnabled;
    }

    public void setCorsEnabled(boolean corsEnabled) {
        this.corsEnabled = corsEnabled;
    }

    /**
     * 30 seconds by default.
     */
    public int getGracefulShutdownTimeout() {
        return gracefulShutdownTimeout;
    }

    public void setGracefulShutdownTimeout(int gracefulShutdownTimeout) {
        this.gracefulShutdownTimeout = gracefulShutdownTimeout;
    }

    public int getBizWorkerThreads() {
        return bizWorkerThreads;
    }

    public void setBizWorkerThreads(int bizWorkerThreads) {
        this.bizWorkerThreads = bizWorkerThreads;
    }

    public int getAsyncWorkerThreads() {
        return asyncWorkerThreads;
    }

    public void setAsyncWorkerThreads(int asyncWorkerThreads) {
        this.asyncWorkerThreads = asyncWorkerThreads;
    }

    /**
     * Default capacity of 1024 queued tasks.
     */
    public int getAsyncQueueCapacity() {
        return asyncQueueCapacity;
    }

    public void setAsyncQueueCapacity(int asyncQueueCapacity) {
        this.asyncQueueCapacity = asyncQueueCapacity;
    }

    public boolean isPreferVirtualThreads() {
        return preferVirtualThreads;
    }

    public void setPreferVirtualThreads(boolean preferVirtualThreads) {
        this.preferVirtualThreads = preferVirtualThreads;
    }

    /**
     * Defaults to false; nothing here requires the certificate and key paths below to be set when
     * it is turned on.
     */
    public boolean isGmSslEnabled() {
        return gmSslEnabled;
    }

    public void setGmSslEnabled(boolean gmSslEnabled) {
        this.gmSslEnabled = gmSslEnabled;
    }

    public String getGmSignCertPath() {
        return gmSignCertPath;
    }

    public void setGmSignCertPath(String gmSignCertPath) {
        this.gmSignCertPath = gmSignCertPath;
    }

    public String getGmEncryptCertPath() {
        return gmEncryptCertPath;
    }

    public void setGmEncryptCertPath(String gmEncryptCertPath) {
        this.gmEncryptCertPath = gmEncryptCertPath;
    }

    public String getGmPrivateKeyPath() {
        return gmPrivateKeyPath;
    }

    public void setGmPrivateKeyPath(String gmPrivateKeyPath) {
        this.gmPrivateKeyPath = gmPrivateKeyPath;
    }

    /**
     * Read and written as a plain String; null unless configured.
     */
    public String getGmKeyPassword() {
        return gmKeyPassword;
    }

    public void setGmKeyPassword(String gmKeyPassword) {
        this.gmKeyPassword = gmKeyPassword;
    }

    /**
     * Defaults to true, unlike gmSslEnabled, so dual mode is already selected once GM SSL is
     * switched on.
     */
    public boolean isGmDualMode() {
        return gmDualMode;
    }

    public void setGmDualMode(boolean gmDualMode) {
        this.gmDualMode = gmDualMode;
    }

    /**
     * Returns the held instance itself, so changes made through it alter this object's settings.
     */
    public Ssl getSsl() {
        return ssl;
    }

    public void setSsl(Ssl ssl) {
        this.ssl = ssl;
    }

    public Compression getCompression() {
        return compression;
    }

    public void setCompression(Compression compression) {
        this.compression = compression;
    }

    public Cors getCors() {
        return cors;
    }

    public void setCors(Cors cors) {
        this.cors = cors;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }

    public Monitoring getMonitoring() {
        return monitoring;
    }

    public void setMonitoring(Monitoring monitoring) {
        this.monitoring = monitoring;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public void setMultipart(Multipart multipart) {
        this.multipart = multipart;
    }

    public HotDeploy getHotDeploy() {
        return hotDeploy;
    }

    public void setHotDeploy(HotDeploy hotDeploy) {
        this.hotDeploy = hotDeploy;
    }

    public AccessLog getAccessLog() {
        return accessLog;
    }

    public void setAccessLog(AccessLog accessLog) {
        this.accessLog = accessLog;
    }

    /** SSL 配置 */
    public static class Ssl {

        /**
         * SSL is off by default; the key store type defaults to PKCS12 while path, password and
         * alias stay null until configured.
         */
        private boolean enabled = false;
        private String keyStoreType = "PKCS12";
        private String keyStorePath;
        private String keyStorePassword;
        private String keyAlias;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getKeyStoreType() {
            return keyStoreType;
        }

        public void setKeyStoreType(String keyStoreType) {
            this.keyStoreType = keyStoreType;
        }

        public String getKeyStorePath() {
            return keyStorePath;
        }

        public void setKeyStorePath(String keyStorePath) {
            this.keyStorePath = keyStorePath;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public void setKeyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }
    }

    /** 响应压缩配置 */
    public static class Compression {

        private boolean enabled = false;
        /**
         * 2048 bytes, i.e. 2 KiB.
         */
        private int minResponseSize = 2048;
        /**
         * Eight MIME types by default; binding a value replaces the whole array instead of adding
         * to it, and a comma-separated string is converted to the array.
         */
        private String[] mimeTypes = {"text/html", "text/xml", "text/plain", "text/css", "text/javascript",
                "application/javascript", "application/json", "application/xml"};
        private int compressionLevel = 6;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getMinResponseSize() {
            return minResponseSize;
        }

        public void setMinResponseSize(int minResponseSize) {
            this.minResponseSize = minResponseSize;
        }

        public String[] getMimeTypes() {
            // Returns the array itself, not a copy, so writes into it change this instance's list.
            return mimeTypes;
        }

        public void setMimeTypes(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
        }

        public int getCompressionLevel() {
            return compressionLevel;
        }

        public void setCompressionLevel(int compressionLevel) {
            this.compressionLevel = compressionLevel;
        }
    }

    /** CORS 配置（逗号分隔） */
    public static class Cors {

        /**
         * Separate from the top-level corsEnabled; both default to false and this class does not
         * link them.
         */
        private boolean enabled = false;
        /**
         * Origins, methods and headers are single comma-separated strings, with "*" as the default
         * for origins and headers; splitting is left to the reader.
         */
        private String allowedOrigins = "*";
        private String allowedMethods = "GET,POST,PUT,DELETE,OPTIONS";
        private String allowedHeaders = "*";
        /**
         * Null by default, unlike the other CORS strings.
         */
        private String exposedHeaders;
        /**
         * A long with default 3600; no unit is fixed here.
         */
        private long maxAge = 3600;
        private boolean allowCredentials = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getAllowedOrigins() {
            return allowedOrigins;
        }

        public void setAllowedOrigins(String allowedOrigins) {
            this.allowedOrigins = allowedOrigins;
        }

        public String getAllowedMethods() {
            return allowedMethods;
        }

        public void setAllowedMethods(String allowedMethods) {
            this.allowedMethods = allowedMethods;
        }

        public String getAllowedHeaders() {
            return allowedHeaders;
        }

        public void setAllowedHeaders(String allowedHeaders) {
            this.allowedHeaders = allowedHeaders;
        }

        public String getExposedHeaders() {
            return exposedHeaders;
        }

        public void setExposedHeaders(String exposedHeaders) {
            this.exposedHeaders = exposedHeaders;
        }

        public long getMaxAge() {
            return maxAge;
        }

        public void setMaxAge(long maxAge) {
            this.maxAge = maxAge;
        }

        public boolean isAllowCredentials() {
            return allowCredentials;
        }

        public void setAllowCredentials(boolean allowCredentials) {
            this.allowCredentials = allowCredentials;
        }
    }

    /** 安全配置：IP 黑白名单与 CC 防护 */
    public static class Security {

        private boolean enabled = false;
        /**
         * Both lists start empty rather than null, so they can be iterated without a null check
         * unless replaced; entry formats are not checked here.
         */
        private List<String> ipWhitelist = new ArrayList<>();
        private List<String> ipBlacklist = new ArrayList<>();
        /**
         * Both protections default to false even when this group is enabled.
         */
        private boolean ccProtection = false;
        private boolean slowAttackProtection = false;
        /**
         * Defaults 100 and 1; how the two are combined is left to the code that reads them.
         */
        private int ccMaxRequestsPerSecond = 100;
        private int ccWindowSeconds = 1;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public List<String> getIpWhitelist() {
            return ipWhitelist;
        }

        public void setIpWhitelist(List<String> ipWhitelist) {
            this.ipWhitelist = ipWhitelist;
        }

        public List<String> getIpBlacklist() {
            return ipBlacklist;
        }

        public void setIpBlacklist(List<String> ipBlacklist) {
            this.ipBlacklist = ipBlacklist;
        }

        public boolean isCcProtection() {
            return ccProtection;
        }

        public void setCcProtection(boolean ccProtection) {
            this.ccProtection = ccProtection;
        }

        public boolean isSlowAttackProtection() {
            return slowAttackProtection;
        }

        public void setSlowAttackProtection(boolean slowAttackProtection) {
            this.slowAttackProtection = slowAttackProtection;
        }

        public int getCcMaxRequestsPerSecond() {
            return ccMaxRequestsPerSecond;
        }

        public void setCcMaxRequestsPerSecond(int ccMaxRequestsPerSecond) {
            this.ccMaxRequestsPerSecond = ccMaxRequestsPerSecond;
        }

        public int getCcWindowSeconds() {
            return ccWindowSeconds;
        }

        public void setCcWindowSeconds(int ccWindowSeconds) {
            this.ccWindowSeconds = ccWindowSeconds;
        }
    }

    /** 品牌标识头配置 */
    public static class Branding {

        /**
         * The group is off by default while showServer and showPoweredBy default to true, so those
         * flags only matter once enabled is set.
         */
        private boolean enabled = false;
        private boolean showServer = true;
        private boolean showPoweredBy = true;
        /**
         * LinkedHashMap keeps insertion order, so extra headers are iterated in the order they
         * were added.
         */
        private Map<String, String> additionalHeaders = new LinkedHashMap<>();

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isShowServer() {
            return showServer;
        }

        public void setShowServer(boolean showServer) {
            this.showServer = showServer;
        }

        public boolean isShowPoweredBy() {
            return showPoweredBy;
        }

        public void setShowPoweredBy(boolean showPoweredBy) {
            this.showPoweredBy = showPoweredBy;
        }

        public Map<String, String> getAdditionalHeaders() {
            return additionalHeaders;
        }

        public void setAdditionalHeaders(Map<String, String> additionalHeaders) {
            this.additionalHeaders = additionalHeaders;
        }
    }

    /** 监控配置 */
    public static class Monitoring {

        /**
         * Monitoring is off by default while its sub-features default to on, so turning enabled on
         * activates them all unless each is switched off.
         */
        private boolean enabled = false;
        private boolean jmxEnabled = true;
        private String jmxDomain = "tech.evronor.nif.tiangong";
        private boolean healthEndpointEnabled = true;
        /**
         * Both endpoint paths default under /tiangong.
         */
        private String healthEndpointPath = "/tiangong/health";
        private boolean metricsEnabled = true;
        private String metricsEndpointPath = "/tiangong/metrics";
        private boolean actuatorIntegration = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isJmxEnabled() {
            return jmxEnabled;
        }

        public void setJmxEnabled(boolean jmxEnabled) {
            this.jmxEnabled = jmxEnabled;
        }

        public String getJmxDomain() {
            return jmxDomain;
        }

        public void setJmxDomain(String jmxDomain) {
            this.jmxDomain = jmxDomain;
        }

        public boolean isHealthEndpointEnabled() {
            return healthEndpointEnabled;
        }

        public void setHealthEndpointEnabled(boolean healthEndpointEnabled) {
            this.healthEndpointEnabled = healthEndpointEnabled;
        }

        public String getHealthEndpointPath() {
            return healthEndpointPath;
        }

        public void setHealthEndpointPath(String healthEndpointPath) {
            this.healthEndpointPath = healthEndpointPath;
        }

        public boolean isMetricsEnabled() {
            return metricsEnabled;
        }

        public void setMetricsEnabled(boolean metricsEnabled) {
            this.metricsEnabled = metricsEnabled;
        }

        public String getMetricsEndpointPath() {
            return metricsEndpointPath;
        }

        public void setMetricsEndpointPath(String metricsEndpointPath) {
            this.metricsEndpointPath = metricsEndpointPath;
        }

        public boolean isActuatorIntegration() {
            return actuatorIntegration;
        }

        public void setActuatorIntegration(boolean actuatorIntegration) {
            this.actuatorIntegration = actuatorIntegration;
        }
    }

    /** 文件上传默认配置 */
    public static class Multipart {

        /**
         * Unlike most groups, this one defaults to enabled.
         */
        private boolean enabled = true;
        private String location = "";
        /**
         * Both size limits are long and default to -1; they are independent of the top-level int
         * maxRequestSize.
         */
        private long maxFileSize = -1;
        private long maxRequestSize = -1;
        /**
         * Defaults to 0.
         */
        private int fileSizeThreshold = 0;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public long getMaxFileSize() {
            return maxFileSize;
        }

        public void setMaxFileSize(long maxFileSize) {
            this.maxFileSize = maxFileSize;
        }

        public long getMaxRequestSize() {
            return maxRequestSize;
        }

        public void setMaxRequestSize(long maxRequestSize) {
            this.maxRequestSize = maxRequestSize;
        }

        public int getFileSizeThreshold() {
            return fileSizeThreshold;
        }

        public void setFileSizeThreshold(int fileSizeThreshold) {
            this.fileSizeThreshold = fileSizeThreshold;
        }
    }

    /** 热部署配置 */
    public static class HotDeploy {

        /**
         * The only setting of this group; it defaults to false.
         */
        private boolean enabled = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** 访问日志配置 */
    public static class AccessLog {

        /**
         * Separate from the top-level accessLogEnabled; both default to false and this class does
         * not link them.
         */
        private boolean enabled = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
