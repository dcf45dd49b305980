/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 into a self-describing string and verifies plain text
 * against such strings. encode picks a fresh salt and stores it next to the iteration count. match
 * checks the format first, then reads the salt and count back from the string and recomputes the
 * hash. One SecureRandom is shared by all calls.
 */
package tech.evronor.nif.auth.encode;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

/**
 * PBKDF2 密码工具，密文自带算法、迭代次数与盐：{@code pbkdf2_sha256$迭代次数$盐(Base64)$摘要(Base64)}
 */
@UtilityClass
public class PasswordUtils {

    private static final String PREFIX = "pbkdf2_sha256";
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int DEFAULT_ITERATIONS = 100_000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 以默认迭代次数（100000）编码
     */
    public String encode(String raw) {
        return encodeByPBKDF2(raw, DEFAULT_ITERATIONS);
    }

    /**
     * 以指定迭代次数编码，每次生成新的随机盐
     */
    public String encodeByPBKDF2(String raw, int iterations) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        // A 16-byte salt encodes to 24 Base64 characters and the 32-byte key to 44; the standard
        // Base64 alphabet has no $, so splitting on $ later is unambiguous.
        return String.join("$", PREFIX, String.valueOf(iterations),
                encoder.encodeToString(salt), encoder.encodeToString(pbkdf2(raw, salt, iterations)));
    }

    public boolean match(String raw, String encoded) {
        return match(raw, encoded, DEFAULT_ITERATIONS);
    }

    /**
     * 校验明文与密文；非 PBKDF2 格式的密文一律不匹配。
     *
     * @param iterations 配置的迭代次数；密文自带迭代次数，校验以密文为准，修改配置后旧密文仍可校验
     */
    public boolean match(String raw, String encoded, int iterations) {
        // Checking raw for null first avoids a NullPointerException in toCharArray.
        if (raw == null || !isPBKDF2Format(encoded)) {
            return false;
        }
        // No limit is needed here: the format check has already proven four parts with a non-empty
        // last one, so split drops nothing.
        String[] parts = encoded.split("\\$");
        int rounds = Integer.parseInt(parts[1]);
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] expected = decoder.decode(parts[3]);
        // 常量时间比较，避免计时侧信道
        return MessageDigest.isEqual(expected, pbkdf2(raw, decoder.decode(parts[2]), rounds));
    }

    /**
     * 是否为本工具生成的 PBKDF2 格式
     */
    public boolean isPBKDF2Format(String encoded) {
        if (Strings.isBlank(encoded)) {
            return false;
        }
        // Limit -1 keeps trailing empty fields, so a string ending in $ splits into four parts and
        // then fails on a digest that decodes to zero bytes.
        String[] parts = encoded.split("\\$", -1);
        if (parts.length != 4 || !PREFIX.equals(parts[0])) {
            return false;
        }
        // A non-numeric count throws NumberFormatException and invalid Base64 throws
        // IllegalArgumentException, and both are caught below.
        try {
            if (Integer.parseInt(parts[1]) <= 0) {
                return false;
            }
            Base64.Decoder decoder = Base64.getDecoder();
            return decoder.decode(parts[2]).length > 0 && decoder.decode(parts[3]).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private byte[] pbkdf2(String raw, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(raw.toCharArray(), salt, iterations, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw Lang.wrapThrow(e);
        } finally {
            // Runs even when key derivation throws, clearing the password held by the spec.
            spec.clearPassword();
        }
    }
}
