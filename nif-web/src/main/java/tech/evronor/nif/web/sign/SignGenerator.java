package tech.evronor.nif.web.sign;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;
import java.util.TreeMap;

import org.nutz.lang.Strings;

/**
 * 签名生成器接口
 * 
 * <p>参数处理规则：</p>
 * <ol>
 *   <li>空值或 Null 参数不参与签名</li>
 *   <li>sign 参数不参与签名</li>
 *   <li>按参数名字典排序</li>
 *   <li>URL 键值对格式：key1=value1&key2=value2...</li>
 * </ol>
 */
public interface SignGenerator {

    /**
     * 构建待签名内容
     * <p>签名字符串由 paramsMd5、timestamp、requestPath、nonce 组成</p>
     * <ul>
     *   <li>paramsMd5: 参数拼接后的 SHA-256 摘要</li>
     *   <li>timestamp、requestPath、nonce: 为空时不参与签名</li>
     *   <li>各字段按名称字典排序后以 key=value&... 拼接</li>
     * </ul>
     *
     * @param params      待签名参数
     * @param timestamp   时间戳字符串
     * @param requestPath 请求路径
     * @param nonce       随机数
     * @return 待签名字符串
     */
    default String buildSignContent(Map<String, String> params, String timestamp, String requestPath, String nonce) {
        // 1. 计算参数摘要
        String paramsMd5 = calculateParamsMd5(params);

        // 2. 构建待签名字段（按字典排序）
        TreeMap<String, String> signElements = new TreeMap<>();
        // paramsMd5 is always present, so the content is never empty even with no params. Despite
        // the name, it holds a SHA-256 hex digest. TreeMap order gives, for example,
        // "nonce=n1&paramsMd5=<64 hex>&requestPath=/api/payment&timestamp=12345".
        signElements.put("paramsMd5", paramsMd5);
        // Null, empty and whitespace-only values are all skipped, so a blank field and an absent
        // one produce the same content.
        if (Strings.isNotBlank(timestamp)) {
            signElements.put("timestamp", timestamp);
        }
        if (Strings.isNotBlank(requestPath)) {
            signElements.put("requestPath", requestPath);
        }
        if (Strings.isNotBlank(nonce)) {
            signElements.put("nonce", nonce);
        }

        // 3. 拼接成待签名字符串
        return signElements.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .reduce((a, b) -> a + "&" + b)
                .orElse("");
    }

    /**
     * 生成签名
     *
     * @param params 待签名参数（Map形式）
     * @param secret 签名密钥
     * @return 签名字符串
     */
    String generate(Map<String, String> params, String secret);

    /**
     * 生成签名（带时间戳、请求路径和随机数）
     *
     * @param params      待签名参数
     * @param secret      签名密钥
     * @param timestamp   时间戳字符串
     * @param requestPath 请求路径
     * @param nonce       随机数
     * @return 签名字符串
     */
    default String generate(Map<String, String> params, String secret, String timestamp, String requestPath, String nonce) {
        // 默认实现：调用基础签名方法
        return generate(params, secret);
    }

    /**
     * 验证签名
     *
     * @param params 待签名参数
     * @param sign   待验证的签名
     * @param secret 签名密钥
     * @return 验证结果，true-验证通过，false-验证失败
     */
    boolean verify(Map<String, String> params, String sign, String secret);

    /**
     * 验证签名（带时间戳、请求路径和随机数）
     *
     * @param params      待签名参数
     * @param sign        待验证签名
     * @param secret      签名密钥
     * @param timestamp   时间戳字符串
     * @param requestPath 请求路径
     * @param nonce       随机数
     * @return 验证结果
     */
    default boolean verify(Map<String, String> params, String sign, String secret, String timestamp, String requestPath, String nonce) {
        // 默认实现：调用基础验签方法
        return verify(params, sign, secret);
    }

    /**
     * 获取支持的签名算法类型
     *
     * @return 签名算法枚举
     */
    SignAlgorithm getAlgorithm();

    /**
     * 对内容进行非对称签名（使用私钥对象）
     * <p>仅 RSA、SM2 等非对称算法实现此方法。对称算法请使用 {@link #generate(Map, String)}。</p>
     *
     * @param content   待签名内容（已按排序规则拼接）
     * @param privateKey 私钥对象
     * @return 签名字符串
     */
    default String sign(String content, PrivateKey privateKey) {
        // Symmetric generators inherit this throwing default. Only the asymmetric ones override
        // it.
        throw new UnsupportedOperationException("算法 " + getAlgorithm() + " 不支持基于密钥对象的签名，请使用 secret 版本");
    }

    /**
     * 对内容进行非对称验签（使用公钥对象）
     * <p>仅 RSA、SM2 等非对称算法实现此方法。</p>
     *
     * @param content   待验签内容（已按排序规则拼接）
     * @param signature 签名字符串
     * @param publicKey 公钥对象
     * @return 验证结果
     */
    default boolean verify(String content, String signature, PublicKey publicKey) {
        throw new UnsupportedOperationException("算法 " + getAlgorithm() + " 不支持基于密钥对象的验签，请使用 secret 版本");
    }

    // ==================== 默认实现的工具方法 ====================

    /**
     * 计算参数摘要
     * <p>参数排序拼接成字符串后计算 SHA-256</p>
     *
     * @param params 待签名参数
     * @return SHA-256 摘要（小写十六进制）
     */
    default String calculateParamsMd5(Map<String, String> params) {
        // Entries with a blank value and the key "sign" are dropped, and the rest are sorted
        // case-sensitively by key. For example, {b=2, a=1, sign=x, c=""} gives "a=1&b=2". Null
        // params throws, and the exception is wrapped below.
        try {
            // 1. 按字典排序并拼接参数
            String sortedParams = params.entrySet().stream()
                    .filter(e -> Strings.isNotBlank(e.getValue()))
                    .filter(e -> !e.getKey().equals("sign"))
                    .sorted(Map.Entry.comparingByKey())
                    .map(e -> e.getKey() + "=" + e.getValue())
                    .reduce((a, b) -> a + "&" + b)
                    .orElse("");

            // 2. 计算摘要
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // UTF-8 must match on both sides, or non-ASCII values produce different digests.
            byte[] hash = md.digest(sortedParams.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash);
        } catch (Exception e) {
            throw new SignVerifyException("计算参数MD5摘要失败", e);
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    default String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Negative bytes still print as two digits, for example -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
