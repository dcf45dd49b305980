/*
 * Checks PBKDF2 password encoding. The encoded string carries an algorithm and iteration-count
 * prefix, and encoding the same password twice gives different strings. Matching uses the count
 * stored in the hash, and a PasswordMatcher with only default methods flags non-PBKDF2 values for
 * rehashing.
 */
package tech.evronor.nif.auth.encode;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class PasswordUtilsTest {

    @Test
    void encodeAndMatch() {
        String encoded = PasswordUtils.encode("s3cret!");
        assertThat(encoded).startsWith("pbkdf2_sha256$100000$").isNotEqualTo(PasswordUtils.encode("s3cret!"));
        assertThat(PasswordUtils.isPBKDF2Format(encoded)).isTrue();
        assertThat(PasswordUtils.match("s3cret!", encoded)).isTrue();
        assertThat(PasswordUtils.match("s3cret?", encoded)).isFalse();
        // A raw password stored as is never matches, even against itself.
        assertThat(PasswordUtils.match("s3cret!", "s3cret!")).isFalse();

        // the stored iteration count wins, so a hash made with another count still matches
        String fewer = PasswordUtils.encodeByPBKDF2("s3cret!", 1000);
        assertThat(PasswordUtils.match("s3cret!", fewer, 100_000)).isTrue();
        assertThat(PasswordUtils.match("wrong", fewer, 1000)).isFalse();

        PasswordMatcher matcher = new PasswordMatcher() { };
        assertThat(matcher.needsRehash("plain")).isTrue();
        assertThat(matcher.needsRehash(matcher.encode("x"))).isFalse();
    }
}
