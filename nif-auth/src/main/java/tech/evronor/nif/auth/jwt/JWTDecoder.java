/*
 * Checks signed JWTs against one JWK and reads their claims. verify parses the token, builds a
 * verifier from the header algorithm through jwsVerifier and key, checks the signature, then
 * checks exp, nbf and iat with a clock skew. verifiedPayload and verifiedSubject run verify first
 * and return null on failure. subject reads the subject without any check. The configured JWK must
 * match the token's algorithm family, or verification gives false.
 */
package tech.evronor.nif.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.crypto.impl.MACProvider;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.text.ParseException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.nutz.lang.Lang;

/**
 * JWT 解码器
 *
 */

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class JWTDecoder {


    private JWK jwk;
    private String keyId;
    /**
     * Tolerance, in seconds, for clock differences when checking time claims; left out of equals
     * and hashCode.
     */
    @Builder.Default
    @EqualsAndHashCode.Exclude
    private long clockSkewSeconds = 60L;

    public JWTDecoder(JWK jwk, String keyId) {
        this.jwk = jwk;
        this.keyId = keyId;
    }

    /**
     * Picks the public key type from the algorithm family, or the shared secret for HMAC. Unknown algorithms throw
     * IllegalArgumentException, and conversion failures are rethrown unchecked.
     */
    public Key key(JWSAlgorithm jwsAlgorithm) {

        // The algorithm family decides how the JWK is converted: RSA, EC and EdDSA give public
        // keys and HMAC gives the shared secret. A JWK of another type makes the conversion throw,
        // which verify turns into false.
        if (RSASSAProvider.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
            try {
                return jwk.toRSAKey().toPublicKey();
            } catch (JOSEException e) {
                throw Lang.wrapThrow(e);
            }
        } else if (ECDSAProvider.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
            try {
                return jwk.toECKey().toPublicKey();
            } catch (JOSEException e) {
                throw Lang.wrapThrow(e);
            }
        } else if (EdDSAProvider.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
            try {
                return jwk.toOctetKeyPair().toPublicKey();
            } catch (JOSEException e) {
                throw Lang.wrapThrow(e);
            }
        } else if (MACProvider.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
            return jwk.toOctetSequenceKey().toSecretKey();
        } else {
            throw new IllegalArgumentException("Unsupported JWS algorithm: " + jwsAlgorithm);
        }
    }

    public boolean verify(String token) {

        // Uses the instance skew, 60 seconds unless set otherwise.
        return verify(token, clockSkewSeconds);
    }

    public boolean verify(String token, long clockSkewSeconds) {
        // A null or empty token fails without parsing. Parse and signature errors, and an algorithm
        // that is unknown or does not fit the key, also give false instead of throwing.
        if (null == token || token.isEmpty()) {
            return false;
        }
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            if (!jwt.verify(jwsVerifier(jwt.getHeader()))) {
                return false;
            }

            return isValidTimeClaims(jwt.getJWTClaimsSet(), clockSkewSeconds);
        } catch (ParseException | JOSEException | IllegalArgumentException | ClassCastException e) {
            return false;
        }
    }

    public boolean isValidTimeClaims(JWTClaimsSet claims, long clockSkewSeconds) {

        long now = System.currentTimeMillis();
        // A negative skew is clamped to zero, and seconds become milliseconds, so 60 gives 60000.
        long skew = Math.max(0L, clockSkewSeconds) * 1000L;

        // A token without an expiration time is always rejected.
        if (claims.getExpirationTime() == null) {
            return false;
        }

        // The token counts as expired only once exp is more than the skew in the past, so with a
        // 60 second skew a token that expired 30 seconds ago still passes.
        if ((now - skew) > claims.getExpirationTime().getTime()) {
            return false;
        }

        // nbf and iat are optional, but either one more than the skew in the future rejects the
        // token.
        if (claims.getNotBeforeTime() != null && (now + skew) < claims.getNotBeforeTime().getTime()) {
            return false;
        }

        if (claims.getIssueTime() != null && (now + skew) < claims.getIssueTime().getTime()) {
            return false;
        }

        return true;
    }

    private JWSVerifier jwsVerifier(JWSHeader header) throws JOSEException {

        // EdDSA is verified with Ed25519Verifier on the public part of the octet key pair instead
        // of going through the factory.
        if (EdDSAProvider.SUPPORTED_ALGORITHMS.contains(header.getAlgorithm())) {
            return new Ed25519Verifier(jwk.toOctetKeyPair().toPublicJWK());
        } else {
            // The factory picks the verifier class from the header and the key that key() derives
            // for the header's algorithm.
            return new DefaultJWSVerifierFactory().createJWSVerifier(header, key(header.getAlgorithm()));
        }
    }

    public Payload verifiedPayload(String token) {
        try {
            // The token is parsed here and parsed again inside verify, which uses the instance
            // skew. Malformed input gives null, not an exception.
            SignedJWT jwt = SignedJWT.parse(token);
            return verify(token) ? jwt.getPayload() : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reads the subject without checking the signature or the times. A parse failure, including a
     * payload that is not a claims set, is rethrown unchecked.
     */
    public String subject(String token) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            return jwt.getJWTClaimsSet().getSubject();
        } catch (ParseException e) {
            throw Lang.wrapThrow(e);
        }
    }

    public String verifiedSubject(String token) {
        // A null, empty or failing token gives null, so subject runs only on a token that has been
        // verified.
        return verify(token) ? subject(token) : null;
    }

}
