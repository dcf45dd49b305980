/*
 * Signs and verifies plain text with SM3withSM2 through a private Bouncy Castle provider instance,
 * carrying signatures as Base64 text. Only the key-based pair of methods does any work: every
 * secret-based map method throws UnsupportedOperationException. Callers must first build the
 * content string themselves, for example with buildSignContent, and pass keys obtained from an
 * AppKeyProvider. A failure while signing surfaces as SignVerifyException, while any failure
 * during verification is reported as false.
 */
package tech.evronor.nif.web.sign;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM2 签名生成器实现
 *
 * <p>非对称签名（SM3withSM2，签名为 Base64 文本），使用私钥签名、公钥验签。本类不支持 secret 对称版本的方法，
 * 请使用 {@link #sign(String, PrivateKey)} 和 {@link #verify(String, String, PublicKey)}
 * 并配套 {@link AppKeyProvider}。</p>
 */
public class Sm2SignGenerator implements SignGenerator {

    private static final String ALGORITHM = "SM3withSM2";

    /**
     * The provider object is handed straight to Signature.getInstance, so it need not be
     * registered with java.security.Security; this one instance serves every call.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    @Override
    public String generate(Map<String, String> params, String secret) {
        throw new UnsupportedOperationException("SM2 为非对称签名，请使用 sign(content, privateKey) 并配套 AppKeyProvider");
    }

    @Override
    public String generate(Map<String, String> params, String secret, String timestamp, String requestPath, String nonce) {
        throw new UnsupportedOperationException("SM2 为非对称签名，请使用 sign(content, privateKey) 并配套 AppKeyProvider");
    }

    @Override
    public boolean verify(Map<String, String> params, String sign, String secret) {
        throw new UnsupportedOperationException("SM2 为非对称签名，请使用 verify(content, signature, publicKey) 并配套 AppKeyProvider");
    }

    @Override
    public boolean verify(Map<String, String> params, String sign, String secret, String timestamp, String requestPath, String nonce) {
        throw new UnsupportedOperationException("SM2 为非对称签名，请使用 verify(content, signature, publicKey) 并配套 AppKeyProvider");
    }

    @Override
    public String sign(String content, PrivateKey privateKey) {
        try {
            // A fresh Signature is created per call because Signature objects carry per-operation
            // state and are not meant to be shared across threads.
            Signature signature = Signature.getInstance(ALGORITHM, PROVIDER);
            signature.initSign(privateKey);
            // Content is encoded as UTF-8 both here and in verify; signer and verifier must agree
            // on this encoding or every check fails.
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new SignVerifyException("SM2 签名失败", e);
        }
    }

    @Override
    public boolean verify(String content, String signature, PublicKey publicKey) {
        try {
            Signature verifier = Signature.getInstance(ALGORITHM, PROVIDER);
            verifier.initVerify(publicKey);
            verifier.update(content.getBytes(StandardCharsets.UTF_8));
            // Malformed Base64, a key of the wrong type, null input or a mismatching signature all
            // end in the catch block and give false instead of an exception.
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public SignAlgorithm getAlgorithm() {
        return SignAlgorithm.SM2;
    }
}
