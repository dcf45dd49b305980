/*
 * Default methods hand hashing and checking to PasswordUtils, and flag a stored hash for rehash
 * when it is not in PBKDF2 format.
 */
package tech.evronor.nif.auth.encode;

public interface PasswordMatcher {
    default String encode(String raw) {
        return PasswordUtils.encode(raw);
    }

    default boolean match(String raw, String encoded) {
        return PasswordUtils.match(raw, encoded);
    }

    default boolean needsRehash(String encoded) {
        return !PasswordUtils.isPBKDF2Format(encoded);
    }
}
