/*
 * Swaps the MAC step of the inherited HMAC generator for HMAC-SM3 from Bouncy Castle, reusing its
 * content building, hex encoding and verification, so only the MAC bytes differ. SM3's 32-byte
 * output becomes 64 hex characters.
 */
package tech.evronor.nif.web.sign;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM3 签名生成器实现
 * 使用 HMAC-SM3 国密算法（对称，密钥来自 AppSecretProvider）；验签与 {@link HmacSignGenerator} 相同
 */
public class Sm3SignGenerator extends HmacSignGenerator {

    @Override
    public String generate(Map<String, String> params, String secret, String timestamp, String requestPath, String nonce) {
        try {
            byte[] content = buildSignContent(params, timestamp, requestPath, nonce).getBytes(StandardCharsets.UTF_8);

            HMac hmac = new HMac(new SM3Digest());
            // The secret's UTF-8 bytes form the HMAC key; a null secret throws inside the try and
            // is rethrown as SignVerifyException.
            hmac.init(new KeyParameter(secret.getBytes(StandardCharsets.UTF_8)));
            hmac.update(content, 0, content.length);
            byte[] hash = new byte[hmac.getMacSize()];
            hmac.doFinal(hash, 0);
            return bytesToHex(hash);
        } catch (Exception e) {
            throw new SignVerifyException("签名生成失败", e);
        }
    }

    @Override
    public SignAlgorithm getAlgorithm() {
        return SignAlgorithm.SM3;
    }
}
