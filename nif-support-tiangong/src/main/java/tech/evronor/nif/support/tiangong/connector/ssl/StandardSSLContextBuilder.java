package tech.evronor.nif.support.tiangong.connector.ssl;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

/**
 * 标准SSL上下文构建器。
 *
 * <p>根据配置构建标准 TLS SSLContext。</p>
 */
public class StandardSSLContextBuilder {

    private static final Logger log = LoggerFactory.getLogger(StandardSSLContextBuilder.class);

    /**
     * 构建标准 SSL 上下文。
     *
     * @param keyStoreType     密钥库类型 (PKCS12/JKS)
     * @param keyStorePath     密钥库位置（classpath:、file: 或文件路径）
     * @param keyStorePassword 密钥库密码
     * @param keyAlias         密钥别名
     * @return SSLContext
     * @throws Exception 构建失败时抛出
     */
    public static SSLContext build(String keyStoreType, String keyStorePath,
            String keyStorePassword, String keyAlias) throws Exception {
        log.info("Building standard SSL context: type={}, path={}", keyStoreType, keyStorePath);

        // A null type falls back to PKCS12.
        KeyStore keyStore = KeyStore.getInstance(keyStoreType != null ? keyStoreType : "PKCS12");

        // The path is a Spring resource location. A null path or a missing plain file is not an
        // error. load(null, null) initialises an empty store instead, since an unloaded KeyStore
        // cannot be handed to the factories.
        if (keyStorePath != null && (ResourceUtils.isUrl(keyStorePath) || Files.exists(Paths.get(keyStorePath)))) {
            try (InputStream is = ResourceUtils.getURL(keyStorePath).openStream()) {
                char[] pwd = keyStorePassword != null ? keyStorePassword.toCharArray() : new char[0];
                keyStore.load(is, pwd);
            }
        } else {
            keyStore.load(null, null);
            log.warn("KeyStore not found at {}, using empty KeyStore", keyStorePath);
        }

        // KeyManagerFactory
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        // The store password also unlocks the private keys, so key entries must share it.
        char[] pwd = keyStorePassword != null ? keyStorePassword.toCharArray() : new char[0];
        kmf.init(keyStore, pwd);

        // TrustManagerFactory
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // The key store doubles as the trust store, so only certificates in this file are trusted.
        tmf.init(keyStore);

        // SSLContext
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        log.info("Standard SSL context built: protocol=TLS");
        return sslContext;
    }
}
