/*
 * Tests SqlInjectionChecker on a plain and a percent-encoded payload. Then runs SqlInjectionFilter
 * on a query parameter, a JSON body, an excluded path and a clean body that must still be readable
 * further down the chain.
 */
package tech.evronor.nif.web.sql;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

class SqlInjectionTest {

    private final SqlInjectionChecker checker = new SqlInjectionChecker();

    @Test
    void checkerFlagsInjectionAndPassesCleanValue() {
        assertThat(checker.containsSqlInjection("1' OR '1'='1")).isTrue();
        // A percent-encoded payload is also flagged.
        assertThat(checker.containsSqlInjection("1%27%20union%20select%20password%20from%20users")).isTrue();
        // Commas, spaces and digits in ordinary text do not trigger a match.
        assertThat(checker.containsSqlInjection("Zhang San, room 302")).isFalse();
    }

    private static MockHttpServletResponse filter(SqlInjectionFilter filter, MockHttpServletRequest request,
                                                  MockFilterChain chain) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The public doFilter is called rather than doFilterInternal, so shouldNotFilter and the
        // exclude patterns are applied too.
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void filterRejectsParamsAndBodyAndPassesARereadableBody() throws Exception {
        SqlInjectionFilter filter = new SqlInjectionFilter(true, List.of("/open/**"), true, checker);

        MockHttpServletRequest query = new MockHttpServletRequest("GET", "/api/users");
        query.addParameter("name", "x' or 1=1 --");
        MockHttpServletResponse rejected = filter(filter, query, new MockFilterChain());
        assertThat(rejected.getStatus()).isEqualTo(400);
        // The rejection body is the JSON form of Result.fail, recognised here by its code field.
        assertThat(rejected.getContentAsString(StandardCharsets.UTF_8)).contains("\"code\"");

        MockHttpServletRequest body = new MockHttpServletRequest("POST", "/api/users");
        body.setContentType("application/json");
        body.setContent("{\"name\":\"a'; DROP TABLE users\"}".getBytes(StandardCharsets.UTF_8));
        // A JSON body with a positive length counts as checkable, so the quote and DROP are caught
        // even though the request has no parameters.
        assertThat(filter(filter, body, new MockFilterChain()).getStatus()).isEqualTo(400);

        MockHttpServletRequest excluded = new MockHttpServletRequest("GET", "/open/search");
        excluded.addParameter("q", "x' or 1=1 --");
        assertThat(filter(filter, excluded, new MockFilterChain()).getStatus()).isEqualTo(200);

        MockHttpServletRequest clean = new MockHttpServletRequest("POST", "/api/users");
        clean.setContentType("application/json");
        clean.setContent("{\"name\":\"Zhang\"}".getBytes(StandardCharsets.UTF_8));
        MockFilterChain chain = new MockFilterChain();
        assertThat(filter(filter, clean, chain).getStatus()).isEqualTo(200);
        // The chain received the caching wrapper, so the body the filter already read is still
        // readable in full.
        assertThat(StreamUtils.copyToString(chain.getRequest().getInputStream(), StandardCharsets.UTF_8))
                .isEqualTo("{\"name\":\"Zhang\"}");
    }
}
