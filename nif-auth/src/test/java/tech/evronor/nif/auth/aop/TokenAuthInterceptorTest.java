package tech.evronor.nif.auth.aop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tech.evronor.nif.auth.AuthenticationException;
import tech.evronor.nif.auth.AuthorizationException;
import tech.evronor.nif.auth.jwt.JWTDecoder;
import tech.evronor.nif.auth.jwt.JWTEncoder;
import tech.evronor.nif.auth.jwt.Jwks;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.auth.service.impl.DefaultAuthService;
import tech.evronor.nif.auth.service.impl.InMemoryUserDetailService;

class TokenAuthInterceptorTest {

    /**
     * Applies only to classLevel; every other method carries its own Auth, which takes precedence.
     */
    @Auth(type = Auth.AuthType.ROLE, value = "ops")
    public static class Guarded {
        public String classLevel() { return "ok"; }

        @Auth(type = Auth.AuthType.ROLE, value = {"admin", "ops"})
        public String rolesAnd() { return "ok"; }

        @Auth(type = Auth.AuthType.ROLE, value = {"admin", "ops"}, logical = Auth.Logical.OR)
        public String rolesOr() { return "ok"; }

        /**
         * No type is given, and the test passes only if the default checks permissions: alice's
         * roles contain neither read nor write, but her permissions contain read.
         */
        @Auth({"read", "write"})
        public String permissionsAnd() { return "ok"; }

        @Auth(value = {"read", "write"}, logical = Auth.Logical.OR)
        public String permissionsOr() { return "ok"; }

        /**
         * No values, so permit lets any authenticated caller through.
         */
        @Auth
        public String loggedIn() { return "ok"; }
    }

    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/guarded");
    Guarded guarded;
    DefaultAuthService authService;

    @BeforeEach
    void setUp() throws Exception {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
        JWK jwk = Jwks.hmacGenerator(JWSAlgorithm.HS256, 256, "k").generate();
        JWTEncoder encoder = JWTEncoder.builder().jwk(jwk).algorithm(JWSAlgorithm.HS256).keyId("k").build();
        // Encoder and decoder share one key and the key id k, so the tokens issued here verify.
        JWTDecoder decoder = JWTDecoder.builder().jwk(jwk).keyId("k").build();
        authService = new DefaultAuthService(encoder, decoder, new InMemoryUserDetailService(decoder), false);
        AspectJProxyFactory factory = new AspectJProxyFactory(new Guarded());
        // Guarded implements no interface, so a class-based proxy is required for getProxy to
        // return a Guarded.
        factory.setProxyTargetClass(true);
        factory.addAspect(new TokenAuthInterceptor(authService, List.of("/open/**")));
        guarded = factory.getProxy();
    }

    @AfterEach
    void tearDown() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void anonymousIsRejectedUnlessWhitelisted() {
        // The result is AuthenticationException, not AuthorizationException, because
        // authentication is checked before roles.
        assertThatThrownBy(guarded::loggedIn).isInstanceOf(AuthenticationException.class);
        request.setRequestURI("/open/page");
        // rolesAnd needs admin and ops, yet it passes anonymously once the URI is whitelisted.
        assertThat(guarded.rolesAnd()).isEqualTo("ok");
    }

    @Test
    void rolesAndPermissionsWithAndOr() {
        String token = authService.token("alice");
        // Alice logs in with role admin and permission read; the Bearer header then identifies her
        // on each guarded call.
        authService.login(AuthUser.builder().userName("alice").token(token)
                .roles(List.of("admin")).permissions(List.of("read")).build());
        request.addHeader("Authorization", "Bearer " + token);

        assertThat(guarded.loggedIn()).isEqualTo("ok");
        // AND fails for lack of ops; the OR variant below passes with admin alone.
        assertThatThrownBy(guarded::rolesAnd).isInstanceOf(AuthorizationException.class);
        assertThat(guarded.rolesOr()).isEqualTo("ok");
        // Permissions follow the same pattern: read without write fails under AND and passes under
        // OR.
        assertThatThrownBy(guarded::permissionsAnd).isInstanceOf(AuthorizationException.class);
        assertThat(guarded.permissionsOr()).isEqualTo("ok");
        // no method annotation: the class's @Auth(ROLE "ops") applies
        assertThatThrownBy(guarded::classLevel).isInstanceOf(AuthorizationException.class);
    }

    @Test
    void loginCookiesCarryTheConfiguredSameSite() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A fresh response is bound so that the cookies written during login can be inspected.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, response));
        authService.login(AuthUser.builder().userName("alice").token(authService.token("alice")).build());
        assertThat(response.getCookie("token").getAttribute("SameSite")).isEqualTo("Lax");
    }
}
