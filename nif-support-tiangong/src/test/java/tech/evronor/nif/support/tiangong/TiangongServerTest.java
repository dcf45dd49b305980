/*
 * Starts the test application with different property sets and checks the server's behaviour from
 * outside, over raw sockets and the JDK HTTP client. `start` builds each context on port 0 unless
 * a test names its own port, and `port` reads back the bound port. `open`, `exchange` and
 * `readResponse` carry out one HTTP/1.1 exchange at a time on a socket, so several requests can
 * run in order on one kept-alive connection. Tests share JVM-wide state: the captured console
 * output, the `TiangongMetrics` and `StuckThreadDetectionService` singletons and
 * `TestApplication.EVENTS`. The shutdown test rebalances the metrics' active-request count so that
 * later servers start from a consistent value.
 */
package tech.evronor.nif.support.tiangong;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.management.ObjectName;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.WebApplicationContext;

import tech.evronor.nif.support.tiangong.connector.StuckThreadDetectionService;
import tech.evronor.nif.support.tiangong.connector.TiangongVersion;
import tech.evronor.nif.support.tiangong.monitor.TiangongMetrics;

/**
 * The server's own settings, each group against the test application started with them.
 */
@ExtendWith(OutputCaptureExtension.class)
class TiangongServerTest {

    /**
     * With JUnit's default per-method lifecycle, each test gets its own client and so its own
     * connection pool.
     */
    final HttpClient client = HttpClient.newHttpClient();

    @Test
    void connectionAndRequestLimits() throws Exception {
        // A fixed port is needed here because the test checks that `server.tiangong.port` is
        // honoured. Binding port 0 lets the OS pick a free port, which is released again before
        // the server starts.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The port comes from server.tiangong.port, which wins over server.port
        try (ConfigurableApplicationContext app = start("server.tiangong.port=" + port,
                "server.tiangong.max-connections=1", "server.tiangong.max-requests-per-connection=2",
                "server.tiangong.max-request-size=1024")) {
            assertThat(port(app)).isEqualTo(port);
            // `max-connections=1`: while `first` holds the only slot, `second` is accepted at the
            // TCP level but closed unanswered, so its first read returns end of stream (-1).
            try (Socket first = open(port)) {
                assertThat(exchange(first, get("/slow?ms=1"))).startsWith("HTTP/1.1 200");
                try (Socket second = open(port)) {
                    assertThat(second.getInputStream().read()).isEqualTo(-1);
                }
                // With `max-requests-per-connection=2`, the first two requests on `first` get 200
                // and the third gets 503.
                assertThat(exchange(first, get("/slow?ms=1"))).startsWith("HTTP/1.1 200");
                assertThat(exchange(first, get("/slow?ms=1"))).startsWith("HTTP/1.1 503");
            }
            // Only the head is sent. The 5-byte body follows only after the interim 100 Continue,
            // which proves the server reads headers before waiting for a body.
            String head = "POST /echo HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/plain\r\n"
                    + "Expect: 100-continue\r\nContent-Length: 5\r\n\r\n";
            // Closing `first` may not free the connection slot at once. The loop retries up to 50
            // times, 50 ms apart (about 2.5 s), and keeps the first socket that receives 100
            // Continue.
            Socket next = null;
            for (int i = 0; next == null && i < 50; i++) {
                Socket s = open(port);
                if (exchange(s, head).startsWith("HTTP/1.1 100")) {
                    next = s;
                } else {
                    s.close();
                    Thread.sleep(50);
                }
            }
            try (Socket s = next) {
                // Sends the 5 body bytes promised by the Content-Length header; the same
                // connection then carries the oversized request.
                assertThat(exchange(s, "hello")).startsWith("HTTP/1.1 200").endsWith("echo hello");
                // 2000 bytes exceed `max-request-size=1024`, so the server answers 413 instead of
                // passing the body on.
                assertThat(exchange(s, "POST /echo HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 2000\r\n\r\n"
                        + "x".repeat(2000))).startsWith("HTTP/1.1 413");
            }
        }
    }

    @Test
    void springErrorPageAndServerPortWithoutTomcatAutoConfiguration() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // With Tomcat's auto-configuration excluded, the server still binds to plain `server.port`
        // and Spring's error handling still answers.
        try (ConfigurableApplicationContext app = start("server.port=" + port, "spring.autoconfigure.exclude="
                + "org.springframework.boot.tomcat.autoconfigure.servlet.TomcatServletWebServerAutoConfiguration")) {
            assertThat(port(app)).isEqualTo(port);
            // Accept: application/json makes Spring Boot's error handling render the error
            // attributes as JSON, so status and path can be matched in the body.
            HttpResponse<String> missing = send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/missing"))
                    .header("Accept", "application/json"));
            assertThat(missing.statusCode()).isEqualTo(404);
            assertThat(missing.body()).contains("\"status\":404", "\"path\":\"/missing\"");
        }
    }

    @Test
    void concurrentFirstRequestsWaitForTheServletInit(CapturedOutput output) throws Exception {
        // The first requests to a fresh server all wait for the DispatcherServlet's one init
        try (ConfigurableApplicationContext app = start()) {
            // All 16 connections are opened first and all 16 requests written before any response
            // is read. This makes the requests reach the fresh server together rather than one
            // after another.
            List<Socket> sockets = new ArrayList<>();
            for (int i = 0; i < 16; i++) {
                sockets.add(open(port(app)));
            }
            for (int i = 0; i < 16; i++) {
                sockets.get(i).getOutputStream().write(get("/hello?name=c" + i + "&tag=t").getBytes(ISO_8859_1));
            }
            for (int i = 0; i < 16; i++) {
                try (Socket s = sockets.get(i)) {
                    assertThat(readResponse(s.getInputStream())).startsWith("HTTP/1.1 200").endsWith("hello c" + i + " [t]");
                }
            }
            // `split` with limit -1 keeps trailing empty parts, so one log line gives exactly 2
            // parts. Two servlet initialisations would give 3.
            assertThat(output.toString().split("Initializing Servlet 'dispatcherServlet'", -1)).hasSize(2);
        }
    }

    @Test
    void compressionCorsSecurityBrandingAccessLogAndMonitoring(CapturedOutput output) throws Exception {
        try (ConfigurableApplicationContext app = start("server.compression.enabled=true",
                "server.compression.min-response-size=1KB", "server.tiangong.cors-enabled=true",
                "server.tiangong.cors.allowed-origins=http://a.test", "server.tiangong.cors.allow-credentials=true",
                "server.tiangong.cors.exposed-headers=X-Team", "server.tiangong.security.enabled=true",
                "server.tiangong.security.ip-blacklist=127.0.0.2", "server.tiangong.branding.enabled=true",
                "server.tiangong.branding.additional-headers.X-Team=nif", "server.tiangong.access-log-enabled=true",
                "server.tiangong.monitoring.enabled=true", "server.tiangong.monitoring.jmx-domain=tiangong.test",
                "management.endpoints.web.exposure.include=health,metrics",
                "management.endpoint.health.show-components=always")) {
            String base = "http://127.0.0.1:" + port(app);
            // gzip response and gzip request
            HttpResponse<byte[]> big = client.send(HttpRequest.newBuilder(URI.create(base + "/big"))
                    .header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
            // /big returns "tiangong " 1000 times, which is 9000 bytes. That is above the 1KB
            // minimum, so the response is compressed.
            assertThat(big.headers().firstValue("Content-Encoding")).hasValue("gzip");
            // The JDK client does not inflate response bodies itself, so the gzip stream is
            // unpacked here and compared with the expected text.
            assertThat(new String(new GZIPInputStream(new java.io.ByteArrayInputStream(big.body())).readAllBytes(), UTF_8))
                    .isEqualTo("tiangong ".repeat(1000));
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the GZIPOutputStream at the end of this block writes the gzip trailer.
            // `toByteArray` below therefore holds a complete stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("zipped body".getBytes(UTF_8));
            }
            // The server inflates a gzip request body before the controller reads it; /echo gets
            // the plain text back.
            assertThat(send(HttpRequest.newBuilder(URI.create(base + "/echo")).header("Content-Encoding", "gzip")
                    .header("Content-Type", "text/plain")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(zipped.toByteArray()))).body())
                    .isEqualTo("echo zipped body");

            // Preflight answered by the server, simple request gets the origin
            HttpResponse<String> preflight = send(HttpRequest.newBuilder(URI.create(base + "/slow"))
                    .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://a.test")
                    .header("Access-Control-Request-Method", "GET"));
            // The preflight is answered 204 by the server's CORS handling, with the configured
            // origin and method list.
            assertThat(preflight.statusCode()).isEqualTo(204);
            assertThat(preflight.headers().firstValue("Access-Control-Allow-Origin")).hasValue("http://a.test");
            assertThat(preflight.headers().firstValue("Access-Control-Allow-Methods")).hasValue("GET,POST,PUT,DELETE,OPTIONS");
            HttpResponse<String> simple = send(HttpRequest.newBuilder(URI.create(base + "/hello?name=log&tag=t"))
                    .header("Origin", "http://a.test"));
            assertThat(simple.body()).isEqualTo("hello log [t]");
            assertThat(simple.headers().firstValue("Access-Control-Allow-Origin")).hasValue("http://a.test");
            assertThat(simple.headers().firstValue("Access-Control-Allow-Credentials")).hasValue("true");
            assertThat(simple.headers().firstValue("Access-Control-Expose-Headers")).hasValue("X-Team");
            // A disallowed origin: no credentials on its preflight, no origin left over on a kept-alive connection
            HttpResponse<String> foreign = send(HttpRequest.newBuilder(URI.create(base + "/slow"))
                    .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).header("Origin", "http://b.test")
                    .header("Access-Control-Request-Method", "GET"));
            assertThat(foreign.headers().firstValue("Access-Control-Allow-Credentials")).isEmpty();
            // Both requests travel on one kept-alive connection. The second response must not
            // carry the Allow-Origin header set for the first, which shows CORS headers are
            // decided per request.
            try (Socket s = open(port(app))) {
                assertThat(exchange(s, "GET /slow?ms=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://a.test\r\n\r\n"))
                        .contains("Access-Control-Allow-Origin: http://a.test");
                assertThat(exchange(s, "GET /slow?ms=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://b.test\r\n\r\n"))
                        .startsWith("HTTP/1.1 200").doesNotContainIgnoringCase("Access-Control-Allow-Origin");
            }

            // Denied address gets 403, the allowed one passed above
            try (Socket denied = new Socket()) {
                denied.bind(new InetSocketAddress("127.0.0.2", 0));
                denied.connect(new InetSocketAddress("127.0.0.1", port(app)));
                // This socket is not made by `open`, so the 10 s read timeout is set here to keep
                // a missing answer from hanging the test.
                denied.setSoTimeout(10000);
                assertThat(exchange(denied, get("/slow?ms=1"))).startsWith("HTTP/1.1 403");
            }

            // Branding headers, access-log line
            assertThat(simple.headers().firstValue("Server")).hasValue("Tiangong/" + TiangongVersion.VERSION);
            assertThat(simple.headers().firstValue("X-Powered-By")).hasValue("Tiangong/" + TiangongVersion.VERSION);
            assertThat(simple.headers().firstValue("X-Team")).hasValue("nif");
            // The access-log line may be written after the response has been received, so the
            // output is polled until it appears.
            Awaitility.await().untilAsserted(() -> assertThat(output).contains("\"GET /hello?name=log&tag=t HTTP/1.1\" 200"));

            // JMX MBean, JSON health and metrics endpoints, Actuator health and Micrometer gauge
            assertThat(ManagementFactory.getPlatformMBeanServer()
                    .isRegistered(new ObjectName("tiangong.test:type=TiangongMetrics"))).isTrue();
            // These checks depend on `monitoring.enabled` and the Actuator exposure properties set
            // above.
            assertThat(send(HttpRequest.newBuilder(URI.create(base + "/tiangong/health"))).body())
                    .startsWith("{\"status\":\"UP\"");
            assertThat(send(HttpRequest.newBuilder(URI.create(base + "/tiangong/metrics"))).statusCode()).isEqualTo(200);
            assertThat(send(HttpRequest.newBuilder(URI.create(base + "/actuator/health"))).body()).contains("\"tiangong\"");
            assertThat(send(HttpRequest.newBuilder(URI.create(base + "/actuator/metrics/tiangong.requests.total")))
                    .statusCode()).isEqualTo(200);
        }
    }

    @Test
    void idleTimeoutCompressionSwitchAndCcProtection() throws Exception {
        // Security is on with only CC protection: at most 3 requests per second, counted per
        // client address over a 60-second window.
        try (ConfigurableApplicationContext app = start("server.tiangong.idle-timeout=1",
                "server.tiangong.compression.enabled=true", "server.tiangong.security.enabled=true",
                "server.tiangong.security.cc-protection=true", "server.tiangong.security.cc-max-requests-per-second=3",
                "server.tiangong.security.cc-window-seconds=60")) {
            // A request running past the idle timeout still gets its answer
            try (Socket s = open(port(app))) {
                // Here /slow runs for 1500 ms, longer than `idle-timeout=1`.
                assertThat(exchange(s, get("/slow?ms=1500"))).startsWith("HTTP/1.1 200").endsWith("slow done");
            }
            // server.tiangong.compression.enabled alone switches compression on
            HttpResponse<byte[]> big = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port(app) + "/big"))
                    .header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
            // Only `server.tiangong.compression.enabled` is set in this test, not
            // `server.compression.enabled`.
            assertThat(big.headers().firstValue("Content-Encoding")).hasValue("gzip");
            // CC protection counts every request of this address, on any connection: the fourth is refused
            try (Socket third = open(port(app)); Socket fourth = open(port(app))) {
                assertThat(exchange(third, get("/slow?ms=1"))).startsWith("HTTP/1.1 200");
                // An empty result means the server closed the connection without answering, since
                // `readResponse` returns "" when the first read already hits end of stream.
                assertThat(exchange(fourth, get("/slow?ms=1"))).isEmpty();
            }
        }
    }

    @Test
    void gracefulShutdownHotDeployAndContextListeners(CapturedOutput output) throws Exception {
        // The context is not in try-with-resources because the test closes it itself, partway
        // through, on another thread.
        ConfigurableApplicationContext app = start("server.shutdown=graceful",
                "server.tiangong.hot-deploy.enabled=true");
        int port = port(app);
        // The watcher starts with the server and reports a changed class file
        assertThat(output).contains("Hot deploy watcher started");
        // The probe is created beside TestApplication.class, in the class output directory the
        // hot-deploy watcher reports on.
        Path probe = Path.of(TestApplication.class.getResource("TestApplication.class").toURI())
                .resolveSibling("HotDeployProbe.class");
        try {
            // The test only needs a new file with some content to appear; it then waits for the
            // watcher's log line.
            Files.write(probe, new byte[] {(byte) 0xCA, (byte) 0xFE});
            Awaitility.await().untilAsserted(() -> assertThat(output).contains("class file changed: " + probe));
        } finally {
            // The probe is deleted so that it does not stay among the compiled classes for later
            // tests or runs.
            Files.deleteIfExists(probe);
        }

        // In-flight requests finish, the async one too; meanwhile the business pool refuses with 503
        try (Socket slow = open(port); Socket deferred = open(port); Socket other = open(port)) {
            // a first request alone initialises the DispatcherServlet
            assertThat(exchange(other, get("/slow?ms=1"))).startsWith("HTTP/1.1 200");
            // Requests are written without reading, so both are still in flight when shutdown
            // begins.
            slow.getOutputStream().write(get("/slow?ms=1500").getBytes(ISO_8859_1));
            deferred.getOutputStream().write(get("/deferred?ms=2000").getBytes(ISO_8859_1));
            // Gives both requests time to reach their handlers before the close starts.
            Thread.sleep(500);
            // A graceful close blocks until in-flight work ends, while this thread still has to
            // read those responses. It therefore runs on a pool thread.
            CompletableFuture<Void> closing = CompletableFuture.runAsync(app::close);
            Awaitility.await().untilAsserted(() -> assertThat(output).contains("Graceful shutdown initiated"));
            // A short pause after the log line so the business pool has switched to refusing
            // before `other` sends again.
            Thread.sleep(200);
            // `other` is an existing kept-alive connection: its new request reaches the server
            // during the drain and is refused with 503.
            assertThat(exchange(other, get("/slow?ms=1"))).startsWith("HTTP/1.1 503");
            assertThat(readResponse(slow.getInputStream())).startsWith("HTTP/1.1 200").endsWith("slow done");
            assertThat(readResponse(deferred.getInputStream())).startsWith("HTTP/1.1 200").endsWith("deferred done");
            // Waits for the close to finish, so the completion and watcher-stopped log lines are
            // present before they are checked.
            closing.join();
        }
        assertThat(output).contains("Graceful shutdown completed", "Hot deploy watcher stopped");
        assertThat(TestApplication.EVENTS).contains("destroyed");
    }

    @Test
    void shutdownTimeoutAndImmediateMode(CapturedOutput output) throws Exception {
        // server.tiangong.graceful-shutdown-timeout bounds the wait for an async request
        ConfigurableApplicationContext app = start("server.tiangong.graceful-shutdown-timeout=1");
        try (Socket deferred = open(port(app))) {
            deferred.getOutputStream().write(get("/deferred?ms=3000").getBytes(ISO_8859_1));
            Thread.sleep(300);
            // This close runs on the test thread and returns after the timeout.
            app.close();
            // The connection is closed without any response bytes.
            assertThat(readResponse(deferred.getInputStream())).isEmpty();
        }
        assertThat(output).contains("timeout=1s", "Graceful shutdown timed out");

        // server.shutdown=immediate drains nothing: the in-flight request is cut
        ConfigurableApplicationContext immediate = start("server.shutdown=immediate");
        try (Socket slow = open(port(immediate))) {
            // The request is still running when `close` is called 300 ms later. In immediate mode,
            // it is cut without an answer.
            slow.getOutputStream().write(get("/slow?ms=1000").getBytes(ISO_8859_1));
            Thread.sleep(300);
            immediate.close();
            assertThat(readResponse(slow.getInputStream())).isEmpty();
        }
        // Their late writes fail on their own threads once their servers are gone: let that happen
        // here, not during a later test's await (which reports other threads' uncaught exceptions)
        Thread.sleep(1500);
        // The requests cut above never end in the JVM-wide metrics; end them for later servers
        while (TiangongMetrics.getInstance().getActiveRequests() > 0) {
            // Each call ends one recorded request, so the loop stops when the JVM-wide count of
            // active requests reaches 0.
            TiangongMetrics.getInstance().onRequestEnd(0, 0, 0, false);
        }
    }

    @Test
    void fullAsyncPoolAndStuckThreadRecords() throws Exception {
        // One async worker and a queue of one: the third AsyncContext.start is answered 503
        try (ConfigurableApplicationContext app = start("server.tiangong.async-worker-threads=1",
                "server.tiangong.async-queue-capacity=1")) {
            List<Socket> sockets = List.of(open(port(app)), open(port(app)), open(port(app)));
            List<String> statuses = new ArrayList<>();
            for (Socket s : sockets) {
                // All three requests are written before any is read, so the tasks compete for the
                // pool at the same time.
                s.getOutputStream().write(get("/raw-async").getBytes(ISO_8859_1));
            }
            for (Socket s : sockets) {
                try (s) {
                    // "HTTP/1.1 200" is 12 characters long, so the substring is the status line up
                    // to and including the code. Which socket gets 503 depends on arrival order,
                    // hence the any-order match below.
                    statuses.add(readResponse(s.getInputStream()).substring(0, 12));
                }
            }
            assertThat(statuses).containsExactlyInAnyOrder("HTTP/1.1 200", "HTTP/1.1 200", "HTTP/1.1 503");
            // The stuck-thread detector holds no record once the async requests are done
            Awaitility.await().untilAsserted(() ->
                    assertThat(StuckThreadDetectionService.getInstance().getActiveRequestCount()).isZero());
        }
    }

    @Test
    void startFailsOnAFailingInitializerOrKeyStore() {
        // A failing servlet context initializer stops the start; the server does not run without it
        assertThatThrownBy(() -> new SpringApplicationBuilder(TestApplication.class, FailingInitializer.class)
                .properties("server.port=0").run()).hasStackTraceContaining("initializer failed");
        // So does a key store that cannot be loaded: no plain HTTP in place of TLS
        assertThatThrownBy(() -> start("server.ssl.key-store=file:missing.p12", "server.ssl.key-store-password=x"))
                .hasStackTraceContaining("Failed to initialize");
    }

    @Test
    void jmxResetKeepsTheRequestsInProgress() throws Exception {
        try (ConfigurableApplicationContext app = start("server.tiangong.monitoring.enabled=true",
                "server.tiangong.monitoring.jmx-domain=tiangong.reset")) {
            // The metrics singleton is shared across servers, so the baseline is read first
            // instead of assuming zero.
            long active = TiangongMetrics.getInstance().getActiveRequests();
            try (Socket s = open(port(app))) {
                s.getOutputStream().write(get("/slow?ms=1000").getBytes(ISO_8859_1));
                Thread.sleep(300);
                // The reset is invoked over JMX while the 1000 ms request is still running.
                ManagementFactory.getPlatformMBeanServer()
                        .invoke(new ObjectName("tiangong.reset:type=TiangongMetrics"), "reset", null, null);
                assertThat(readResponse(s.getInputStream())).endsWith("slow done");
            }
            // The end of the request may be recorded after its response is read. Once it is, the
            // count must be back at the baseline, which shows the reset kept the request that was
            // in progress.
            Awaitility.await().untilAsserted(() ->
                    assertThat(TiangongMetrics.getInstance().getActiveRequests()).isEqualTo(active));
        }
    }

    /** Fails as a servlet or filter registration that throws does. */
    static class FailingInitializer implements ServletContextInitializer {
        @Override
        public void onStartup(ServletContext servletContext) throws ServletException {
            throw new ServletException("initializer failed");
        }
    }

    /**
     * `server.port=0` is passed first. A test's own `server.port` in `properties` is set after it
     * and takes its place.
     */
    static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(TestApplication.class).properties("server.port=0")
                .properties(properties).run();
    }

    /**
     * When port 0 was requested, the web server reports the port it actually bound.
     */
    static int port(ConfigurableApplicationContext app) {
        return ((WebServerApplicationContext) app).getWebServer().getPort();
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * An HTTP/1.1 request without a Connection header stays keep-alive by default, so `exchange`
     * can send several on one socket.
     */
    static String get(String path) {
        return "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
    }

    /**
     * The 10-second read timeout makes a missing response fail with a SocketTimeoutException
     * instead of hanging the test.
     */
    static Socket open(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * ISO-8859-1 maps each character of the request to one byte. Exactly one response is read,
     * leaving the socket ready for the next request.
     */
    static String exchange(Socket socket, String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(ISO_8859_1));
        return readResponse(socket.getInputStream());
    }

    /** Reads one response: the head, then a Content-Length body if there is one. */
    static String readResponse(InputStream in) throws IOException {
        // The head is read one byte at a time, so no byte of the body or of a later response is
        // consumed. If the stream ends first, whatever arrived is returned, which is "" for a
        // connection closed unanswered.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        // The terminator is checked before each read, so the loop stops right after the blank
        // line.
        while (!head.toString(ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
            head.write(b);
        }
        // The header name is matched case-insensitively. For example, "Content-Length: 11" makes
        // the next line read 11 body bytes. A response without the header returns only its head.
        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head.toString(ISO_8859_1));
        byte[] body = length.find() ? in.readNBytes(Integer.parseInt(length.group(1))) : new byte[0];
        // The head is decoded as ISO-8859-1 and the body as UTF-8.
        return head.toString(ISO_8859_1) + new String(body, UTF_8);
    }

    @Test
    void tiangongContextPathAndSessionTimeoutWin() throws Exception {
        try (ConfigurableApplicationContext app = start("server.servlet.context-path=/boot",
                "server.tiangong.context-path=/tg", "server.tiangong.session-timeout=120")) {
            try (Socket s = open(port(app))) {
                // /tg/slow answers 200, so the Tiangong path is in use rather than /boot.
                assertThat(exchange(s, get("/tg/slow?ms=1"))).startsWith("HTTP/1.1 200").endsWith("slow done");
            }
            // The servlet context reports 120, the value from `server.tiangong.session-timeout`.
            assertThat(((WebApplicationContext) app).getServletContext().getSessionTimeout()).isEqualTo(120);
        }
    }
}
