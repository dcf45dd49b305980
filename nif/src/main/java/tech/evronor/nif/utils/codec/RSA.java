package tech.evronor.nif.utils.codec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Lang;

/**
 * RSA 签名工具 (SHA256withRSA, 内容按 UTF-8, 签名为 Base64 文本)
 */
@UtilityClass
public class RSA {

    private static final String ALGORITHM = "SHA256withRSA";

    /**
     * 签名
     *
     * @param content
     *        内容
     * @param privateKey
     *        私钥
     * @return Base64 签名
     */
    public String sign(String content, PrivateKey privateKey) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        }
        catch (GeneralSecurityException e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * 验签
     *
     * @param content
     *        内容
     * @param sign
     *        Base64 签名
     * @param publicKey
     *        公钥
     * @return 签名是否有效
     */
    public boolean verify(String content, String sign, PublicKey publicKey) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        }
        catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
