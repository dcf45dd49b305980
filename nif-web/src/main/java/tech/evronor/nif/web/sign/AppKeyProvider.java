package tech.evronor.nif.web.sign;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 非对称应用密钥提供者接口（适用于 SM2、RSA）
 *
 * <p>根据 appId 获取商户的公钥和私钥信息，用于非对称签名验签。</p>
 * <p>这是应用层提供的回调接口，nif-web 在验签时调用。</p>
 *
 * @see SignVerifier
 * @see AppSecretProvider
 */
@FunctionalInterface
public interface AppKeyProvider {

    /**
     * 根据应用ID获取公钥和私钥
     *
     * @param appId 应用ID
     * @return AppKey 对象，包含公钥和私钥；应用不存在返回 null
     */
    AppKey getKey(String appId);

    /**
     * 应用密钥封装类
     *
     * @param publicKey  公钥（用于验签）
     * @param privateKey 私钥（用于签名）
     */
    record AppKey(PublicKey publicKey, PrivateKey privateKey) {
    }
}
