package tech.evronor.nif.web.sign;

/**
 * 签名算法枚举
 */
public enum SignAlgorithm {

    /**
     * HMAC-SHA256 算法
     */
    HMAC_SHA256("HmacSHA256"),

    /**
     * SM3 国密算法
     */
    SM3("SM3"),

    /**
     * SM2 国密算法（非对称）
     * <p>
     * 客户端使用私钥签名，服务端使用公钥验签。
     * </p>
     */
    SM2("SM2"),

    /**
     * RSA 算法（非对称）
     * <p>
     * 客户端使用私钥签名，服务端使用公钥验签。
     * </p>
     */
    RSA("RSA"),

    /**
     * HMAC-SHA512 算法
     */
    HMAC_SHA512("HmacSHA512");

    private final String algorithmName;

    /**
     * SignVerifier treats only SM2 and RSA as asymmetric. Every other constant is verified with a
     * secret from AppSecretProvider.
     */
    SignAlgorithm(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    /**
     * 获取算法名称
     *
     * @return 算法名称
     */
    public String getAlgorithmName() {
        return algorithmName;
    }
}
