/*
 * Verifies signed JWTs against a JSON Web Key Set fetched from a URI that a supplier provides, and
 * extracts their subjects. The key set lives in an atomic reference. init loads it at startup and
 * on a schedule, and ensureJwkSetLoaded retries a load on demand while nothing is loaded. verify
 * and parse both find the key by the token header's kid, build a verifier for RSA, EC or OKP keys
 * and check the signature. verify turns every failure into false, while subject and
 * verifiedSubject return null on failure.
 */
package tech.evronor.nif.oidc.service.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.Ed25519Verifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.scheduling.annotation.Scheduled;

import tech.evronor.nif.auth.jwt.JWTDecoder;

@RequiredArgsConstructor
@EqualsAndHashCode
public class JwksJWTGenerator extends JWTDecoder {
    private static final String UNEXPECTED_VALUE = "Unexpected value: ";
    private final Supplier<String> jwksUriSupplier;
    private final long clockSkew;
    /**
     * Holds the last key set that loaded successfully; it is null until the first success, and a
     * failed refresh leaves the previous set in place.
     */
    private final AtomicReference<JWKSet> jwkSet = new AtomicReference<>();
    /**
     * Epoch millis of the last on-demand load attempt; it starts at 0, so the first on-demand
     * attempt after startup is not throttled.
     */
    private volatile long lastLoadAttemptAt;
    private static final long LOAD_RETRY_INTERVAL_MS = 30_000L;

    private static final Log logger = Logs.get();

    public long getClockSkewSeconds() {
        return clockSkew;
    }

    /**
     * PostConstruct gives one load at startup, and Scheduled repeats it every 10 minutes after a
     * 10-minute delay.
     */
    @PostConstruct
    @Scheduled(fixedRate = 10, initialDelay = 10, timeUnit = TimeUnit.MINUTES)
    public void init() {
        refreshJwkSet();
    }

    /**
     * Any exception, such as a malformed URI or a network failure, is logged and swallowed, so
     * callers only learn whether the reference is non-null.
     */
    private void refreshJwkSet() {
        String uri = null;
        try {
            uri = jwksUriSupplier.get();
            if (Strings.isBlank(uri)) {
                // jwks-uri 未配置前不抛错，等待下一次刷新
                logger.debugf("jwks uri 尚未就绪，等待下次刷新");
                return;
            }
            var loaded = JWKSet.load(URI.create(uri).toURL());
            jwkSet.set(loaded);
        } catch (Exception e) {
            logger.debugf("加载jwks: %s 失败, 保留现有 jwkSet", uri);
        }
    }

    /**
     * Loads only when nothing is loaded yet. Example: an attempt at t=0 fails; a call at t=10,000
     * ms sees 10,000 < 30,000 and returns without loading, while a call at t=31,000 loads again.
     */
    private void ensureJwkSetLoaded() {
        if (jwkSet.get() != null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastLoadAttemptAt < LOAD_RETRY_INTERVAL_MS) {
            return;
        }
        synchronized (this) {
            // Checked again under the lock so that threads which passed the first check do not
            // reload after another thread has already succeeded.
            if (jwkSet.get() != null) {
                return;
            }
            refreshJwkSet();
            // Stamped after every attempt, successful or not, so repeated failures are throttled
            // too.
            lastLoadAttemptAt = System.currentTimeMillis();
        }
    }

    public boolean isJwksReady() {
        return jwkSet.get() != null;
    }

    /**
     * Returns false instead of throwing when there are no keys, the token is unparseable, the kid
     * is unknown, the key type is unsupported, the signature is bad or the time-claim check fails.
     */
    public boolean verify(String token) {
        try {
            ensureJwkSetLoaded();
            var currentJwkSet = jwkSet.get();
            if (currentJwkSet == null) {
                // jwkSet 尚未加载时，无法验签，直接返回 false
                logger.debugf("jwkSet 尚未加载，无法验证 token");
                return false;
            }
            var jwt = SignedJWT.parse(token);
            var kid = jwt.getHeader().getKeyID();
            var jwk = currentJwkSet.getKeyByKeyId(kid);
            if (jwk == null)
                throw new IllegalArgumentException("No key found in JWKSet with kid: " + kid);
            // The key type selects the verifier, with OKP keys handled as Ed25519; any other type
            // throws, and verify then returns false.
            JWSVerifier verifier = switch (jwk.getKeyType().getValue()) {
                case "RSA" -> new RSASSAVerifier(jwk.toRSAKey());
                case "EC" -> new ECDSAVerifier(jwk.toECKey());
                case "OKP" -> new Ed25519Verifier(jwk.toOctetKeyPair());
                default -> throw new IllegalArgumentException(UNEXPECTED_VALUE + jwk.getKeyType());
            };
            if (!verifier.verify(jwt.getHeader(), jwt.getSigningInput(), jwt.getSignature()))
                return false;

            return isValidTimeClaims(jwt.getJWTClaimsSet(), getClockSkewSeconds());
        } catch (Exception e) {
            logger.debugf("验证token: %s失败!", mask(token), e);
            return false;
        }
    }

    /**
     * Keeps the first four characters, so "eyJhbGci..." logs as "eyJh****"; tokens of four or
     * fewer characters log as "****" and blank ones as empty.
     */
    private String mask(String value) {
        if (Strings.isBlank(value)) {
            return "";
        }
        int len = value.length();
        if (len <= 4) {
            return "****";
        }
        // 只保留开头几个字符，避免在日志中泄露 token
        return value.substring(0, 4) + "****";
    }

    /**
     * Unlike verify, throws on failure and checks only the signature, not the time claims.
     */
    public JWT parse(String token) throws ParseException, JOSEException {
        ensureJwkSetLoaded();
        var currentJwkSet = jwkSet.get();
        if (currentJwkSet == null) {
            throw new IllegalArgumentException("JWKS 尚未加载，无法解析 token");
        }
        var jwt = SignedJWT.parse(token);
        var kid = jwt.getHeader().getKeyID();
        var jwk = currentJwkSet.getKeyByKeyId(kid);
        if (jwk == null)
            throw new IllegalArgumentException("No key found in JWKSet with kid: " + kid);
        JWSVerifier verifier = switch (jwk.getKeyType().getValue()) {
            case "RSA" -> new RSASSAVerifier(jwk.toRSAKey());
            case "EC" -> new ECDSAVerifier(jwk.toECKey());
            case "OKP" -> new Ed25519Verifier(jwk.toOctetKeyPair());
            default -> throw new IllegalArgumentException(UNEXPECTED_VALUE + jwk.getKeyType());
        };
        if (verifier.verify(jwt.getHeader(), jwt.getSigningInput(), jwt.getSignature()))
            return jwt;
        throw new IllegalArgumentException(UNEXPECTED_VALUE + jwk.getKeyType());
    }

    /**
     * Returns the subject of any correctly signed token whatever its time claims, or null on
     * failure.
     */
    public String subject(String token) {
        try {
            return parse(token).getJWTClaimsSet().getSubject();
        } catch (ParseException | JOSEException | IllegalArgumentException e) {
            Logs.get().debug(e);
            return null;
        }
    }

    /**
     * Same as subject, but also returns null when isValidTimeClaims rejects the claims.
     */
    public String verifiedSubject(String token) {
        try {
            var claims = parse(token).getJWTClaimsSet();
            if (!isValidTimeClaims(claims, getClockSkewSeconds())) {
                return null;
            }
            return claims.getSubject();
        } catch (ParseException | JOSEException | IllegalArgumentException e) {
            Logs.get().debug(e);
            return null;
        }
    }
}
