/*
 * Builds a client or server SSLContext from a single key store file, registering the BouncyCastle
 * provider in the JVM first if no provider of that name is present. Without dual mode it asks that
 * provider for a TLSv1.2 context and lets any failure propagate. In dual mode any exception from
 * that attempt is caught and a default-provider "TLS" context is built from the same key store
 * instead. On both paths the one key store supplies the key managers and the trust managers. The
 * cipher suite names are handed out as copies of a shared array.
 */
package tech.evronor.nif.support.tiangong.connector.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 国密SSL上下文构建器。
 *
 * <p>使用 BouncyCastle 构建支持国密算法的 SSLContext，并提供国密密码套件列表。</p>
 */
public class GmSSLContextBuilder {

    private static final Logger log = LoggerFactory.getLogger(GmSSLContextBuilder.class);

    /**
     * Protocol name passed to SSLContext.getInstance together with the BouncyCastle provider name;
     * the fallback path asks for plain "TLS" from the default providers instead.
     */
    public static final String PROTOCOL_GMSSL = "TLSv1.2";

    /** 国密密码套件列表 */
    public static final String[] GM_CIPHER_SUITES = {
        "TLS_ECC_SM4_CBC_SM3",
        "TLS_ECDHE_SM4_CBC_SM3",
        "TLS_ECC_SM4_GCM_SM3",
        "TLS_ECDHE_SM4_GCM_SM3"
    };

    /**
     * 构建国密SSL上下文。
     *
     * @param signCertPath     签名证书路径
     * @param encryptCertPath  加密证书路径
     * @param keyPath          密钥路径
     * @param keyPassword      密钥密码
     * @param dualMode         是否启用双模式
     * @return SSLContext
     * @throws Exception 构建失败时抛出
     */
    public static SSLContext buildGmSSLContext(String signCertPath, String encryptCertPath,
            String keyPath, String keyPassword, boolean dualMode) throws Exception {
        log.info("Building GM SSL context, dualMode={}", dualMode);

        // 注册 BouncyCastle Provider
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            // The context is requested from the provider by this name in buildGmOnlyContext, so
            // without this registration that lookup fails with NoSuchProviderException; checking
            // by name first keeps repeated builds from adding a second instance.
            Security.addProvider(new BouncyCastleProvider());
        }

        SSLContext sslContext;
        // True may return a default-provider context after a failure; false either returns the
        // BouncyCastle context or throws.
        if (dualMode) {
            sslContext = buildDualModeContext(signCertPath, encryptCertPath, keyPath, keyPassword);
        } else {
            sslContext = buildGmOnlyContext(signCertPath, encryptCertPath, keyPath, keyPassword);
        }

        // The logged protocol shows which path produced the context, e.g. "TLSv1.2" for the
        // provider context and "TLS" after a fallback.
        log.info("GM SSL context built with protocol: {}", sslContext.getProtocol());
        return sslContext;
    }

    /**
     * 构建双模式 SSLContext（优先国密，失败时回退到标准 TLS）。
     */
    private static SSLContext buildDualModeContext(String signCertPath, String encryptCertPath,
            String keyPath, String keyPassword) throws Exception {

        // 尝试构建国密上下文
        try {
            // Any Exception triggers the fallback, including a bad path or password; the fallback
            // loads the same file with the same password, so such errors are raised again there
            // and propagate from it.
            return buildGmOnlyContext(signCertPath, encryptCertPath, keyPath, keyPassword);
        } catch (Exception e) {
            log.warn("Failed to build GM-only context, falling back to standard TLS", e);
            // 回退到标准TLS
            return buildStandardTLSContext(keyPath, keyPassword);
        }
    }

    /**
     * 构建仅国密的 SSLContext。
     */
    private static SSLContext buildGmOnlyContext(String signCertPath, String encryptCertPath,
            String keyPath, String keyPassword) throws Exception {

        // Created before the key store is read, so a missing provider or unsupported protocol
        // fails before any file is opened.
        SSLContext sslContext = SSLContext.getInstance(PROTOCOL_GMSSL, BouncyCastleProvider.PROVIDER_NAME);

        // 加载密钥库
        KeyStore keyStore = loadKeyStore(keyPath, keyPassword);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        // Null is turned into an empty array exactly as in loadKeyStore, so the keys must be
        // protected with the same password as the store itself.
        char[] pwd = keyPassword != null ? keyPassword.toCharArray() : new char[0];
        kmf.init(keyStore, pwd);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Passing the same key store makes it the trust store too: a peer is trusted only if its
        // certificate or an issuer is an entry in that file.
        tmf.init(keyStore);

        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * 构建标准TLS SSLContext。
     */
    private static SSLContext buildStandardTLSContext(String keyPath, String keyPassword) throws Exception {
        // Uses only the key path and password; the two certificate paths play no part on this
        // path.
        SSLContext sslContext = SSLContext.getInstance("TLS");

        KeyStore keyStore = loadKeyStore(keyPath, keyPassword);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        char[] pwd = keyPassword != null ? keyPassword.toCharArray() : new char[0];
        kmf.init(keyStore, pwd);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);

        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * 加载密钥库。
     */
    private static KeyStore loadKeyStore(String path, String password) throws Exception {
        // Thrown as IllegalArgumentException; in dual mode this is caught by the first attempt and
        // raised again by the fallback.
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Key path must not be null or empty");
        }

        String keyStoreType = getKeyStoreType(path);
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);

        // Try-with-resources closes the file even when load fails, e.g. on a wrong password.
        try (InputStream is = new FileInputStream(path)) {
            char[] pwd = password != null ? password.toCharArray() : new char[0];
            keyStore.load(is, pwd);
        }
        return keyStore;
    }

    /**
     * 根据文件扩展名获取密钥库类型。
     */
    private static String getKeyStoreType(String path) {
        // Suffix match is case-sensitive: "server.P12" does not match and falls through to the JKS
        // default.
        if (path.endsWith(".p12") || path.endsWith(".pfx")) {
            return "PKCS12";
        } else if (path.endsWith(".jks")) {
            return "JKS";
        } else if (path.endsWith(".pem")) {
            return "PKCS12"; // PEM 需要特殊处理，这里简化处理
        }
        // Any other extension, or none, is treated as a JKS store.
        return "JKS";
    }

    /**
     * 获取国密密码套件列表。
     *
     * @return 国密密码套件数组
     */
    public static String[] getGmCipherSuites() {
        // Returns a fresh copy, so a caller changing entries in the result leaves the shared array
        // unchanged.
        return GM_CIPHER_SUITES.clone();
    }
}
