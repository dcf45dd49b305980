/*
 * Exercises JWT keys and signing end to end. Jwks generates a key set, stores it, and loads it
 * from a file or a Base64 string. JWTEncoder and JWTDecoder built on the same key must accept
 * their own tokens and refuse expired, altered, other-key and unsupported-algorithm tokens. Each
 * test gets a fresh temporary directory for key files.
 */
package tech.evronor.nif.auth.jwt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtTest {

    @TempDir
    Path dir;

    private void roundTrip(JWSAlgorithm algorithm, int length, Curve curve) {
        // Each algorithm writes to its own subdirectory, so the four calls in one test never load
        // a key written by another.
        String path = dir.resolve(algorithm.getName() + "/jwks").toString();
        Jwks.gen(path, algorithm, length, curve, "kid-1");
        JWK jwk = Jwks.load(path, "kid-1");
        JWTEncoder encoder = JWTEncoder.builder().jwk(jwk).algorithm(algorithm).keyId("kid-1").issuer("test").build();
        JWTDecoder decoder = JWTDecoder.builder().jwk(jwk).keyId("kid-1").build();

        String token = encoder.token("alice", Map.of("role", "admin"));
        assertThat(decoder.verify(token)).as(algorithm.getName()).isTrue();
        assertThat(decoder.verifiedSubject(token)).isEqualTo("alice");
        assertThat(decoder.verify(encoder.refreshToken("alice"))).isTrue();

        // expired beyond the clock skew
        assertThat(decoder.verify(encoder.token("alice", Map.of(), -5, TimeUnit.MINUTES))).isFalse();
        // payload changed after signing
        String[] parts = token.split("\\.");
        // Re-encode the payload with the subject replaced but keep the header and signature, so
        // only the signature check can catch the change.
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
                new String(Base64.getUrlDecoder().decode(parts[1])).replace("alice", "mallory").getBytes());
        assertThat(decoder.verify(parts[0] + "." + forged + "." + parts[2])).isFalse();
        // On a bad signature verifiedSubject yields null instead of throwing.
        assertThat(decoder.verifiedSubject(parts[0] + "." + forged + "." + parts[2])).isNull();
    }

    @Test
    void signAndVerifyWithEachKeyFamily() {
        // Only the RSA and HMAC calls take a key length; the EC and Ed25519 calls pass 0 and a
        // curve instead.
        roundTrip(JWSAlgorithm.RS256, 2048, null);
        roundTrip(JWSAlgorithm.ES256, 0, Curve.P_256);
        roundTrip(JWSAlgorithm.Ed25519, 0, Curve.Ed25519);
        roundTrip(JWSAlgorithm.HS256, 256, null);
    }

    @Test
    void keyStoreFileAndString() throws Exception {
        Path file = dir.resolve("nested/store/rsa");
        // The key file sits two directories deep, so gen must create missing parents; the stored
        // text is the Base64 of a JWK set's JSON.
        Jwks.gen(file.toString(), JWSAlgorithm.HS512, 512, null, "k");
        String content = Files.readString(file);
        assertThat(new String(Base64.getDecoder().decode(content))).startsWith("{\"keys\":[");
        // An empty key id still loads the single stored key, whose id is k.
        JWK fromFile = Jwks.load(file.toString(), "");
        assertThat(fromFile.getKeyID()).isEqualTo("k");

        // STRING: the same Base64 text, as a JWK set or a single JWK
        assertThat(Jwks.loadFromString(content, "k")).isEqualTo(fromFile);
        // A lone JWK in Base64, with no set around it, loads to the same key when no key id is
        // given.
        String single = Base64.getEncoder().encodeToString(fromFile.toJSONString().getBytes());
        assertThat(Jwks.loadFromString(single, null)).isEqualTo(fromFile);
        assertThatThrownBy(() -> Jwks.loadFromString(content, "other"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void tokenOfAnotherKeyTypeOrAlgorithmIsRejected() throws Exception {
        JWK rsa = Jwks.rsaGenerator(JWSAlgorithm.RS256, 2048, "kid-1").generate();
        JWTDecoder decoder = JWTDecoder.builder().jwk(rsa).keyId("kid-1").build();
        JWK hmac = Jwks.hmacGenerator(JWSAlgorithm.HS256, 256, "kid-1").generate();
        // An HMAC token under the very key id the RSA decoder expects; the key type mismatch alone
        // must make verify false.
        String token = JWTEncoder.builder().jwk(hmac).algorithm(JWSAlgorithm.HS256).keyId("kid-1").build().token("alice");
        assertThat(decoder.verify(token)).isFalse();
        // an Ed448 token: an algorithm of no family the decoder supports
        String ed448 = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"Ed448\"}".getBytes());
        // Swap in a header naming Ed448 and keep the rest; verify must answer false, not throw.
        assertThat(decoder.verify(ed448 + token.substring(token.indexOf('.')))).isFalse();
    }
}
