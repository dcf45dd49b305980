/*
 * Exercises the starter's platform features through one application context built from
 * PlatformApp. Two servers run beside it: a webhook receiver for alerts and a local HttpServer
 * answering /health. Both are started from static initialisers so the dynamic property source can
 * pass their URLs to the context, and both are stopped after all tests. Requests go through
 * MockMvc. The from post-processor sets the connection address that the whitelist, the actuator
 * guard and APM's client IP are expected to see. The private helpers wrap the recurring request
 * shapes: login, APM echo calls, status checks, metric reads and uploads.
 */
package tech.evronor.nif.starter.e2e.platform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Year;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import tech.evronor.nif.apm.APMLog;
import tech.evronor.nif.apm.event.audit.TableSuffixProvider;
import tech.evronor.nif.starter.e2e.platform.app.PlatformApp;
import tech.evronor.nif.stubs.webhook.WechatWorkWebhookStub;

/**
 * APM and audit log, local JWT sessions and @Auth checks, monitoring, whitelist, JSON time formats, upload checks and
 * the exception alert end to end: one application on the starter's auto-configurations (e2e-platform.yml),
 * called through MockMvc with the servlet filters the application registers.
 */
@SpringBootTest(classes = PlatformApp.class, properties = "spring.config.name=e2e-platform")
@AutoConfigureMockMvc
class PlatformE2ETest {

    /**
     * A fixed browser User-Agent; APM events are expected to carry it and audit rows to name the
     * browser as Chrome.
     */
    static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/120.0.0.0 Safari/537.36";
    /** in nif.monitor.security.ip-whitelist */
    static final String OPS_IP = "198.51.100.7";

    /**
     * Static initialisation starts both servers before the context exists, so their ports are
     * known when properties are resolved.
     */
    static final WechatWorkWebhookStub WEBHOOK = WechatWorkWebhookStub.start(0);
    static final HttpServer HEALTH = healthServer();

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("platform.webhook", WEBHOOK::webhookUrl);
        registry.add("nif.monitor.chain.services.up", PlatformE2ETest::healthUrl);
        // The "gone" service points at a port that was bound and then released, so its probe is
        // expected to fail and report DOWN.
        registry.add("nif.monitor.chain.services.gone", () -> "http://127.0.0.1:" + closedPort() + "/health");
    }

    @AfterAll
    static void stopStandIns() {
        WEBHOOK.stop();
        HEALTH.stop(0);
    }

    @Autowired
    MockMvc mvc;

    @Test
    void apmEventCarriesTheCall() throws Exception {
        String token = login("alice");
        // Cleared after login so that only the two echo calls below are counted.
        PlatformApp.APM_EVENTS.clear();
        mvc.perform(apm("a1", false, token)).andExpect(status().isOk());
        mvc.perform(apm("a1", true, token)).andExpect(status().isInternalServerError());

        // One event per call, in call order: the successful call first, then the failing one.
        assertThat(PlatformApp.APM_EVENTS).hasSize(2);
        APMLog ok = PlatformApp.APM_EVENTS.get(0).getApmLog();
        assertThat(ok.getUrl()).isEqualTo("/platform/apm/echo");
        // This address is the one the apm helper sets as the connection address through from.
        assertThat(ok.getClientIp()).isEqualTo("192.0.2.10");
        assertThat(ok.getUser()).isEqualTo("alice");
        assertThat(ok.getHttpMethod()).isEqualTo("GET");
        // Arguments are recorded in parameter order, name then fail.
        assertThat(ok.getArgs()).containsExactly("a1", false);
        assertThat(ok.getReturnObj()).isEqualTo(Map.of("echo", "a1"));
        assertThat(ok.getActionDuration()).isPositive();
        assertThat(ok.isException()).isFalse();
        assertThat(PlatformApp.APM_EVENTS.get(0).isParse()).isTrue();
        assertThat(PlatformApp.APM_EVENTS.get(0).getUaHeaders()).containsEntry("User-Agent", CHROME);

        APMLog failed = PlatformApp.APM_EVENTS.get(1).getApmLog();
        assertThat(failed.isException()).isTrue();
        assertThat(failed.getType()).isEqualTo(IllegalStateException.class.getName());
        assertThat(failed.getMessage()).isEqualTo("apm boom a1");
    }

    @Test
    void auditRowsGoToTheTableOfTheSuffix(@Autowired JdbcTemplate jdbc, @Autowired TableSuffixProvider suffix)
            throws Exception {
        mvc.perform(apm("audit-row", false, login("bob"))).andExpect(status().isOk());

        // policy YEAR -> audit_log_<yyyy>
        assertThat(suffix.tableSuffix()).isEqualTo(Year.now().toString());
        // The unique argument "audit-row" picks out the row this call wrote.
        Map<String, Object> row = jdbc.queryForMap("select * from audit_log_" + suffix.tableSuffix()
                + " where args like ?", "%audit-row%");
        // Column keys are upper case because H2 stores unquoted identifiers that way. TAG and
        // OPERATING are expected to come from the @Tag description and the @Operation summary on
        // the echo endpoint.
        assertThat(row).containsEntry("USER_NAME", "bob").containsEntry("URL", "/platform/apm/echo")
                .containsEntry("CLIENT_IP", "192.0.2.10").containsEntry("APPLICATION", "e2e-platform")
                .containsEntry("TAG", "平台").containsEntry("OPERATING", "回显").containsEntry("BROWER", "Chrome")
                .containsEntry("EXCEPTION", false).containsEntry("HTTP_METHOD", "GET");
        assertThat((String) row.get("RETURN_OBJ")).contains("audit-row");
    }

    @Test
    void localJwtSessions() throws Exception {
        MvcResult login = mvc.perform(post("/platform/login").param("username", "alice"))
                .andExpect(status().isOk()).andReturn();
        Cookie token = login.getResponse().getCookie("e2e-token");
        Cookie refresh = login.getResponse().getCookie("e2e-refresh");
        // nif.auth.cookie-settings reach the auth service
        assertThat(token.getSecure()).isFalse();
        // 20 * 60 = 1200 seconds, a twenty-minute cookie lifetime taken from the configured cookie
        // settings.
        assertThat(token.getMaxAge()).isEqualTo(20 * 60);
        String jwt = token.getValue();

        // The same JWT must be accepted from four carriers: the cookie, a Bearer header, a header
        // named like the cookie, and a request parameter of that name.
        for (MockHttpServletRequestBuilder me : List.of(get("/platform/me").cookie(token),
                get("/platform/me").header(HttpHeaders.AUTHORIZATION, "Bearer " + jwt),
                get("/platform/me").header("e2e-token", jwt), get("/platform/me").param("e2e-token", jwt))) {
            mvc.perform(me).andExpect(status().isOk()).andExpect(jsonPath("$.userName").value("alice"));
        }
        // /me is annotated @Auth, so without credentials it is refused; /whoami is not, and it
        // returns a user whose userName is empty.
        mvc.perform(get("/platform/me")).andExpect(status().isUnauthorized());
        mvc.perform(get("/platform/whoami")).andExpect(jsonPath("$.userName").value(""));

        // a broken access token with a valid refresh token: the user, and the cookies written again
        MvcResult refreshed = mvc.perform(get("/platform/whoami").cookie(new Cookie("e2e-token", "broken"), refresh))
                .andExpect(jsonPath("$.userName").value("alice")).andReturn();
        assertThat(refreshed.getResponse().getCookie("e2e-token").getValue()).isEqualTo(jwt);

        MvcResult logout = mvc.perform(post("/platform/logout").cookie(token, refresh)).andReturn();
        assertThat(logout.getResponse().getCookie("e2e-token").getMaxAge()).isZero();
        assertThat(logout.getResponse().getCookie("e2e-refresh").getMaxAge()).isZero();
    }

    @Test
    void authRolesPermissionsAndWhitelist() throws Exception {
        String alice = login("alice");
        String bob = login("bob");
        String carol = login("carol");
        // alice holds admin and user, so the all-roles check passes, while bob, with only user,
        // fails it. bob passes the any-role check through user, carol with only guest fails it,
        // and only alice holds user:write.
        expect("/platform/roles/all", alice, 200);
        expect("/platform/roles/all", bob, 403);
        expect("/platform/roles/any", bob, 200);
        expect("/platform/roles/any", carol, 403);
        expect("/platform/permissions/write", alice, 200);
        expect("/platform/permissions/write", bob, 403);
        // With no token the request is refused with 401 before any role is looked at.
        mvc.perform(get("/platform/roles/all")).andExpect(status().isUnauthorized());
        // nif.auth.without-authentication-url-regulars
        mvc.perform(get("/platform/open/ping")).andExpect(status().isOk()).andExpect(content().string("pong"));
    }

    @Test
    void actuatorOnlyForAllowedClients() throws Exception {
        mvc.perform(get("/actuator/metrics").with(from(OPS_IP))).andExpect(status().isOk());
        mvc.perform(get("/actuator/metrics").with(from("203.0.113.5"))).andExpect(status().isForbidden());
        // a private address is refused (allow-private: false); the trusted proxy's X-Forwarded-For is believed
        mvc.perform(get("/actuator/metrics")).andExpect(status().isForbidden());
        mvc.perform(get("/actuator/metrics").header("X-Forwarded-For", OPS_IP)).andExpect(status().isOk());
        mvc.perform(get("/actuator/metrics").with(from("203.0.113.5")).header("X-Forwarded-For", OPS_IP))
                .andExpect(status().isForbidden());
        // other paths are not guarded
        mvc.perform(get("/platform/open/ping").with(from("203.0.113.5"))).andExpect(status().isOk());
    }

    @Test
    void druidPoolMetricsAndMetadata(@Autowired JdbcTemplate jdbc) throws Exception {
        assertThat(jdbc.queryForObject("select 1", Integer.class)).isEqualTo(1);
        // 6 and 1 (below) are the setMaxActive and setMinIdle values of PlatformApp's Druid pool.
        assertThat(metric("druid.connections.max", "name:dataSource")).isEqualTo(6);
        assertThat(metric("druid.connections.connect", "name:dataSource")).isPositive();
        // Boot's pool metrics read the starter's Druid pool metadata, beside a plain data source it does not handle
        assertThat(metric("jdbc.connections.max", "name:dataSource")).isEqualTo(6);
        assertThat(metric("jdbc.connections.min", "name:dataSource")).isEqualTo(1);
    }

    @Test
    void chainHealthProbesEachService() throws Exception {
        // One service DOWN makes the overall status DOWN, which the health endpoint answers with
        // 503, while the per-service details stay listed.
        mvc.perform(get("/actuator/health/chain").with(from(OPS_IP))).andExpect(status().isServiceUnavailable())
                .andExpect(jsonPath("$.status").value("DOWN"))
                .andExpect(jsonPath("$.details.up.status").value("UP"))
                .andExpect(jsonPath("$.details.up.url").value(healthUrl()))
                .andExpect(jsonPath("$.details.gone.status").value("DOWN"));
    }

    @Test
    void httpClientPoolMetrics(@Autowired PoolingHttpClientConnectionManager manager) throws Exception {
        // 9 and 4 are the maxTotal and defaultMaxPerRoute set on the connection manager bean.
        assertThat(metric("httpcomponents.httpclient.pool.total.max")).isEqualTo(9);
        assertThat(metric("httpcomponents.httpclient.pool.route.max.default")).isEqualTo(4);
        // The shared flag keeps closing this client from shutting down the manager bean, whose
        // pool the metrics read.
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager)
                .setConnectionManagerShared(true).build()) {
            String body = client.execute(new HttpGet(healthUrl()), r -> EntityUtils.toString(r.getEntity()));
            assertThat(body).contains("UP");
        }
        // After the response is consumed the single connection goes back to the pool, leaving one
        // available connection.
        assertThat(metric("httpcomponents.httpclient.pool.total.connections", "state:available")).isEqualTo(1);
    }

    @Test
    void whitelistByUrlAndCidr() throws Exception {
        mvc.perform(get("/platform/ops/status").with(from("10.20.1.2"))).andExpect(status().isOk());
        mvc.perform(get("/platform/ops/status")).andExpect(status().isForbidden());
        // the connection address counts, not X-Forwarded-For
        mvc.perform(get("/platform/ops/status").header("X-Forwarded-For", "10.20.1.2")).andExpect(status().isForbidden());
        mvc.perform(get("/platform/whoami")).andExpect(status().isOk());
    }

    @Test
    void javaTimeJsonFormats() throws Exception {
        // The Instant is expected eight hours after its UTC value (04:05:06Z rendered as
        // 12:05:06), while the local types are written as they are.
        String json = mvc.perform(get("/platform/time")).andExpect(status().isOk())
                .andExpect(jsonPath("$.dateTime").value("2024-02-03 04:05:06"))
                .andExpect(jsonPath("$.date").value("2024-02-03"))
                .andExpect(jsonPath("$.time").value("04:05:06"))
                .andExpect(jsonPath("$.instant").value("2024-02-03 12:05:06"))
                .andReturn().getResponse().getContentAsString();
        // Posting the same JSON back must parse into a value equal to TimeView.FIXED, so
        // formatting and parsing agree.
        mvc.perform(post("/platform/time").contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(content().string("true"));
    }

    @Test
    void uploadsAreValidated() throws Exception {
        // Copies the eight given header bytes into a 200-byte buffer, zero-padded, which stays
        // under the 1024-byte limit.
        byte[] png = Arrays.copyOf(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 200);
        upload("logo.png", png, 200, "logo.png");
        // Same content as the accepted file; only the .exe name differs, and it is expected to be
        // blocked by extension.
        upload("run.exe", png, 400, "FILE_EXT_BLOCKED");
        // A .png name over content unlike the accepted file's is expected to fail the content
        // check.
        upload("photo.png", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII), 400, "FILE_MIME_MISMATCH");
        // nif.file.max-size: 1024
        upload("big.png", Arrays.copyOf(png, 2000), 400, "FILE_SIZE_EXCEEDED");
    }

    @Test
    void exceptionIsAlertedToTheRobot() throws Exception {
        mvc.perform(get("/platform/fail")).andExpect(status().isInternalServerError());
        // Polls the webhook receiver for up to ten seconds, because the alert is expected to
        // arrive some time after the response, not within the request.
        String alert = await().atMost(Duration.ofSeconds(10)).until(
                () -> WEBHOOK.contents().stream().filter(c -> c.contains("platform alert")).findFirst().orElse(null),
                c -> c != null);
        // The alert text must name the exception type, the application name and the status code.
        assertThat(alert).contains(IllegalStateException.class.getName(), "e2e-platform</font>", " 500</font>");
    }

    // ---- helpers

    private String login(String user) throws Exception {
        String body = mvc.perform(post("/platform/login").param("username", user)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The login response body is the AuthUser JSON, and its token field is the JWT for later
        // Bearer headers.
        return JsonPath.read(body, "$.token");
    }

    private static MockHttpServletRequestBuilder apm(String name, boolean fail, String token) {
        return get("/platform/apm/echo").param("name", name).param("fail", String.valueOf(fail))
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + token).header(HttpHeaders.USER_AGENT, CHROME)
                .with(from("192.0.2.10"));
    }

    private void expect(String path, String token, int status) throws Exception {
        mvc.perform(get(path).header(HttpHeaders.AUTHORIZATION, "Bearer " + token)).andExpect(status().is(status));
    }

    /**
     * Reads an actuator metric from the whitelisted OPS_IP and returns the first measurement. Each
     * tag, such as "name:dataSource", is added as a repeated tag parameter.
     */
    private double metric(String name, String... tags) throws Exception {
        MockHttpServletRequestBuilder request = get("/actuator/metrics/" + name).with(from(OPS_IP));
        for (String tag : tags) {
            // param adds to the same builder in place, so the returned builder can be ignored.
            request.param("tag", tag);
        }
        String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return ((Number) JsonPath.read(body, "$.measurements[0].value")).doubleValue();
    }

    private void upload(String name, byte[] bytes, int status, String body) throws Exception {
        // The part is named "file" to bind the upload endpoint's parameter; its content type is
        // left null, so only the name and bytes can be checked.
        mvc.perform(multipart("/platform/upload").file(new MockMultipartFile("file", name, null, bytes)))
                .andExpect(status().is(status)).andExpect(content().string(body));
    }

    /**
     * Sets the address getRemoteAddr reports, standing for the TCP peer of the request.
     */
    private static RequestPostProcessor from(String ip) {
        return request -> {
            request.setRemoteAddr(ip);
            return request;
        };
    }

    private static String healthUrl() {
        return "http://127.0.0.1:" + HEALTH.getAddress().getPort() + "/health";
    }

    private static HttpServer healthServer() {
        try {
            // Port 0 lets the system choose a free port, which healthUrl reads back; backlog 0
            // means the default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/health", exchange -> {
                byte[] body = "{\"status\":\"UP\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The body length is declared before writing, so the response is sent with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                // Closing the exchange after the write ends the response.
                try (exchange) {
                    exchange.getResponseBody().write(body);
                }
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int closedPort() {
        // Binds a loopback port and closes it again at the end of the try, leaving a port number
        // nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
