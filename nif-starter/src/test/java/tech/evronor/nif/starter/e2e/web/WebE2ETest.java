/*
 * Drives the web test application through one Spring test context that every method here shares,
 * so state held by beans (captcha codes, rate-limit counts, used nonces) carries from one test to
 * the next. Each rate-limited path is hit by one test only, and each signature check starts from
 * freshly generated headers. MockMvc builds a new request from a builder on each perform, so a
 * builder can be replayed, as in count and the replayed signature. The helpers build JSON bodies,
 * count 200 against 429 answers and assert 401 rejections by message. The last test uses its own
 * minimal context instead.
 */
package tech.evronor.nif.starter.e2e.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.servlet.http.Cookie;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import tech.evronor.nif.starter.e2e.web.WebE2eApplication.Person;
import tech.evronor.nif.starter.trace.TraceAutoConfiguration;
import tech.evronor.nif.trace.TraceConstants;
import tech.evronor.nif.trace.filter.TraceFilter;
import tech.evronor.nif.trace.interceptor.TraceInterceptor;
import tech.evronor.nif.trace.service.TraceIdGenerator;
import tech.evronor.nif.web.captcha.CaptchaView;
import tech.evronor.nif.web.captcha.CodeCache;
import tech.evronor.nif.web.sign.AppKeyProvider;
import tech.evronor.nif.web.sign.SignAlgorithm;
import tech.evronor.nif.web.sign.SignClientHelper;
import tech.evronor.nif.web.sign.Sm2SignGenerator;

/**
 * Trace id, captcha, index page, masking, validation, rate limits, request signatures, SQL-injection and XSS filters
 * through the starter's auto-configurations, called over MockMvc (with the context's filters).
 */
@SpringBootTest(classes = WebE2eApplication.class, properties = "spring.config.name=web-e2e")
@AutoConfigureMockMvc
class WebE2ETest {

    /**
     * Built by the test auto-configuration over the shared context, so requests pass the same
     * servlet filters as a deployed application.
     */
    @Autowired
    MockMvc mvc;

    /**
     * The bean instance the MVC chain should have used; compared by identity with the interceptors
     * MockMvc records for a request.
     */
    @Autowired
    TraceInterceptor traceInterceptor;

    /**
     * Read directly to learn which code the captcha view stored, since the PNG cannot be read back
     * as text.
     */
    @Autowired
    CodeCache codeCache;

    /**
     * Same bean the SM2 verifier resolves keys from, so a signature made with its private key must
     * verify on the server.
     */
    @Autowired
    AppKeyProvider appKeyProvider;

    /**
     * Values are concatenated without escaping, so callers must not pass double quotes or
     * backslashes; e.g. json("Li","1") gives {"name":"Li","mobile":"1"}.
     */
    private static String json(String name, String mobile) {
        return "{\"name\":\"" + name + "\",\"mobile\":\"" + mobile + "\"}";
    }

    private static MockHttpServletRequestBuilder postJson(String url, String body) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void traceInterceptorRunsInMvcAndTraceIdIsEchoed() throws Exception {
        // A trace id supplied by the client must come back unchanged in the response header.
        MvcResult result = mvc.perform(get("/w/echo").param("q", "x").header(TraceConstants.TRACE_ID_HEADER, "trace-r2"))
                .andExpect(status().isOk())
                .andExpect(header().string(TraceConstants.TRACE_ID_HEADER, "trace-r2"))
                .andReturn();
        // Proves the interceptor ran inside the MVC handler chain, not only the servlet filter.
        assertThat(result.getInterceptors()).contains(traceInterceptor);
        // With no header sent, a new id is generated; it must differ from the previous request's
        // value, so ids are not carried over.
        String generated = mvc.perform(get("/w/echo").param("q", "x")).andReturn()
                .getResponse().getHeader(TraceConstants.TRACE_ID_HEADER);
        assertThat(generated).isNotBlank().isNotEqualTo("trace-r2");
    }

    @Test
    void captchaImageWithOneTimeCode() throws Exception {
        MvcResult image = mvc.perform(get("/w/captcha"))
                .andExpect(status().isOk())
                .andExpect(content().contentType("image/png"))
                .andReturn();
        // ImageIO.read returns null when no installed reader can decode the bytes, so a non-null
        // image shows the body is a real PNG.
        assertThat(ImageIO.read(new ByteArrayInputStream(image.getResponse().getContentAsByteArray()))).isNotNull();
        Cookie key = image.getResponse().getCookie(CaptchaView.COOKIE_NAME);
        assertThat(key).isNotNull();
        assertThat(key.isHttpOnly()).isTrue();
        // The cookie value is the cache key under which the expected four-character code was
        // stored.
        String code = codeCache.get(key.getValue());
        assertThat(code).hasSize(4);

        // A wrong guess answers false but does not use up the code, because the correct code is
        // still accepted on the next line.
        mvc.perform(post("/w/captcha").cookie(key).param("code", code + "x")).andExpect(content().string("false"));
        mvc.perform(post("/w/captcha").cookie(key).param("code", code)).andExpect(content().string("true"));
        // The same correct code a second time is refused: a successful check consumes the entry.
        mvc.perform(post("/w/captcha").cookie(key).param("code", code)).andExpect(content().string("false"));
    }

    @Test
    void indexRedirectsToConfiguredUrl() throws Exception {
        // The redirect target /home.html comes from the web-e2e configuration loaded through
        // spring.config.name.
        mvc.perform(get("/")).andExpect(status().is3xxRedirection()).andExpect(redirectedUrl("/home.html"));
    }

    @Test
    void desensitizedFieldIsMaskedInJson() throws Exception {
        // The handler returns phone 13812345678; the masked form keeps the first 3 and last 4
        // digits, 138****5678, while the unannotated name is unchanged.
        mvc.perform(get("/w/person"))
                .andExpect(jsonPath("$.phone").value("138****5678"))
                .andExpect(jsonPath("$.name").value("Li"));
    }

    @Test
    void validationGroupsAndMobile() throws Exception {
        // Mobile "123" fails @Mobile; the next call fails @NotBlank on the empty name; only the
        // third passes both Insert-group rules.
        mvc.perform(postJson("/w/insert", json("Li", "123"))).andExpect(status().isBadRequest());
        mvc.perform(postJson("/w/insert", json("", "13812345678"))).andExpect(status().isBadRequest());
        mvc.perform(postJson("/w/insert", json("Li", "13812345678"))).andExpect(status().isOk());
        // the Insert group's constraints are not checked for Update
        mvc.perform(postJson("/w/update", json("", "123"))).andExpect(status().isOk());
    }

    /**
     * Sends the same request times times, requires each answer to be 200 or 429 and returns how
     * many were 200, so a result of 5 from 7 means 2 were throttled.
     */
    private int count(MockHttpServletRequestBuilder request, int times) throws Exception {
        int ok = 0;
        for (int i = 0; i < times; i++) {
            int status = mvc.perform(request).andReturn().getResponse().getStatus();
            assertThat(status).isIn(200, 429);
            ok += status == 200 ? 1 : 0;
        }
        return ok;
    }

    @Test
    void rateLimitAnnotationsAndRulesAnswer429() throws Exception {
        // 7 calls against 5 permits per minute give 5 successes, and 5 calls against 3 give 3; the
        // calls must finish within the window for the counts to hold.
        assertThat(count(get("/w/limit/bucket"), 7)).isEqualTo(5);
        assertThat(count(get("/w/limit/sliding"), 5)).isEqualTo(3);
        // The limit for /w/rule/a has no annotation and comes from a configured rule; two requests
        // pass and the third is answered 429 with a JSON body carrying code 1.
        assertThat(count(get("/w/rule/a").param("q", "1"), 2)).isEqualTo(2);
        mvc.perform(get("/w/rule/a").param("q", "1"))
                .andExpect(status().isTooManyRequests())
                .andExpect(jsonPath("$.code").value(1))
                .andExpect(jsonPath("$.message").isNotEmpty());
    }

    /**
     * HttpHeaders.set replaces any value already stored under the name, so each map entry yields
     * exactly one header value.
     */
    private static HttpHeaders headers(Map<String, String> values) {
        HttpHeaders headers = new HttpHeaders();
        values.forEach(headers::set);
        return headers;
    }

    /**
     * Expects 401 and checks the resolved exception's message, which tells which verification step
     * refused the request.
     */
    private void rejected(MockHttpServletRequestBuilder request, String reason) throws Exception {
        MvcResult result = mvc.perform(request).andExpect(status().isUnauthorized()).andReturn();
        assertThat(result.getResolvedException()).hasMessageContaining(reason);
    }

    @Test
    void signedRequestsAcceptedBadExpiredReplayedRejected() throws Exception {
        SignClientHelper client = new SignClientHelper(WebE2eApplication.APP_ID, WebE2eApplication.SECRET,
                SignAlgorithm.HMAC_SHA256);
        // The client signs the parameters and path with the same id and secret the application's
        // AppSecretProvider returns, so the first call is accepted.
        HttpHeaders signed = headers(client.generateSignHeaders(Map.of("amount", "10"), "/w/sign"));
        mvc.perform(get("/w/sign").param("amount", "10").headers(signed)).andExpect(content().string("paid 10"));
        // Resending identical headers reuses the nonce, which the server refuses as a replay.
        rejected(get("/w/sign").param("amount", "10").headers(signed), "nonce");

        // Fresh headers are needed here: reusing the earlier ones would be refused for the nonce
        // before the tampered amount could be detected.
        HttpHeaders tampered = headers(client.generateSignHeaders(Map.of("amount", "10"), "/w/sign"));
        rejected(get("/w/sign").param("amount", "99").headers(tampered), "签名验证失败");

        Map<String, String> old = new HashMap<>(client.generateSignHeaders(Map.of("amount", "10"), "/w/sign"));
        // Moves the timestamp back 3600 seconds while keeping a signature made over the original;
        // the test expects the expiry message, not a signature mismatch.
        old.put("X-Timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        rejected(get("/w/sign").param("amount", "10").headers(headers(old)), "过期");
        rejected(get("/w/sign").param("amount", "10"), "缺失");

        // a JSON body signed from the client's POJO
        Person person = new Person("Li", "13812345678", null);
        // The body carries only name and mobile while the signed Person also has a null phone, so
        // server and client must produce the same sign content for both.
        mvc.perform(postJson("/w/sign", json("Li", "13812345678"))
                        .headers(headers(client.generateSignHeaders((Object) person, "/w/sign"))))
                .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Li"));

        // SM2: signed with the application's private key, verified with the AppKeyProvider's public key
        Sm2SignGenerator sm2 = new Sm2SignGenerator();
        // Seconds since the epoch, the same unit the client helper's X-Timestamp uses in the
        // expiry check above.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();
        // The sign content is built from the same parameters, timestamp, path and nonce that are
        // then sent as query parameter and headers.
        String sign = sm2.sign(sm2.buildSignContent(Map.of("amount", "7"), timestamp, "/w/sign/sm2", nonce),
                appKeyProvider.getKey(WebE2eApplication.SM2_APP).privateKey());
        Map<String, String> sm2Headers = Map.of("X-App-Id", WebE2eApplication.SM2_APP, "X-Sign", sign,
                "X-Timestamp", timestamp, "X-Nonce", nonce);
        mvc.perform(get("/w/sign/sm2").param("amount", "7").headers(headers(sm2Headers)))
                .andExpect(content().string("paid 7"));
    }

    @Test
    void sqlInjectionInParametersAndBodyRejected() throws Exception {
        // A quote-based tautology in a query parameter is refused with 400 and a JSON body whose
        // code is 1.
        mvc.perform(get("/w/echo").param("q", "1' OR '1'='1"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value(1));
        // The filter also inspects JSON bodies, not only parameters.
        mvc.perform(postJson("/w/echo", json("x UNION SELECT password FROM users", "1")))
                .andExpect(status().isBadRequest());
        // a clean body still reaches the controller after the filter read it
        mvc.perform(postJson("/w/echo", json("Li", "1"))).andExpect(jsonPath("$.name").value("Li"));
        // The same handler under /w/sqlfree is let through, so the SQL check is skipped by path.
        mvc.perform(get("/w/sqlfree/echo").param("q", "1' OR '1'='1")).andExpect(status().isOk());
    }

    @Test
    void xssDetectedInputPassesAndOutputIsEscaped() throws Exception {
        // With blocking off in this context, markup in the body is accepted and the reply's string
        // fields come back HTML-escaped.
        mvc.perform(postJson("/w/echo", json("<b>x</b>", "1")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("&lt;b&gt;x&lt;/b&gt;"));
        // Query parameters bound through @ModelAttribute are escaped the same way as JSON bodies.
        mvc.perform(get("/w/form").param("name", "<b>x</b>"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("&lt;b&gt;x&lt;/b&gt;"));
        // The @XssIgnore handler returns the markup exactly as sent.
        mvc.perform(postJson("/w/raw", json("<b>x</b>", "1"))).andExpect(jsonPath("$.name").value("<b>x</b>"));
    }

    @Test
    void traceFilterTakesTheApplicationsOwnGenerator() {
        // A separate context holding only the trace auto-configuration and an application bean;
        // the filter must pick that generator, here one whose only answer is "app-trace".
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(TraceAutoConfiguration.class))
                .withBean("appTraceIds", TraceIdGenerator.class, () -> () -> "app-trace")
                .run(context -> {
                    MockHttpServletResponse response = new MockHttpServletResponse();
                    // MockFilterChain ends the chain, so the header read below can only have been
                    // set by the filter itself.
                    context.getBean(TraceFilter.class).doFilter(new MockHttpServletRequest(), response,
                            new MockFilterChain());
                    assertThat(response.getHeader(TraceConstants.TRACE_ID_HEADER)).isEqualTo("app-trace");
                });
    }
}
