/*
 * Boots the full example on a random port and sends one real HTTP request, checking that the
 * embedded server's class name contains Tiangong and that /api/hello answers.
 */
package tech.evronor.nif.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.context.WebServerApplicationContext;

/**
 * J0: the example starts on Tiangong (not Tomcat) at a free port and serves its controller.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    @Autowired
    WebServerApplicationContext context;

    @Test
    void startsOnTiangongAndAnswers() throws Exception {
        assertThat(context.getWebServer().getClass().getName()).contains("Tiangong");
        // The port is read from the running server because RANDOM_PORT picks it at startup;
        // /api/hello carries no Auth, so no token is needed.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + context.getWebServer().getPort()
                        + "/api/hello?name=tiangong")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        // Expects the JSON key hello and the echoed name tiangong.
        assertThat(response.body()).contains("\"hello\"", "tiangong");
    }
}
