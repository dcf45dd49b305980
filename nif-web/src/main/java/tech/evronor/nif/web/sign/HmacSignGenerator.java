/*
 * Computes an HMAC-SHA256 signature over the string built by the interface's buildSignContent,
 * which is the sorted-parameter digest plus any non-blank timestamp, path and nonce, and returns
 * it as lowercase hex. Verification regenerates the expected value and compares the two. The short
 * overloads pass nulls, which buildSignContent drops as blank, so only the parameter digest is
 * signed.
 */
package tech.evronor.nif.web.sign;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC 签名生成器实现
 * 使用 HMAC-SHA256 算法
 */
public class HmacSignGenerator implements SignGenerator {

    @Override
    public String generate(Map<String, String> params, String secret) {
        return generate(params, secret, null, null, null);
    }

    @Override
    public String generate(Map<String, String> params, String secret, String timestamp, String requestPath, String nonce) {
        try {
            String stringToSign = buildSignContent(params, timestamp, requestPath, nonce);

            Mac mac = Mac.getInstance("HmacSHA256");
            // A null secret throws here and ends up wrapped by the catch below.
            SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(keySpec);

            byte[] hash = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest becomes 64 hex characters.
            return bytesToHex(hash);
        } catch (Exception e) {
            throw new SignVerifyException("签名生成失败", e);
        }
    }

    @Override
    public boolean verify(Map<String, String> params, String sign, String secret) {
        return verify(params, sign, secret, null, null, null);
    }

    @Override
    public boolean verify(Map<String, String> params, String sign, String secret, String timestamp, String requestPath, String nonce) {
        String expectedSign = generate(params, secret, timestamp, requestPath, nonce);
        // MessageDigest.isEqual does not stop at the first differing byte; a null sign throws
        // instead of returning false.
        return MessageDigest.isEqual(
                expectedSign.getBytes(StandardCharsets.UTF_8),
                sign.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public SignAlgorithm getAlgorithm() {
        return SignAlgorithm.HMAC_SHA256;
    }
}
