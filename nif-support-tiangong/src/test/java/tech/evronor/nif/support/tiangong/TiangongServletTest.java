package tech.evronor.nif.support.tiangong;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Tests against the test application running on Tiangong: Spring MVC, the servlet container,
 * multipart, async and error handling.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
        properties = {"server.address=127.0.0.1", "spring.web.error.include-message=always",
                "server.tiangong.multipart.file-size-threshold=1024"})
class TiangongServletTest {

    final HttpClient client = HttpClient.newHttpClient();

    // The port is injected after the random-port server has started; `request` builds every URI
    // from it.
    @LocalServerPort
    int port;

    @Autowired
    WebServerApplicationContext app;

    @Test
    void springMvcParametersBodiesAndCookies() throws Exception {
        // Confirms the context's web server is `TiangongContextManager` rather than another
        // embedded container.
        assertThat(app.getWebServer()).isInstanceOf(TiangongContextManager.class);
        // The repeated `tag` parameter reaches the controller as a list in request order.
        assertThat(get("/hello?name=Ann&tag=a&tag=b").body()).isEqualTo("hello Ann [a, b]");
        // The form value %E4%B8%AD is percent-encoded UTF-8 and arrives decoded as 中.
        assertThat(send(post("/form", "application/x-www-form-urlencoded", "a=1&b=%E4%B8%AD")).body())
                .isEqualTo("form 1中");
        assertThat(send(post("/json", "application/json", "{\"name\":\"x\"}")).body()).isEqualTo("{\"got\":\"x\"}");
        HttpResponse<String> cookie = send(request("/cookie").header("Cookie", "in=v1").build());
        assertThat(cookie.body()).isEqualTo("cookie v1");
        // The cookie attribute is passed through to the Set-Cookie header.
        assertThat(cookie.headers().firstValue("Set-Cookie")).hasValue("out=v12; SameSite=None");
        // The request URL has no query; an IPv6 Host keeps its address
        assertThat(get("/uri?x=1&y=2").body()).isEqualTo("http://127.0.0.1:" + port + "/uri?x=1&y=2");
        // The JDK client does not let a caller set the Host header by default, so the IPv6 Host is
        // sent over a raw socket.
        try (Socket socket = TiangongServerTest.open(port)) {
            assertThat(TiangongServerTest.exchange(socket, "GET /uri HTTP/1.1\r\nHost: [::1]:8080\r\n\r\n"))
                    .startsWith("HTTP/1.1 200").endsWith("http://[::1]:8080/uri");
        }
    }

    @Test
    void servletsFiltersDispatchSessionsAndListeners() throws Exception {
        // The servlet context listener has already recorded its start-up event by the time any
        // test runs.
        assertThat(TestApplication.EVENTS).contains("initialized");
        HttpResponse<String> servlet = get("/servlet/direct");
        assertThat(servlet.body()).isEqualTo("servlet /direct REQUEST");
        assertThat(servlet.headers().firstValue("X-Filtered")).hasValue("yes");
        // Filters and servlets are mapped on the decoded path without path parameters
        for (String path : new String[] {"/%73ervlet/direct", "/servlet;x=1/direct"}) {
            HttpResponse<String> decoded = get(path);
            assertThat(decoded.body()).isEqualTo("servlet /direct REQUEST");
            assertThat(decoded.headers().firstValue("X-Filtered")).hasValue("yes");
        }
        // reset() drops pending text and the content type
        HttpResponse<String> reset = get("/reset");
        assertThat(reset.body()).isEqualTo("new");
        assertThat(reset.headers().firstValue("Content-Type")).isEmpty();
        // Text written before the forward is dropped; the target's query becomes parameters
        assertThat(get("/forward").body()).isEqualTo("servlet /fwd FORWARD extra=1");
        assertThat(get("/include").body()).isEqualTo("[servlet /inc INCLUDE]");

        HttpResponse<String> first = get("/session?put=kept");
        // Splitting at the first ';' keeps only "name=value" from the Set-Cookie header, dropping
        // attributes such as Path.
        String sessionCookie = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertThat(sessionCookie).startsWith("JSESSIONID=");
        assertThat(send(request("/session").header("Cookie", sessionCookie).build()).body())
                .isEqualTo("session kept");
        // Without the cookie, the request gets a different session, where the attribute is null.
        assertThat(get("/session").body()).isEqualTo("session null");
    }

    @Test
    void multipartUploadReachesController() throws Exception {
        // Two parts: the field `note` and a file named a.txt. The closing "--XyZ--" ends the body.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile content\r\n--XyZ--\r\n";
        assertThat(send(post("/upload", "multipart/form-data; boundary=XyZ", body)).body())
                .isEqualTo("a.txt file content hi");
        // A form above the file-size threshold is still read for parameters
        String big = "x".repeat(2000);
        // 2000 bytes exceed the 1024-byte threshold, yet the urlencoded form is still parsed into
        // parameters.
        assertThat(send(post("/form", "application/x-www-form-urlencoded", "a=" + big + "&b=2")).body())
                .isEqualTo("form " + big + "2");
    }

    @Test
    void asyncResultsAreWritten() throws Exception {
        HttpResponse<String> deferred = get("/deferred");
        assertThat(deferred.body()).isEqualTo("deferred done");
        // Headers set on these requests are still present on the response written after the async
        // result.
        assertThat(deferred.headers().firstValue("X-Trace-ID")).hasValue("trace-1");
        HttpResponse<String> callable = get("/callable");
        assertThat(callable.body()).isEqualTo("callable done");
        assertThat(callable.headers().firstValue("Set-Cookie")).hasValue("async=1");
    }

    @Test
    void errorsReachSpringErrorHandling() throws Exception {
        HttpResponse<String> conflict = send(request("/conflict").header("Accept", "application/json").build());
        assertThat(conflict.statusCode()).isEqualTo(409);
        assertThat(conflict.body()).contains("\"status\":409", "\"path\":\"/conflict\"");
        HttpResponse<String> missing = send(request("/missing").header("Accept", "application/json").build());
        assertThat(missing.statusCode()).isEqualTo(404);
        assertThat(missing.headers().firstValue("Content-Type")).hasValueSatisfying(v -> assertThat(v).contains("json"));
        assertThat(missing.body()).contains("\"status\":404", "\"path\":\"/missing\"");
        assertThat(missing.headers().firstValue("X-Trace-ID")).hasValue("trace-1");
        HttpResponse<String> boom = send(request("/boom").header("Accept", "application/json").build());
        assertThat(boom.statusCode()).isEqualTo(500);
        // `endsWith("}")` checks that the JSON body is complete and nothing else follows it.
        assertThat(boom.body()).contains("\"status\":500", "\"path\":\"/boom\"").endsWith("}");
        assertThat(boom.headers().firstValue("X-Trace-ID")).hasValue("trace-1");
        HttpResponse<String> unauthorized = send(request("/unauthorized").header("Accept", "application/json").build());
        assertThat(unauthorized.statusCode()).isEqualTo(401);
        // The message appears because `spring.web.error.include-message=always` is set.
        assertThat(unauthorized.body()).contains("\"message\":\"token expired\"");
        // sendError drops text still held by the writer and passes its message on
        HttpResponse<String> bad = send(request("/bad").header("Accept", "application/json").build());
        assertThat(bad.statusCode()).isEqualTo(400);
        assertThat(bad.body()).startsWith("{").contains("\"message\":\"bad input\"");
        // A filter's own error body comes back alone, with the headers set before it
        HttpResponse<String> denied = get("/slow?ms=1&deny=1");
        assertThat(denied.statusCode()).isEqualTo(429);
        assertThat(denied.body()).isEqualTo("{\"code\":429}");
        assertThat(denied.headers().firstValue("X-Trace-ID")).hasValue("trace-1");
    }

    @Test
    void getSessionAfterInvalidateStartsANewSession() throws Exception {
        assertThat(get("/session-renew").body()).isEqualTo("session renewed");
    }

    @Test
    void servletSecurityConstraintIsApplied() throws Exception {
        assertThat(get("/secured").statusCode()).isEqualTo(403);
    }

    HttpRequest.Builder request(String path) {
        // Every request targets loopback on the injected port, so the absolute URIs match the
        // address the server is bound to.
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    }

    HttpRequest post(String path, String contentType, String body) {
        // `BodyPublishers.ofString` encodes the body as UTF-8.
        return request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }

    HttpResponse<String> get(String path) throws Exception {
        return send(request(path).build());
    }

    HttpResponse<String> send(HttpRequest request) throws Exception {
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void changedSessionIdResetAndRedirectReachTheClient() throws Exception {
        // changeSessionId sends the new id, under which the session's attributes stay
        String old = get("/session?put=kept").headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        HttpResponse<String> rotated = send(request("/session/rotate").header("Cookie", old).build());
        String renewed = rotated.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // The /session/rotate endpoint returns the new session id in its body, and that id must
        // match the cookie the response sets.
        assertThat(renewed).isEqualTo("JSESSIONID=" + rotated.body());
        // The attribute stored under the old id is found under the new one.
        assertThat(send(request("/session").header("Cookie", renewed).build()).body()).isEqualTo("session kept");
        // reset() drops the declared length too
        assertThat(get("/reset-length").body()).isEqualTo("new body");
        // Only the non-ASCII characters of a redirect target are escaped
        assertThat(get("/redirect").headers().firstValue("Location")).hasValue("/%E6%96%B0;p=1?q=%41#top");
    }

    @Test
    void uploadedFileNamesAndSavedParts() throws Exception {
        // A browser sends the file name as raw UTF-8
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"新.txt\"\r\n\r\nx\r\n--XyZ--\r\n";
        assertThat(send(post("/upload", "multipart/form-data; boundary=XyZ", body)).body()).isEqualTo("新.txt x hi");
        // A part above the file-size threshold, saved under a plain file name
        Path saved = Path.of("tiangong-saved.txt");
        try {
            String big = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + saved + "\"\r\n\r\n"
                    + "x".repeat(2000) + "\r\n--XyZ--\r\n";
            // The 2000-byte part is above the 1024-byte threshold; the endpoint reports the size
            // it saved.
            assertThat(send(post("/upload/save", "multipart/form-data; boundary=XyZ", big)).body()).isEqualTo("saved 2000");
            assertThat(Files.size(saved)).isEqualTo(2000);
        } finally {
            // The saved file is removed even when an assertion fails, so no file is left in the
            // working directory.
            Files.deleteIfExists(saved);
        }
    }

    @Test
    void asyncTimeoutSwitchedOffAndFailingTask() throws Exception {
        // A timeout set back to 0 no longer fires
        assertThat(get("/raw-async?untimed=1").body()).isEqualTo("raw async done");
        // A task that throws ends its request with an error instead of leaving it open
        assertThat(send(request("/raw-async?fail=1").timeout(Duration.ofSeconds(10)).build()).statusCode()).isEqualTo(500);
    }
}
