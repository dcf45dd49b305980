/*
 * Drives OIDC login end to end against an identity provider started once for the class, and also
 * checks client-credentials token storages and the startup banner. The provider is created in a
 * static field so the dynamic property source can feed its discovery and token URLs into the
 * environment before the Spring context is built. It is stopped after all tests have run. Both the
 * cookie flow and the REDIRECT flow go through signIn, which calls the authorize URL over real
 * HTTP and returns the callback location. Every request to the application goes through MockMvc,
 * with the flow cookies passed back by hand.
 */
package tech.evronor.nif.starter.e2e.platform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.nimbusds.jwt.SignedJWT;

import jakarta.servlet.http.Cookie;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

import tech.evronor.nif.auth.jwt.JWTEncoder;
import tech.evronor.nif.starter.e2e.platform.oidc.OidcApp;
import tech.evronor.nif.starter.token.TokenStorage;
import tech.evronor.nif.starter.token.autoconfigure.TokenStorageAutoConfiguration;
import tech.evronor.nif.stubs.IdentityProviderStub;

/**
 * OpenID Connect login against the identity-provider stand-in, token storage against its client-credentials grant,
 * and the startup banner: an application on the starter's OIDC configuration (e2e-oidc.yml). The browser's part is
 * played by hand: the cookies the application sets (Secure) are carried back explicitly, the provider's authorize
 * redirect is read, not followed.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = OidcApp.class, properties = "spring.config.name=e2e-oidc")
@AutoConfigureMockMvc
class OidcE2ETest {

    static final IdentityProviderStub IDP = IdentityProviderStub.start(0);

    @DynamicPropertySource
    static void identityProvider(DynamicPropertyRegistry registry) {
        // Both token URLs point at the provider's token endpoint; the "reports" entry produces the
        // second, named storage that clientCredentialsTokenIsCached looks up.
        registry.add("nif.oidc.discovery-url", IDP::discoveryUrl);
        registry.add("nif.token.storage.default-config.token-url", () -> IDP.issuer() + "/oauth2/token");
        registry.add("nif.token.storage.configs.reports.token-url", () -> IDP.issuer() + "/oauth2/token");
    }

    @AfterAll
    static void stopIdentityProvider() {
        IDP.stop();
    }

    @Autowired
    MockMvc mvc;

    @Test
    void cookieCallbackFlow() throws Exception {
        // Starting the login is expected to answer with a redirect to the provider's authorize
        // endpoint; the from parameter is the target the final callback must return to.
        MvcResult start = mvc.perform(get("/oauth2/oidc/login").param("from", "http://localhost/app/orders"))
                .andExpect(status().is3xxRedirection()).andReturn();
        String authorize = start.getResponse().getRedirectedUrl();
        assertThat(authorize).startsWith(IDP.issuer() + "/oauth2/authorize?")
                .contains("scope=openid%20profile", "code_challenge_method=S256");
        // These cookies hold the PKCE verifier, state, nonce and return target. MockMvc keeps no
        // cookies between requests, so they must be handed back explicitly on the callback.
        Cookie[] flow = start.getResponse().getCookies();
        assertThat(flow).extracting(Cookie::getName).contains("codeVerifier", "state", "nonce", "from");
        assertThat(flow).allMatch(Cookie::getSecure);
        // The provider's redirect sends the user back to the application's callback URL, which the
        // next assertion pins down.
        URI callback = signIn(authorize, "alice");
        assertThat(callback.getPath()).isEqualTo("/oauth2/oidc/callback");

        // a callback whose state is not the state cookie's is refused
        mvc.perform(get(callback).cookie(new Cookie("state", "forged"))).andExpect(status().isInternalServerError());
        // With all the flow cookies the callback completes and redirects to the from target given
        // at the start.
        MvcResult done = mvc.perform(get(callback).cookie(flow))
                .andExpect(redirectedUrl("http://localhost/app/orders")).andReturn();
        Cookie token = done.getResponse().getCookie("token");
        assertThat(token.getSecure()).isTrue();
        assertThat(done.getResponse().getCookie("refreshToken")).isNotNull();

        // The token cookie alone is expected to be enough for the current-user endpoint to return
        // alice with the admin role.
        mvc.perform(get("/oauth2/oidc/current-user").cookie(token)).andExpect(status().isOk())
                .andExpect(jsonPath("$.userName").value("alice")).andExpect(jsonPath("$.roles", hasItem("admin")));
        // The provider logout URL the application is expected to build, carrying the configured
        // client_id.
        String logoutUrl = IDP.issuer() + "/oauth2/logout?client_id=demo";
        mvc.perform(get("/oauth2/oidc/logout-url").cookie(token)).andExpect(content().string(logoutUrl));
        MvcResult logout = mvc.perform(get("/oauth2/oidc/logout").cookie(token))
                .andExpect(redirectedUrl(logoutUrl)).andReturn();
        // A Max-Age of zero tells the browser to drop the token cookie.
        assertThat(logout.getResponse().getCookie("token").getMaxAge()).isZero();
        // Without any token the same endpoint answers 401.
        mvc.perform(get("/oauth2/oidc/current-user")).andExpect(status().isUnauthorized());
    }

    @Test
    void clientCredentialsTokenIsCached(@Autowired TokenStorage storage, @Autowired ApplicationContext context)
            throws Exception {
        // The first call fetches a client-credentials token whose JWT subject is the client id
        // "demo". The second call is expected to return the identical string, the cached token.
        String token = storage.getToken();
        assertThat(SignedJWT.parse(token).getJWTClaimsSet().getSubject()).isEqualTo("demo");
        assertThat(storage.getToken()).isEqualTo(token);
        // nif.token.storage.configs.reports -> bean reportsTokenStorage, a token of its own
        assertThat(context.getBean("reportsTokenStorage", TokenStorage.class).getToken()).isNotBlank()
                .isNotEqualTo(token);
    }

    @Test
    void frameworkBannerAtStart(CapturedOutput output) {
        // Reads everything written to stdout and stderr since the capture began, which includes
        // the banner printed at startup.
        assertThat(output.getAll()).contains(" :: nif :: (v");
    }

    /**
     * The differing properties give this nested class an application context of its own, with the
     * callback handler set to REDIRECT and the front's login page as success page.
     */
    @Nested
    @TestPropertySource(properties = {"nif.oidc.callback-handler-type=REDIRECT",
            "nif.oidc.handler-success-page=http://localhost/app/login"})
    class RedirectHandler {

        @Test
        void callbackToTheFrontThenPostLogin() throws Exception {
            // The token comes from the POST login at the end of the REDIRECT flow and is sent as a
            // Bearer header, with no cookie.
            String token = redirectLogin("alice");
            mvc.perform(get("/oauth2/oidc/current-user").header(HttpHeaders.AUTHORIZATION, "Bearer " + token))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.userName").value("alice"));
        }

        @Test
        void authServiceOfTheProvider(@Autowired JWTEncoder localEncoder, @Autowired ScheduledTaskHolder scheduler)
                throws Exception {
            // LOGINS is a static list on the application shared across tests, so it is emptied
            // first; exactly one entry must then belong to this login.
            OidcApp.LOGINS.clear();
            String token = redirectLogin("bob");
            assertThat(OidcApp.LOGINS).containsExactly("bob");
            // POST login keeps no session: the user comes from the IAM user-info call, then the enhancer
            mvc.perform(get("/oauth2/oidc/current-user").header(HttpHeaders.AUTHORIZATION, "Bearer " + token))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.userName").value("bob"))
                    .andExpect(jsonPath("$.fullName").value("Bob User")).andExpect(jsonPath("$.sex").value("male"))
                    .andExpect(jsonPath("$.permissions", hasItem("user:read")))
                    .andExpect(jsonPath("$.extInfo.enhancedBy").value("e2e"));
            // a token not signed by a key of the provider's JWKS is no login
            mvc.perform(get("/oauth2/oidc/current-user")
                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + localEncoder.token("bob")))
                    .andExpect(status().isUnauthorized());
            // Only checks that some scheduled task's description names JwksJWTGenerator.init, that
            // is, a periodic JWKS refresh was registered.
            assertThat(scheduler.getScheduledTasks()).anyMatch(t -> t.toString().contains("JwksJWTGenerator.init"));
        }

        // Runs the REDIRECT flow. It takes the authorize URL and flow cookies from login-url,
        // signs in at the provider, lets the callback redirect to the front page with code and
        // state in the query, then POSTs those with the flow cookies to login and returns the
        // token from the JSON body.
        private String redirectLogin(String user) throws Exception {
            MvcResult start = mvc.perform(get("/oauth2/oidc/login-url")).andExpect(status().isOk()).andReturn();
            Cookie[] flow = start.getResponse().getCookies();
            URI callback = signIn(start.getResponse().getContentAsString(), user);
            String front = mvc.perform(get(callback).cookie(flow)).andExpect(status().is3xxRedirection())
                    .andReturn().getResponse().getRedirectedUrl();
            assertThat(front).startsWith("http://localhost/app/login?code=");
            // Splits the front redirect's query so that code and state can be sent on as form
            // parameters.
            MultiValueMap<String, String> query = UriComponentsBuilder.fromUriString(front).build().getQueryParams();
            String body = mvc.perform(post("/oauth2/oidc/login").param("code", query.getFirst("code"))
                            .param("state", query.getFirst("state")).cookie(flow))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.userName").value(user))
                    .andReturn().getResponse().getContentAsString();
            return JsonPath.read(body, "$.token");
        }
    }

    /** The user signs in at the provider, which sends the browser back to the application's callback. */
    static URI signIn(String authorizeUrl, String user) throws Exception {
        // The login_hint names the user who signs in. HttpClient from newHttpClient does not
        // follow redirects, so the provider's 302 and its Location header come back as they are.
        HttpResponse<Void> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(authorizeUrl + "&login_hint=" + user)).build(),
                HttpResponse.BodyHandlers.discarding());
        assertThat(response.statusCode()).isEqualTo(302);
        return URI.create(response.headers().firstValue(HttpHeaders.LOCATION).orElseThrow());
    }

    @Test
    void namedTokenStorageWithoutADefaultConfig() {
        // Builds a minimal context holding only the token storage auto-configuration, to show that
        // a named storage comes up even when no default-config is set.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(TokenStorageAutoConfiguration.class))
                .withPropertyValues("nif.token.storage.enabled=true",
                        "nif.token.storage.configs.reports.token-url=" + IDP.issuer() + "/oauth2/token")
                .run(context -> assertThat(context).hasNotFailed().hasBean("reportsTokenStorage"));
    }
}
