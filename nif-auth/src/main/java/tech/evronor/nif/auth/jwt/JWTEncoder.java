/*
 * Builds and signs JWTs with one JWK. The token overloads fill sub, exp, iat, nbf, iss and any
 * extra claims, then sign through the Payload overload with a header from the algorithm and keyId
 * fields. refreshToken issues a token that lasts twice the configured term.
 */
package tech.evronor.nif.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.factories.DefaultJWSSignerFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.lang.Lang;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;

/**
 * JWT token 编码器
 *
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class JWTEncoder {

    private JWK jwk;
    private JWSAlgorithm algorithm;
    /**
     * 过期时间,默认一天
     */
    @Builder.Default
    private long term = 1L;
    @Builder.Default
    private TimeUnit unit = TimeUnit.DAYS;
    @Builder.Default
    private String issuer = "";
    private String keyId;


    /**
     * A new signer is created from the JWK on every call. The factory chooses it from the key
     * alone.
     */
    public JWSSigner signer() {
        try {
            return new DefaultJWSSignerFactory().createJWSSigner(jwk);
        } catch (JOSEException e) {
            throw Lang.wrapThrow(e);
        }
    }

    public String token(Payload payload) {

        // The header algorithm comes from the field and must fit the JWK, or signing fails and is
        // rethrown unchecked.
        JWSHeader jwsHeader = new JWSHeader.Builder(algorithm)
                .type(JOSEObjectType.JWT)
                .keyID(keyId)
                .build();
        JWSObject jwsObject = new JWSObject(jwsHeader, payload);
        try {
            jwsObject.sign(signer());
            return jwsObject.serialize();
        } catch (JOSEException e) {
            throw Lang.wrapThrow(e);
        }
    }

    public String token(String subject, Map<String, ?> claims) {
        return token(subject, claims, term, unit);
    }

    public String token(String subject, Map<String, ?> claims, long term, TimeUnit unit) {

        // exp is now plus the term, so the default of 1 day gives now plus 86400000 ms. iat and
        // nbf are both set to the current time.
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .subject(subject)
                .expirationTime(Times.D(System.currentTimeMillis() + unit.toMillis(term)))
                .issueTime(Times.now())
                .notBeforeTime(Times.now())
                .issuer(issuer);
        if (Lang.isNotEmpty(claims)) {
            // Extra claims are added after the registered ones, so a key such as "exp" replaces
            // the value set above.
            claims.entrySet().forEach(e -> builder.claim(e.getKey(), e.getValue()));
        }
        return token(builder.build().toPayload());

    }

    public String token(String subject) {
        return token(subject, NutMap.NEW());
    }

    public String refreshToken(String subject) {
        // Rejects any term whose double would overflow a long.
        if (term > Long.MAX_VALUE / 2) {
            throw new IllegalArgumentException("Token term is too large to double");
        }
        // With the default 1 day term, the refresh token expires after 2 days.
        return token(subject, NutMap.NEW(), term * 2, unit);
    }
}
