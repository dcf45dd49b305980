package tech.evronor.nif.web.sign;

/**
 * 应用密钥提供者接口
 *
 * <p>根据 appId 获取商户的签名密钥，用于验签。</p>
 * <p>这是应用层提供的回调接口，nif-web 在验签时调用。</p>
 *
 * @see SignVerifier
 */
@FunctionalInterface
public interface AppSecretProvider {

    /**
     * 根据应用ID获取签名密钥
     *
     * @param appId 应用ID
     * @return 签名密钥，如果不存在返回null
     */
    String getSecret(String appId);
}
