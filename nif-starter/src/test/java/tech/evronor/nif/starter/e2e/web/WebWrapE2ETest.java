package tech.evronor.nif.starter.e2e.web;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.nutz.json.Json;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The global response wrapper, and the XSS filter with blocking on, over HTTP against the application on a free
 * loopback port.
 */
@SpringBootTest(classes = WebE2eApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.config.name=web-e2e", "server.address=127.0.0.1",
                "nif.global.response.enabled=true", "nif.global.response.ignore-paths=/w/plain/**",
                "nif.xss.block-on-detection=true"})
class WebWrapE2ETest {

    @LocalServerPort
    int port;

    // One client per test instance, reused by every request the instance sends.
    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)));
    }

    private HttpResponse<String> get(String path, String name, String value) throws Exception {
        // Only the value is URL-encoded as UTF-8; the parameter name is inserted as given.
        return get(path + "?" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private HttpResponse<String> post(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(HttpResponse<String> response) {
        // Nutz parses a JSON object into a map; nested objects such as data come back as maps too,
        // hence the casts below.
        return (Map<String, Object>) Json.fromJson(response.body());
    }

    @Test
    void bodiesWrappedInResult() throws Exception {
        // A plain POJO comes back as data inside code 0 and message "success", with the phone
        // masking still applied inside the wrapper.
        Map<String, Object> person = map(get("/w/person/plain"));
        assertThat(person).containsEntry("code", 0).containsEntry("message", "success");
        assertThat((Map<String, Object>) person.get("data")).containsEntry("name", "Li")
                .containsEntry("phone", "138****5678");

        // A bare String return is wrapped too, so the reply turns into JSON instead of plain text.
        HttpResponse<String> text = get("/w/echo", "q", "hi");
        assertThat(text.headers().firstValue("Content-Type")).hasValueSatisfying(t -> assertThat(t).startsWith("application/json"));
        assertThat(map(text)).containsEntry("code", 0).containsEntry("data", "hi");

        // a Result is written as it is; ignored paths are not wrapped
        assertThat(map(get("/w/result"))).containsEntry("code", 1).containsEntry("message", "no");
        assertThat(get("/w/plain/echo", "q", "hi").body()).isEqualTo("hi");

        // an error body (Boot's /error) is not turned into a success Result
        HttpResponse<String> missing = get("/w/missing");
        assertThat(missing.statusCode()).isEqualTo(404);
        assertThat(map(missing)).doesNotContainEntry("code", 0).containsEntry("status", 404);
    }

    @Test
    void blockOnDetectionAndNutzOutputEscaped() throws Exception {
        // With blocking on, a script tag in a JSON body is refused with 400 instead of being
        // escaped.
        assertThat(post("/w/echo", "{\"name\":\"<script>x</script>\"}").statusCode()).isEqualTo(400);
        // Form input is blocked as well, here for a harmless bold tag.
        assertThat(get("/w/form", "name", "<b>x</b>").statusCode()).isEqualTo(400);
        // @XssIgnore: neither blocked nor escaped
        Map<String, Object> raw = map(post("/w/raw", "{\"name\":\"<b>x</b>\"}"));
        assertThat((Map<String, Object>) raw.get("data")).containsEntry("name", "<b>x</b>");
        // a String body is written by the wrapper through Nutz Json, whose string handler escapes
        assertThat(map(get("/w/echo", "q", "x</i>"))).containsEntry("data", "x&lt;/i&gt;");
    }
}
