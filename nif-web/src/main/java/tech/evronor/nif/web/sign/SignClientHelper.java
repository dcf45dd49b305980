package tech.evronor.nif.web.sign;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 签名客户端辅助类
 * <p>
 * 封装签名生成逻辑，供第三方程序调用。
 * 支持自定义 Header 命名。
 * </p>
 *
 * <p>使用示例：</p>
 * <pre>
 * // 使用默认 Header 配置
 * SignClientHelper client = new SignClientHelper(
 *     "app1", "secret123", SignAlgorithm.HMAC_SHA256);
 *
 * // 使用自定义 Header 配置
 * SignClientHelper client = new SignClientHelper(
 *     "app1", "secret123", SignAlgorithm.HMAC_SHA256,
 *     SignClientHelper.HeaderConfig.custom("X-Bank-AppId", "X-Bank-Sign", "X-Bank-Ts", "X-Bank-Nonce"));
 *
 * // 生成签名并添加所有 headers
 * client.generateSignInfo(params, "/api/payment").applyToHeaders(httpRequest::setHeader);
 * </pre>
 */
public class SignClientHelper {

    private final String appId;
    private final String secret;
    private final SignAlgorithm algorithm;
    /**
     * The generator is fixed at construction. Changing the algorithm means building a new helper.
     */
    private final SignGenerator signGenerator;
    private final HeaderConfig headerConfig;

    /**
     * 构造函数（使用默认 Header 配置）
     *
     * @param appId     应用ID
     * @param secret    签名密钥
     * @param algorithm 签名算法
     */
    public SignClientHelper(String appId, String secret, SignAlgorithm algorithm) {
        this(appId, secret, algorithm, HeaderConfig.defaultConfig());
    }

    /**
     * 构造函数（使用自定义 Header 配置）
     *
     * @param appId        应用ID
     * @param secret       签名密钥
     * @param algorithm    签名算法
     * @param headerConfig Header 配置
     */
    public SignClientHelper(String appId, String secret, SignAlgorithm algorithm, HeaderConfig headerConfig) {
        this.appId = appId;
        this.secret = secret;
        this.algorithm = algorithm;
        this.headerConfig = headerConfig;
        // This throws SignVerifyException for any algorithm except HMAC_SHA256, so a helper for
        // SM3, SM2, RSA or HMAC_SHA512 cannot be built.
        this.signGenerator = createSignGenerator(algorithm);
    }

    /**
     * 生成签名信息
     * <p>
     * 每次调用会生成新的 timestamp 和 nonce。
     * </p>
     *
     * @param params      业务参数
     * @param requestPath 请求路径（如 /api/payment）
     * @return 签名信息，包含所有需要设置的 header 字段
     */
    public SignInfo generateSignInfo(Map<String, String> params, String requestPath) {
        // The timestamp is in seconds, not milliseconds. For example, 12345678 ms becomes "12345".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A random UUID gives each call its own 36-character nonce. Sending the same one twice
        // makes a NonceCache report the second as a repeat.
        String nonce = UUID.randomUUID().toString();

        // Timestamp, path and nonce all enter the signature. The headers sent must carry exactly
        // these values, and requestPath must equal the path the server verifies.
        String sign = signGenerator.generate(params, secret, timestamp, requestPath, nonce);
        return new SignInfo(appId, sign, timestamp, nonce, headerConfig);
    }

    /**
     * 生成签名信息（使用指定 nonce）
     *
     * @param params      业务参数
     * @param requestPath 请求路径
     * @param nonce       随机数
     * @return 签名信息
     */
    public SignInfo generateSignInfo(Map<String, String> params, String requestPath, String nonce) {
        // A blank nonce is left out of the signed content. The caller is responsible for not
        // reusing a nonce across requests.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String sign = signGenerator.generate(params, secret, timestamp, requestPath, nonce);
        return new SignInfo(appId, sign, timestamp, nonce, headerConfig);
    }

    /**
     * 从 POJO 生成签名信息
     *
     * @param pojo        POJO 对象
     * @param requestPath 请求路径
     * @return 签名信息
     */
    public SignInfo generateSignInfoFromPojo(Object pojo, String requestPath) {
        // The POJO becomes a string map, then follows the same path as the Map overload, with a
        // fresh timestamp and nonce.
        Map<String, String> params = SignParamBuilder.fromPojo(pojo);
        return generateSignInfo(params, requestPath);
    }

    /**
     * 从 POJO 生成签名信息（使用指定 nonce）
     *
     * @param pojo        POJO 对象
     * @param requestPath 请求路径
     * @param nonce       随机数
     * @return 签名信息
     */
    public SignInfo generateSignInfoFromPojo(Object pojo, String requestPath, String nonce) {
        Map<String, String> params = SignParamBuilder.fromPojo(pojo);
        return generateSignInfo(params, requestPath, nonce);
    }

    /**
     * 生成签名并返回 Headers Map
     *
     * @param params      业务参数
     * @param requestPath 请求路径
     * @return Header 字段 Map
     */
    public Map<String, String> generateSignHeaders(Map<String, String> params, String requestPath) {
        // Each call draws a new timestamp and nonce, so the returned map belongs to one request
        // only.
        return generateSignInfo(params, requestPath).toHeaderMap();
    }

    /**
     * 从 POJO 生成签名并返回 Headers Map
     *
     * @param pojo        POJO 对象
     * @param requestPath 请求路径
     * @return Header 字段 Map
     */
    public Map<String, String> generateSignHeaders(Object pojo, String requestPath) {
        // Overloads are chosen by static type. A Map held in an Object variable lands here and
        // goes through SignParamBuilder.fromPojo instead of the Map overload.
        return generateSignInfoFromPojo(pojo, requestPath).toHeaderMap();
    }

    /**
     * Header 配置
     * <p>
     * 用于自定义 Header 命名。
     * 默认使用 X-App-Id, X-Sign, X-Timestamp, X-Nonce。
     * </p>
     * <pre>
     * // 默认配置
     * HeaderConfig.defaultConfig()
     *
     * // 自定义配置
     * HeaderConfig.custom("X-Bank-AppId", "X-Bank-Sign", "X-Bank-Ts", "X-Bank-Nonce")
     * </pre>
     */
    public static class HeaderConfig {
        private final String appIdHeader;
        private final String signHeader;
        private final String timestampHeader;
        private final String nonceHeader;

        /**
         * Instances come only from defaultConfig and custom. Header names are not checked, so null
         * or duplicate names pass through.
         */
        private HeaderConfig(String appIdHeader, String signHeader, String timestampHeader, String nonceHeader) {
            this.appIdHeader = appIdHeader;
            this.signHeader = signHeader;
            this.timestampHeader = timestampHeader;
            this.nonceHeader = nonceHeader;
        }

        /**
         * 默认配置（X-App-Id, X-Sign, X-Timestamp, X-Nonce）
         *
         * @return 默认 Header 配置
         */
        public static HeaderConfig defaultConfig() {
            // These names match the defaults of the SignVerify annotation, so a default client
            // fits a default endpoint.
            return new HeaderConfig("X-App-Id", "X-Sign", "X-Timestamp", "X-Nonce");
        }

        /**
         * 自定义配置
         *
         * @param appIdHeader    App ID Header 名称
         * @param signHeader     签名 Header 名称
         * @param timestampHeader 时间戳 Header 名称
         * @param nonceHeader    Nonce Header 名称
         * @return 自定义 Header 配置
         */
        public static HeaderConfig custom(String appIdHeader, String signHeader, String timestampHeader, String nonceHeader) {
            return new HeaderConfig(appIdHeader, signHeader, timestampHeader, nonceHeader);
        }
    }

    /**
     * 创建签名生成器（目前仅支持 HMAC_SHA256）
     *
     * @param algorithm 签名算法
     * @return 签名生成器
     */
    private SignGenerator createSignGenerator(SignAlgorithm algorithm) {
        // HMAC_SHA256 is the only algorithm accepted.
        if (algorithm == SignAlgorithm.HMAC_SHA256) {
            return new HmacSignGenerator();
        }
        throw new SignVerifyException("不支持的签名算法: " + algorithm);
    }

    /**
     * 获取应用ID
     *
     * @return 应用ID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 获取签名算法
     *
     * @return 签名算法
     */
    public SignAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * 签名信息
     * <p>
     * 包含生成签名时所需的全部 header 字段。
     * 支持通过回调设置 header 或返回 Map。
     * </p>
     */
    public static class SignInfo {
        private final String appId;
        private final String sign;
        private final String timestamp;
        private final String nonce;
        private final String appIdHeader;
        private final String signHeader;
        private final String timestampHeader;
        private final String nonceHeader;

        /**
         * Header names are copied out of headerConfig here. A null headerConfig throws
         * NullPointerException.
         */
        public SignInfo(String appId, String sign, String timestamp, String nonce, HeaderConfig headerConfig) {
            this.appId = appId;
            this.sign = sign;
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.appIdHeader = headerConfig.appIdHeader;
            this.signHeader = headerConfig.signHeader;
            this.timestampHeader = headerConfig.timestampHeader;
            this.nonceHeader = headerConfig.nonceHeader;
        }

        public String getAppId() {
            return appId;
        }

        public String getSign() {
            return sign;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getNonce() {
            return nonce;
        }

        public String getAppIdHeader() {
            return appIdHeader;
        }

        public String getSignHeader() {
            return signHeader;
        }

        public String getTimestampHeader() {
            return timestampHeader;
        }

        public String getNonceHeader() {
            return nonceHeader;
        }

        /**
         * 通过回调设置所有签名 header
         *
         * @param headerSetter Header 设置函数（兼容 setHeader/addHeader）
         */
        public void applyToHeaders(HeaderSetter headerSetter) {
            // Each of the four headers is passed once, in the order appId, sign, timestamp, nonce.
            headerSetter.set(appIdHeader, appId);
            headerSetter.set(signHeader, sign);
            headerSetter.set(timestampHeader, timestamp);
            headerSetter.set(nonceHeader, nonce);
        }

        /**
         * 转换为 Headers Map（用于 RestTemplate/OkHttp 等）
         *
         * @return Header 字段 Map
         */
        public Map<String, String> toHeaderMap() {
            // LinkedHashMap keeps that same order. If two configured header names are equal, the
            // later value overwrites the earlier one.
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put(appIdHeader, appId);
            headers.put(signHeader, sign);
            headers.put(timestampHeader, timestamp);
            headers.put(nonceHeader, nonce);
            return headers;
        }

        /**
         * Header 设置函数接口
         */
        @FunctionalInterface
        public interface HeaderSetter {
            void set(String name, String value);
        }
    }
}
