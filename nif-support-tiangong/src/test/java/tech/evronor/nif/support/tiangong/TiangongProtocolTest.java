/*
 * Starts a fresh Spring Boot context for each test on a random port, with properties chosen per
 * test, and drives it through the JDK HttpClient, raw sockets and a TLS socket. The checks cover
 * HTTP/2 over cleartext upgrade and over TLS, HTTPS configured from server.ssl.*, and WebSocket,
 * all against the controllers, servlet and WebSocket configurer declared below. start builds each
 * context from App, which imports Endpoints and EchoConfigurer. port checks that the running web
 * server's class is in the same package as TiangongWebServer before returning its port. CLOSED
 * lets the WebSocket handler inside the context pass close statuses back to the test thread, and
 * it is cleared at the start of the WebSocket test.
 */
package tech.evronor.nif.support.tiangong;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * HTTP/2 (h2c upgrade, h2 over TLS), HTTPS from server.ssl.*, WebSocket, each against a
 * Spring MVC application on Tiangong.
 */
@ExtendWith(OutputCaptureExtension.class)
class TiangongProtocolTest {

    /**
     * An unbounded thread-safe queue, so the test can wait for the close callback with a timed
     * poll instead of sleeping.
     */
    static final BlockingQueue<CloseStatus> CLOSED = new LinkedBlockingQueue<>();

    @Test
    void h2cUpgradeAnswersWithCookieDateAndErrorReplies(CapturedOutput output) throws Exception {
        try (ConfigurableApplicationContext app = start("server.http2.enabled=true",
                "server.tiangong.max-request-size=4096", "server.tiangong.security.enabled=true",
                "server.tiangong.security.ip-blacklist=127.0.0.2", "server.tiangong.cors-enabled=true",
                "server.tiangong.cors.allowed-origins=http://a.test", "server.tiangong.access-log-enabled=true",
                "server.tiangong.branding.enabled=true", "spring.web.error.include-message=always")) {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
            String base = "http://127.0.0.1:" + port(app);
            HttpResponse<String> ok = client.send(request(base + "/h2").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(ok.version()).isEqualTo(HttpClient.Version.HTTP_2);
            assertThat(ok.statusCode()).isEqualTo(200);
            assertThat(ok.body()).isEqualTo("hello h2");
            // The cookie comes back as a single set-cookie line carrying the path and the HttpOnly
            // flag that the handler set.
            assertThat(ok.headers().firstValue("set-cookie")).hasValue("c2=v; Path=/; HttpOnly");
            // setDateHeader with 0 is the epoch, formatted as an HTTP date.
            assertThat(ok.headers().firstValue("x-date")).hasValue("Thu, 01 Jan 1970 00:00:00 GMT");

            // An async result ends its stream when it arrives, with the CORS headers; a timeout takes the error path
            HttpResponse<String> deferred = client.send(request(base + "/h2-deferred?timeout=5000")
                    .header("Origin", "http://a.test").build(), HttpResponse.BodyHandlers.ofString());
            assertThat(deferred.version()).isEqualTo(HttpClient.Version.HTTP_2);
            assertThat(deferred.body()).isEqualTo("deferred h2");
            assertThat(deferred.headers().firstValue("access-control-allow-origin")).hasValue("http://a.test");
            // The handler sets its result after 200 ms, so a 100 ms timeout expires first and
            // Spring's timeout handling answers 503 in the error JSON.
            assertThat(client.send(request(base + "/h2-deferred?timeout=100").build(),
                    HttpResponse.BodyHandlers.ofString()).body()).contains("\"status\":503");

            // 100 bytes is within the 4096-byte limit, and the handler answers with the body
            // length it received.
            HttpResponse<String> post = client.send(post(base, 100), HttpResponse.BodyHandlers.ofString());
            assertThat(post.version()).isEqualTo(HttpClient.Version.HTTP_2);
            assertThat(post.body()).isEqualTo("got 100");
            // Body over max-request-size: the handler's own error reply
            assertThat(client.send(post(base, 5000), HttpResponse.BodyHandlers.ofString()).statusCode())
                    .isEqualTo(413);
            // No handler: sendError through the HTTP/2 response
            HttpResponse<String> missing = client.send(request(base + "/missing").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(missing.version()).isEqualTo(HttpClient.Version.HTTP_2);
            assertThat(missing.statusCode()).isEqualTo(404);

            // h2 takes the server's own steps as HTTP/1.1 does: Spring's error page, CORS, every
            // cookie line, the access log
            assertThat(missing.body()).contains("\"status\":404", "\"path\":\"/missing\"");
            assertThat(client.send(request(base + "/unauthorized").build(), HttpResponse.BodyHandlers.ofString()).body())
                    .contains("\"status\":401", "\"message\":\"token expired\"");
            // The body starts with "{", which shows that the "partial" text written before the
            // exception was thrown away; x-powered-by is expected here, where branding is enabled.
            HttpResponse<String> boom = client.send(request(base + "/boom").header("Accept", "application/json").build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(boom.statusCode()).isEqualTo(500);
            assertThat(boom.body()).startsWith("{").contains("\"status\":500", "\"path\":\"/boom\"");
            assertThat(boom.headers().firstValue("x-powered-by")).isPresent();
            // A preflight is an OPTIONS request with Origin and Access-Control-Request-Method; it
            // is answered with 204 and the allowed origin, without reaching the GET handler.
            HttpResponse<String> preflight = client.send(request(base + "/h2").method("OPTIONS",
                    HttpRequest.BodyPublishers.noBody()).header("Origin", "http://a.test")
                    .header("Access-Control-Request-Method", "GET").build(), HttpResponse.BodyHandlers.ofString());
            assertThat(preflight.statusCode()).isEqualTo(204);
            assertThat(preflight.headers().firstValue("access-control-allow-origin")).hasValue("http://a.test");
            // Two separate Cookie header fields are sent, and both must reach @CookieValue: "http
            // false 12" is the scheme, isSecure and the values of a and b joined together.
            HttpResponse<String> req = client.send(request(base + "/req").header("Origin", "http://a.test")
                    .header("Cookie", "a=1").header("Cookie", "b=2").build(), HttpResponse.BodyHandlers.ofString());
            assertThat(req.version()).isEqualTo(HttpClient.Version.HTTP_2);
            assertThat(req.body()).isEqualTo("http false 12");
            assertThat(req.headers().firstValue("access-control-allow-origin")).hasValue("http://a.test");
            // The access log line may appear after the response has arrived, so Awaitility polls
            // the captured output until the line is there.
            Awaitility.await().untilAsserted(() -> assertThat(output).contains("\"GET /req HTTP/2\" 200"));

            // The address check comes before the h2c upgrade
            try (Socket denied = new Socket()) {
                denied.bind(new InetSocketAddress("127.0.0.2", 0));
                denied.connect(new InetSocketAddress("127.0.0.1", port(app)));
                // With a read timeout, a server that stays silent fails the read after 10 seconds
                // instead of hanging the test.
                denied.setSoTimeout(10000);
                denied.getOutputStream().write(("GET /h2 HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: Upgrade, HTTP2-Settings\r\n"
                        + "Upgrade: h2c\r\nHTTP2-Settings: AAMAAABkAARAAAAAAAIAAAAA\r\n\r\n").getBytes(ISO_8859_1));
                // The first 12 bytes are the HTTP/1.1 status line, so the refusal is sent before
                // any switch to h2c.
                assertThat(new String(denied.getInputStream().readNBytes(12), ISO_8859_1)).isEqualTo("HTTP/1.1 403");
            }
        }
    }

    @Test
    void tlsFromServerSslServesH2AndHttp11(@TempDir Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "tiangong", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        assertThat(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0).isTrue();
        // A second key entry, which the configured alias passes over
        Process other = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "other", "-keyalg", "EC", "-validity", "2", "-dname", "CN=other",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        assertThat(other.waitFor(60, TimeUnit.SECONDS) && other.exitValue() == 0).isTrue();

        // The client trusts the certificates in the same keystore, so the server's self-signed
        // certificate validates without any other CA.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            trust.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);

        // The CC limit of 4 requests per second is checked below: the loop sends two requests for
        // each of the two HttpClient versions, 4 in all, so the next request goes over the limit.
        try (ConfigurableApplicationContext app = start("server.http2.enabled=true",
                "server.ssl.key-store=file:" + keyStore, "server.ssl.key-store-password=secret",
                "server.ssl.key-store-type=PKCS12", "server.ssl.key-alias=tiangong",
                "server.tiangong.security.enabled=true", "server.tiangong.security.ip-blacklist=127.0.0.2",
                "server.tiangong.security.cc-protection=true", "server.tiangong.security.cc-max-requests-per-second=4",
                "server.tiangong.security.cc-window-seconds=60")) {
            URI uri = URI.create("https://127.0.0.1:" + port(app) + "/h2");
            // Each version is negotiated over TLS, and the check on response.version() proves that
            // the server picked the protocol the client asked for.
            for (HttpClient.Version version : HttpClient.Version.values()) {
                HttpClient client = HttpClient.newBuilder().sslContext(ssl).version(version).build();
                HttpResponse<String> response = client.send(request(uri.toString()).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertThat(response.version()).isEqualTo(version);
                assertThat(response.statusCode()).isEqualTo(200);
                assertThat(response.body()).isEqualTo("hello h2");
                // A request over TLS is secure
                assertThat(client.send(request(uri.resolve("/req").toString()).build(),
                        HttpResponse.BodyHandlers.ofString()).body()).startsWith("https true");
            }
            // The address check comes before the TLS handshake and the protocol choice
            try (Socket denied = new Socket()) {
                denied.bind(new InetSocketAddress("127.0.0.2", 0));
                denied.connect(new InetSocketAddress("127.0.0.1", port(app)));
                denied.setSoTimeout(10000);
                // The TLS socket is layered on the already connected socket bound to the
                // blacklisted address and offers h2 through ALPN, so the handshake fails because
                // the server refuses the connection.
                SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(denied, "127.0.0.1", port(app), true);
                SSLParameters alpn = tls.getSSLParameters();
                alpn.setApplicationProtocols(new String[] {"h2"});
                tls.setSSLParameters(alpn);
                assertThatThrownBy(tls::startHandshake).isInstanceOf(IOException.class);
            }
            // CC protection counts the h2 requests with the HTTP/1.1 ones: the fifth is refused
            HttpClient h2 = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_2).build();
            // The refusal closes the connection instead of answering with a status, so the client
            // sees an IOException.
            assertThatThrownBy(() -> h2.send(request(uri.toString()).build(), HttpResponse.BodyHandlers.ofString()))
                    .isInstanceOf(IOException.class);
        }
    }

    @Test
    void webSocketConfigurerHandlerEchoesAndSeesClose() throws Exception {
        try (ConfigurableApplicationContext app = start()) {
            CLOSED.clear();
            URI uri = URI.create("ws://127.0.0.1:" + port(app) + "/echo");
            HttpClient client = HttpClient.newHttpClient();
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            // The JDK WebSocket delivers one message before anything more is requested; request(1)
            // in onText asks for the next one, and returning null tells the client the data has
            // been handled.
            WebSocket ws = client.newWebSocketBuilder().header("Origin", "http://allowed.test")
                    .buildAsync(uri, new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            received.add(data.toString());
                            webSocket.request(1);
                            return null;
                        }
                    }).get(10, TimeUnit.SECONDS);
            // The first message waits for afterConnectionEstablished; fragments arrive as one message
            ws.sendText("ping me", true).get(10, TimeUnit.SECONDS);
            assertThat(received.poll(10, TimeUnit.SECONDS)).isEqualTo("echo: ping me");
            // The false last flag sends a fragment; the handler gets one TextMessage only after
            // the final fragment arrives.
            ws.sendText("frag-", false).get(10, TimeUnit.SECONDS);
            ws.sendText("ment", true).get(10, TimeUnit.SECONDS);
            assertThat(received.poll(10, TimeUnit.SECONDS)).isEqualTo("echo: frag-ment");
            // Code 4001 and reason "bye" should reach afterConnectionClosed unchanged, which puts
            // the status into CLOSED.
            ws.sendClose(4001, "bye").get(10, TimeUnit.SECONDS);
            CloseStatus closed = CLOSED.poll(10, TimeUnit.SECONDS);
            assertThat(closed).isNotNull();
            assertThat(closed.getCode()).isEqualTo(4001);
            assertThat(closed.getReason()).isEqualTo("bye");

            // The registration's allowed origins are checked in the handshake
            CompletableFuture<WebSocket> foreign = client.newWebSocketBuilder().header("Origin", "http://evil.test")
                    .buildAsync(uri, new WebSocket.Listener() { });
            assertThatThrownBy(() -> foreign.get(10, TimeUnit.SECONDS)).hasStackTraceContaining("403");
            // A handler registered without allowed origins takes same-origin handshakes only, as in Spring
            URI plain = uri.resolve("/plain");
            // The Origin matches the server's own scheme, host and port, so /plain accepts it;
            // abort then drops the connection without a closing handshake.
            client.newWebSocketBuilder().header("Origin", "http://127.0.0.1:" + port(app))
                    .buildAsync(plain, new WebSocket.Listener() { }).get(10, TimeUnit.SECONDS).abort();
            CompletableFuture<WebSocket> crossSite = client.newWebSocketBuilder().header("Origin", "http://evil.test")
                    .buildAsync(plain, new WebSocket.Listener() { });
            assertThatThrownBy(() -> crossSite.get(10, TimeUnit.SECONDS)).hasStackTraceContaining("403");
        }
    }

    @Test
    void h2ResponseGivesItsWriterAgainFlushesAndForwards() throws Exception {
        try (ConfigurableApplicationContext app = start("server.http2.enabled=true")) {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
            String base = "http://127.0.0.1:" + port(app);
            // The servlet takes the writer twice, and both writes reach the client in order on the
            // HTTP/2 stream.
            HttpResponse<String> writer = client.send(request(base + "/writer").build(), HttpResponse.BodyHandlers.ofString());
            assertThat(writer.version()).isEqualTo(HttpClient.Version.HTTP_2);
            assertThat(writer.body()).isEqualTo("one two");
            // The flush commits "hello h2", and the later write must still go out on the same
            // stream.
            assertThat(client.send(request(base + "/h2-flushed").build(), HttpResponse.BodyHandlers.ofString()).body())
                    .isEqualTo("hello h2 again");
            // A forward dispatches with the HTTP/2 response
            assertThat(client.send(request(base + "/h2-forward").build(), HttpResponse.BodyHandlers.ofString()).body())
                    .isEqualTo("one two");
        }
    }

    private static ConfigurableApplicationContext start(String... properties) {
        // Port 0 makes the server pick a free port; the test's own properties are added after it.
        return new SpringApplicationBuilder(App.class).properties("server.port=0").properties(properties).run();
    }

    private static int port(ConfigurableApplicationContext app) {
        // Fails the test when some other embedded server has been started in place of the one
        // under test.
        assertThat(((WebServerApplicationContext) app).getWebServer().getClass().getPackageName())
                .isEqualTo(TiangongWebServer.class.getPackageName());
        return ((WebServerApplicationContext) app).getWebServer().getPort();
    }

    private static HttpRequest.Builder request(String url) {
        // The 10-second timeout makes a hung response fail the test instead of blocking it.
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10));
    }

    private static HttpRequest post(String base, int size) {
        // Sends size 'x' characters to POST /h2, so a size of 100 comes back as "got 100".
        return request(base + "/h2").POST(HttpRequest.BodyPublishers.ofString("x".repeat(size))).build();
    }

    /**
     * No component scan, so only the beans and imports listed here are in the context.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Endpoints.class, EchoConfigurer.class})
    static class App {

        /** Takes the writer twice; a Spring MVC handler would get a response wrapper that keeps its own. */
        @Bean
        ServletRegistrationBean<HttpServlet> writerServlet() {
            // Registered as a plain servlet, so it writes to the server's own response object.
            return new ServletRegistrationBean<>(new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                    resp.getWriter().write("one ");
                    resp.getWriter().write("two");
                }
            }, "/writer");
        }
    }

    @RestController
    static class Endpoints {

        @GetMapping("/h2")
        void get(HttpServletResponse response) throws IOException {
            // The cookie has a path and HttpOnly so that the set-cookie line shows both
            // attributes.
            Cookie cookie = new Cookie("c2", "v");
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
            // Date headers are written as HTTP dates, so 0 comes out as the epoch.
            response.setDateHeader("X-Date", 0L);
            response.setContentType("text/plain");
            response.getWriter().write("hello h2");
            // The server flushes again after the dispatch
            response.flushBuffer();
        }

        @GetMapping("/h2-flushed")
        void flushed(HttpServletResponse response) throws IOException {
            response.getWriter().write("hello h2");
            response.flushBuffer();
            response.getWriter().write(" again");
        }

        @GetMapping("/h2-forward")
        ModelAndView forward() {
            // Forwards from a Spring MVC handler to the plain servlet, so "one two" shows that the
            // dispatch wrote to the HTTP/2 response.
            return new ModelAndView("forward:/writer");
        }

        @GetMapping("/h2-deferred")
        DeferredResult<String> deferred(@RequestParam long timeout) {
            // The result is set after a fixed 200 ms: a timeout above that gets "deferred h2", and
            // one below it goes to the timeout path.
            DeferredResult<String> result = new DeferredResult<>(timeout);
            CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> result.setResult("deferred h2"));
            return result;
        }

        @PostMapping("/h2")
        String post(@RequestBody String body) {
            // Answers the number of characters received, which the test compares with the size it
            // sent.
            return "got " + body.length();
        }

        @GetMapping("/req")
        String req(HttpServletRequest request, @CookieValue(required = false) String a,
                @CookieValue(required = false) String b) {
            return request.getScheme() + " " + request.isSecure() + " " + a + b;
        }

        @GetMapping("/unauthorized")
        String unauthorized() {
            // Repeats the handler from TestApplication, because this App does not import that
            // class's controller.
            throw new TestApplication.TokenExpiredException();
        }

        @GetMapping("/boom")
        String boom(HttpServletResponse response) throws IOException {
            // "partial" is still only buffered when the exception is thrown, so the error reply
            // replaces it.
            response.getWriter().write("partial");
            throw new IllegalStateException("boom");
        }
    }

    static class EchoConfigurer implements WebSocketConfigurer {

        @Override
        public void registerWebSocketHandlers(
                org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry registry) {
            // The configurer is imported by App, and Spring's registry wires these handlers to
            // their paths.
            registry.addHandler(new TextWebSocketHandler() {
                @Override
                public void afterConnectionEstablished(WebSocketSession session) throws Exception {
                    // The 30 ms delay before setting "ready" opens a window in which a message
                    // that arrives too early would be handled first.
                    Thread.sleep(30);
                    session.getAttributes().put("ready", true);
                }

                @Override
                protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
                    // "ready" is set only at the end of afterConnectionEstablished, so the prefix
                    // shows whether message handling waited for it.
                    String prefix = session.getAttributes().containsKey("ready") ? "echo: " : "early: ";
                    session.sendMessage(new TextMessage(prefix + message.getPayload()));
                }

                @Override
                public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
                    // Adds every close status the handler sees to CLOSED, from the container's
                    // thread, for the test to poll.
                    CLOSED.add(status);
                }
            }, "/echo").setAllowedOrigins("http://allowed.test");
            // Registered without allowed origins, so the check falls back to same-origin
            // handshakes only; the plain TextWebSocketHandler does nothing with text messages.
            registry.addHandler(new TextWebSocketHandler(), "/plain");
        }
    }
}
