package tech.evronor.nif.web.sign;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 签名验证器
 *
 * <p>SM2 和 RSA 以外的算法使用 {@link AppSecretProvider} 提供的 appSecret 进行验签。
 * SM2 和 RSA 使用 {@link AppKeyProvider} 提供的公钥进行验签。</p>
 */
public class SignVerifier {

    private final List<SignGenerator> signGenerators;
    private final AppSecretProvider appSecretProvider;
    private final AppKeyProvider appKeyProvider;

    /**
     * 构造函数（仅对称算法模式）
     *
     * @param signGenerators 签名生成器列表
     * @param appSecretProvider 应用密钥提供者
     */
    public SignVerifier(List<SignGenerator> signGenerators,
                        AppSecretProvider appSecretProvider) {
        this(signGenerators, appSecretProvider, null);
    }

    /**
     * 构造函数（支持对称算法 + SM2 + RSA）
     *
     * @param signGenerators   签名生成器列表
     * @param appSecretProvider  商户签名密钥（用于对称算法）
     * @param appKeyProvider   商户非对称密钥（用于 SM2、RSA，可为 null）
     */
    public SignVerifier(List<SignGenerator> signGenerators,
                        AppSecretProvider appSecretProvider,
                        AppKeyProvider appKeyProvider) {
        this.signGenerators = signGenerators;
        this.appSecretProvider = appSecretProvider;
        this.appKeyProvider = appKeyProvider;
    }

    /**
     * 验证签名
     *
     * <p>SM2、RSA 使用公钥，不调用 appSecretProvider；
     * 其他算法调用 appSecretProvider 提供的 secret。</p>
     *
     * @param params      请求参数
     * @param sign        请求签名
     * @param appId       应用ID
     * @param algorithm   签名算法
     * @param timestamp   时间戳
     * @param requestPath 请求路径
     * @param nonce       随机数
     * @return 验证结果，true-验证通过
     */
    public boolean verify(Map<String, String> params,
                         String sign,
                         String appId,
                         SignAlgorithm algorithm,
                         String timestamp,
                         String requestPath,
                         String nonce) {
        // The generator is looked up first, so an unregistered algorithm throws before any
        // provider is called.
        SignGenerator generator = getGenerator(algorithm);

        // 非对称算法（SM2、RSA）：使用公钥验签
        if (algorithm == SignAlgorithm.SM2 || algorithm == SignAlgorithm.RSA) {
            // A missing AppKeyProvider is a configuration error and throws. An unknown app or a
            // missing public key only fails verification.
            if (appKeyProvider == null) {
                throw new SignVerifyException("算法 " + algorithm + " 需要 AppKeyProvider 提供公钥，但未注册");
            }
            AppKeyProvider.AppKey appKey = appKeyProvider.getKey(appId);
            if (appKey == null || appKey.publicKey() == null) {
                return false;
            }
            // The asymmetric path verifies the same sorted content that HMAC signs. Clients must
            // sign exactly this string with their private key.
            String signContent = generator.buildSignContent(params, timestamp, requestPath, nonce);
            return generator.verify(signContent, sign, appKey.publicKey());
        }

        // 其他算法：使用 appSecret 验签
        String appSecret = appSecretProvider.getSecret(appId);
        // A null or empty secret fails verification instead of throwing.
        if (appSecret == null || appSecret.isEmpty()) {
            return false;
        }

        // The generator recomputes the signature from params, timestamp, path and nonce, then
        // compares it with sign.
        return generator.verify(params, sign, appSecret, timestamp, requestPath, nonce);
    }

    /**
     * 从HttpServletRequest中提取参数
     *
     * @param request HTTP请求
     * @return 参数Map
     */
    public Map<String, String> extractParams(HttpServletRequest request) {
        Map<String, String> params = new HashMap<>();

        // 提取请求参数
        Map<String, String[]> parameterMap = request.getParameterMap();
        // Only servlet parameters (query string and form body) are read, not headers or a JSON
        // body. Repeated keys are joined with commas, for example a=1&a=2 gives "1,2", so the
        // client must sign "1,2". Keys with empty value arrays are skipped.
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            String[] values = entry.getValue();
            if (values != null && values.length > 0) {
                // 多个值用逗号分隔
                params.put(entry.getKey(), values.length == 1 ? values[0] : String.join(",", values));
            }
        }

        return params;
    }

    /**
     * 获取签名生成器
     *
     * @param algorithm 签名算法
     * @return 签名生成器
     */
    private SignGenerator getGenerator(SignAlgorithm algorithm) {
        // If two generators report the same algorithm, the first one in the list wins.
        return signGenerators.stream()
                .filter(g -> g.getAlgorithm() == algorithm)
                .findFirst()
                .orElseThrow(() -> new SignVerifyException("不支持的签名算法: " + algorithm));
    }

    /**
     * 获取应用密钥
     *
     * @param appId 应用ID
     * @return 签名密钥
     */
    public String getSecret(String appId) {
        // Null is returned as is when the app is unknown.
        return appSecretProvider.getSecret(appId);
    }
}
