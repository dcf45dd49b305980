/*
 * Adapts the project's RSA codec to SignGenerator. The four map-and-secret overloads always throw
 * UnsupportedOperationException, so callers must build the content with buildSignContent and then
 * use the key-object sign and verify, which delegate directly to RSA. SignVerifier does this for
 * RSA, passing the public key from AppKeyProvider.
 */
package tech.evronor.nif.web.sign;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import tech.evronor.nif.utils.codec.RSA;

/**
 * RSA 签名生成器实现
 *
 * <p>非对称签名，使用私钥签名、公钥验签。本类不支持 secret 对称版本的方法，
 * 请使用 {@link #sign(String, PrivateKey)} 和 {@link #verify(String, String, PublicKey)}
 * 并配套 {@link AppKeyProvider}。</p>
 */
public class RsaSignGenerator implements SignGenerator {

    @Override
    public String generate(Map<String, String> params, String secret) {
        throw new UnsupportedOperationException("RSA 为非对称签名，请使用 sign(content, privateKey) 并配套 AppKeyProvider");
    }

    @Override
    public String generate(Map<String, String> params, String secret, String timestamp, String requestPath, String nonce) {
        // This overload is overridden as well; otherwise the interface default would pass the call
        // through to the two-argument method.
        throw new UnsupportedOperationException("RSA 为非对称签名，请使用 sign(content, privateKey) 并配套 AppKeyProvider");
    }

    @Override
    public boolean verify(Map<String, String> params, String sign, String secret) {
        throw new UnsupportedOperationException("RSA 为非对称签名，请使用 verify(content, signature, publicKey) 并配套 AppKeyProvider");
    }

    @Override
    public boolean verify(Map<String, String> params, String sign, String secret, String timestamp, String requestPath, String nonce) {
        throw new UnsupportedOperationException("RSA 为非对称签名，请使用 verify(content, signature, publicKey) 并配套 AppKeyProvider");
    }

    @Override
    public String sign(String content, PrivateKey privateKey) {
        // The content is signed exactly as given, with no sorting here; it must equal the string
        // the verifier rebuilds.
        return RSA.sign(content, privateKey);
    }

    @Override
    public boolean verify(String content, String signature, PublicKey publicKey) {
        return RSA.verify(content, signature, publicKey);
    }

    @Override
    public SignAlgorithm getAlgorithm() {
        // SignVerifier selects a generator by this value, and RSA sends it down the public-key
        // branch.
        return SignAlgorithm.RSA;
    }
}
