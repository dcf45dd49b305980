/*
 * Tests the OpenID Connect rules around login against an in-memory provider. It covers the
 * authorization URL with its PKCE challenge and encoded scope, which redirect targets pass the
 * check, and the state check against the state cookie. It also covers the id_token checks of
 * signature, nonce and expiry. FakeProvider answers the service's provider calls and records what
 * the service sends. A local HTTP server serves the public key set so the verifier fetches real
 * keys.
 */
package tech.evronor.nif.oidc;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.Cookie;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.lang.util.NutMap;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.oidc.callback.CallbackHandler;
import tech.evronor.nif.oidc.callback.RedirectToFrontCallbackHandler;
import tech.evronor.nif.oidc.client.OpenIDConnectHttpRestClient;
import tech.evronor.nif.oidc.domain.OpenIDConnectClient;
import tech.evronor.nif.oidc.domain.Token;
import tech.evronor.nif.oidc.event.OpenIDConnectLoginSuccessEvent;
import tech.evronor.nif.oidc.service.OpenIDConnectService;
import tech.evronor.nif.oidc.service.jwt.JwksJWTGenerator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OpenIDConnectRulesTest {

    /** Provider side of the exchange: the discovery document, the token answer and the user info. */
    static class FakeProvider implements OpenIDConnectHttpRestClient {
        /**
         * Set by a test to the local key server's address; it stays null otherwise, so discovery
         * then names no key set.
         */
        String jwksUri;
        /**
         * The id_token handed back by every code exchange; tests change it between logins.
         */
        String idToken;
        /**
         * The PKCE verifier from the latest code exchange, kept so a test can check that the
         * service forwarded it.
         */
        String codeVerifier;

        @Override
        public AuthUser userDetail(URI url, String clientId, String accessToken) {
            // Any login path that reaches the user-info call fails the test here.
            throw new UnsupportedOperationException();
        }

        @Override
        public OpenIDConnectClient discovery(URI url) {
            return OpenIDConnectClient.builder().authorizationEndpoint("http://idp.test/authorize")
                    .tokenEndpoint("http://idp.test/token").userinfoEndpoint("http://idp.test/userinfo")
                    .jwksUri(jwksUri).build();
        }

        @Override
        public Token code2Token(URI baseUrl, String clientId, String clientSecret, String code, String grantType,
                                String redirectUrl, String codeVerifier) {
            this.codeVerifier = codeVerifier;
            return Token.builder().accessToken("at").idToken(idToken).build();
        }

        @Override
        public NutMap token2User(URI baseUrl, String token) {
            // These claims are what the service maps into the AuthUser: sub becomes the user name
            // and roles the role list, as the login test expects.
            return NutMap.NEW().addv("sub", "alice").addv("roles", List.of("admin")).addv("email", "a@x.test");
        }
    }

    private OpenIDConnectService service(FakeProvider provider, StaticListableBeanFactory verifiers) {
        // The verifier is resolved through an ObjectProvider from the bean factory, so a test can
        // register it after the service exists.
        return new OpenIDConnectService("app", "secret", "http://idp.test/.well-known/openid-configuration",
                "http://app.test/oauth2/oidc/callback", provider, true, verifiers.getBeanProvider(JwksJWTGenerator.class));
    }

    @Test
    void loginUrlCarriesRfc7636ChallengeAndEncodedScope() {
        OpenIDConnectService service = service(new FakeProvider(), new StaticListableBeanFactory());
        String url = service.loginUrl("s1", "n1", "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk");
        // The URL must use the discovered authorization endpoint, encode the space in the scope as
        // %20, and carry the expected S256 challenge for that verifier, with no raw space
        // anywhere.
        assertThat(url).startsWith("http://idp.test/authorize?response_type=code&client_id=app&scope=openid%20profile&state=s1")
                .contains("&nonce=n1&code_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM&code_challenge_method=S256")
                .doesNotContain(" ");
    }

    @Test
    void safeRedirectUrl() {
        assertThat(CallbackHandler.isSafeRedirectUrl("/home?x=1", "app.test")).isTrue();
        assertThat(CallbackHandler.isSafeRedirectUrl("https://app.test/page", "app.test")).isTrue();
        // Scheme and host compare without case, and a port does not matter.
        assertThat(CallbackHandler.isSafeRedirectUrl("HTTP://APP.TEST:8080/", "app.test")).isTrue();
        assertThat(CallbackHandler.isSafeRedirectUrl("https://evil.test/page", "app.test")).isFalse();
        // A host that only starts with the allowed one is refused.
        assertThat(CallbackHandler.isSafeRedirectUrl("https://app.test.evil.test/", "app.test")).isFalse();
        // Scheme-relative form: no scheme but an authority, so it is refused.
        assertThat(CallbackHandler.isSafeRedirectUrl("//evil.test/page", "app.test")).isFalse();
        assertThat(CallbackHandler.isSafeRedirectUrl("/\\evil.test", "app.test")).isFalse();
        assertThat(CallbackHandler.isSafeRedirectUrl("javascript:alert(1)", "app.test")).isFalse();
        // With no allowed host only relative paths pass.
        assertThat(CallbackHandler.isSafeRedirectUrl("https://app.test/", null)).isFalse();
        assertThat(CallbackHandler.isSafeRedirectUrl("", "app.test")).isFalse();
    }

    @Test
    void stateMustMatchTheStateCookie() throws Exception {
        CallbackHandler handler = new RedirectToFrontCallbackHandler("http://front.test/login", true);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/oauth2/oidc/callback");
        request.setParameter("code", "c1");
        request.setParameter("state", "s1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // No state cookie yet, so an enabled check fails; a disabled check passes regardless.
        assertThat(handler.validateState(request, response, true)).isFalse();
        assertThat(handler.validateState(request, response, false)).isTrue();

        request.setCookies(new Cookie(OpenIDConnectController.STATE_COOKIE, "other"));
        // A cookie that differs from the state parameter makes handle throw with a message
        // mentioning state.
        assertThatThrownBy(() -> handler.handle(request, response)).hasMessageContaining("state");

        request.setCookies(new Cookie(OpenIDConnectController.STATE_COOKIE, "s1"));
        handler.handle(request, response);
        // Once state matches, the browser goes to the front-end URL with code and state appended,
        // and no cookie is written, leaving the state cookie for the front end's own check.
        assertThat(response.getRedirectedUrl()).isEqualTo("http://front.test/login?code=c1&state=s1");
        assertThat(response.getCookies()).isEmpty();
    }

    @Test
    void idTokenNonceAndExpiryAreChecked() throws Exception {
        RSAKey key = new RSAKeyGenerator(2048).keyID("k1").generate();
        byte[] jwks = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port; the /jwks context answers with the public half of the key
        // only.
        HttpServer jwksServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jwksServer.createContext("/jwks", ex -> {
            ex.sendResponseHeaders(200, jwks.length);
            ex.getResponseBody().write(jwks);
            ex.close();
        });
        jwksServer.start();
        try {
            FakeProvider provider = new FakeProvider();
            provider.jwksUri = "http://127.0.0.1:" + jwksServer.getAddress().getPort() + "/jwks";
            StaticListableBeanFactory verifiers = new StaticListableBeanFactory();
            OpenIDConnectService service = service(provider, verifiers);
            // The verifier comes from the service itself and is registered after construction,
            // which the provider lookup allows.
            verifiers.addBean("verifier", service.jwtGenerator());
            List<Object> events = new ArrayList<>();
            service.setApplicationEventPublisher(events::add);
            long now = System.currentTimeMillis();

            // A valid token: right key, nonce n1, expiry one minute ahead.
            provider.idToken = idToken(key, "n1", now + 60_000);
            AuthUser user = service.login("code", "verifier-1", "n1");
            assertThat(user.getUserName()).isEqualTo("alice");
            assertThat(user.getRoles()).containsExactly("admin");
            assertThat(provider.codeVerifier).isEqualTo("verifier-1");
            // Exactly one success event, carrying the same AuthUser instance that login returned.
            assertThat(events).singleElement().isInstanceOfSatisfying(OpenIDConnectLoginSuccessEvent.class,
                    e -> assertThat(e.getAuthUser()).isSameAs(user));

            assertThatThrownBy(() -> service.login("code", "verifier-1", "other")).hasMessageContaining("nonce");
            assertThatThrownBy(() -> service.login("code", "verifier-1", null)).hasMessageContaining("nonce");
            // Expired ten minutes ago (600000 ms), so login must fail with an expiry message.
            provider.idToken = idToken(key, "n1", now - 600_000);
            assertThatThrownBy(() -> service.login("code", "verifier-1", "n1")).hasMessageContaining("过期");
            // Signed by a new key that reuses the id k1, so the served key set cannot verify it.
            provider.idToken = idToken(new RSAKeyGenerator(2048).keyID("k1").generate(), "n1", now + 60_000);
            assertThatThrownBy(() -> service.login("code", "verifier-1", "n1")).hasMessageContaining("id_token");
        } finally {
            // Stop with no delay; the finally block releases the port even when an assertion
            // fails.
            jwksServer.stop(0);
        }
    }

    /**
     * Builds an RS256 token signed with the given key, with its key id in the header, subject
     * alice, the given nonce and an expiry in epoch milliseconds.
     */
    private static String idToken(RSAKey key, String nonce, long expiresAt) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().subject("alice").claim("nonce", nonce).expirationTime(new Date(expiresAt)).build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    @Test
    void subjectIsNullWhileTheProviderKeysAreNotLoaded() throws Exception {
        // discovery has not answered yet, so the verifier has no keys
        JwksJWTGenerator verifier = service(new FakeProvider(), new StaticListableBeanFactory()).jwtGenerator();
        String token = idToken(new RSAKeyGenerator(2048).keyID("k1").generate(), "n1", System.currentTimeMillis() + 60_000);
        // Without loaded keys, both the unverified and the verified subject come back null.
        assertThat(verifier.subject(token)).isNull();
        assertThat(verifier.verifiedSubject(token)).isNull();
    }
}
