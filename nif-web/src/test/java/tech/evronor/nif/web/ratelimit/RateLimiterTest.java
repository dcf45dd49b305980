/*
 * Exercises the three limiter implementations directly, then drives RateLimitInterceptor against a
 * stub class whose annotated methods each pin down one limiting or keying rule. Under JUnit's
 * default per-method lifecycle the interceptor field is built anew for each test, so counters from
 * one test do not carry into another. Each interceptor call passes a MockHttpServletRequest and a
 * HandlerMethod for the named stub method.
 */
package tech.evronor.nif.web.ratelimit;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.method.HandlerMethod;

class RateLimiterTest {

    /**
     * Counts how many of the given number of back-to-back attempts the limiter admits for one key;
     * permits and windowMs are passed through unchanged.
     */
    private static long admitted(RateLimiter limiter, String key, int attempts, int permits, long windowMs) {
        return IntStream.range(0, attempts).filter(i -> limiter.tryAcquire(key, permits, windowMs)).count();
    }

    @Test
    void tokenBucketAndFixedWindowStopAtTheirLimit() {
        TokenBucketRateLimiter bucket = new TokenBucketRateLimiter();
        // At 5.0 per second the bucket admits 5 of 8 immediate calls, so it starts full and adds
        // no token during a loop this short.
        assertThat(IntStream.range(0, 8).filter(i -> bucket.tryAcquire("k", 5.0)).count()).isEqualTo(5);

        FixedWindowRateLimiter fixed = new FixedWindowRateLimiter();
        // Five permits per 60-second window: the first five of eight attempts pass, and the
        // remaining three fall in the same window.
        assertThat(admitted(fixed, "k", 8, 5, 60_000)).isEqualTo(5);
    }

    @Test
    void slidingWindowKeepsCountsForTheWholeWindow() throws InterruptedException {
        SlidingWindowRateLimiter sliding = new SlidingWindowRateLimiter();
        // 5 per 400 ms: sub-windows of 40 ms
        assertThat(admitted(sliding, "k", 8, 5, 400)).isEqualTo(5);
        // several sub-windows later the earlier counts still fill the window
        Thread.sleep(120);
        assertThat(sliding.tryAcquire("k", 5, 400)).isFalse();
        // once the whole window has passed they drop out
        Thread.sleep(400);
        assertThat(admitted(sliding, "k", 8, 5, 400)).isEqualTo(5);
    }

    static class Limited {
        /**
         * Both a per-second and a per-minute limit are set; the per-minute limit of 2 is the
         * stricter one and decides the outcome.
         */
        @RateLimit(permitsPerSecond = 5, permitsPerMinute = 2)
        public void both() { }

        /**
         * ipA and ipB share one client address, because a mock request has the same default remote
         * address, so only per-endpoint keying keeps their counters apart.
         */
        @RateLimit(limitType = LimitType.IP, permitsPerMinute = 1)
        public void ipA() { }

        @RateLimit(limitType = LimitType.IP, permitsPerMinute = 3)
        public void ipB() { }

        /**
         * The #userId key resolves from the request attribute, as the user test shows by varying
         * the parameter while keeping one attribute value.
         */
        @RateLimit(key = "#userId", permitsPerMinute = 1)
        public void user() { }

        @RateLimit(key = "#phone", permitsPerMinute = 1)
        public void phone() { }

        /**
         * The #headers. prefix selects a request header by name, here X-App.
         */
        @RateLimit(key = "#headers.X-App", permitsPerMinute = 1)
        public void app() { }
    }

    private final RateLimitInterceptor interceptor = new RateLimitInterceptor(
            List.of(new TokenBucketRateLimiter()), true, 0, RateLimitAlgorithm.TOKEN_BUCKET, Map.of());

    private boolean admits(String method, MockHttpServletRequest request) throws Exception {
        // Each call wraps a new Limited instance and response; counters live in the interceptor,
        // keyed by what the annotation selects, not by these objects.
        return interceptor.preHandle(request, new MockHttpServletResponse(), new HandlerMethod(new Limited(), method));
    }

    @Test
    void everyDimensionSetOnTheAnnotationIsEnforced() throws Exception {
        int admitted = 0;
        for (int i = 0; i < 5; i++) {
            admitted += admits("both", new MockHttpServletRequest()) ? 1 : 0;
        }
        // Two of five calls are admitted: the per-minute limit of 2 applies even though the
        // per-second limit of 5 would let all five through.
        assertThat(admitted).isEqualTo(2);
    }

    @Test
    void endpointsKeepTheirOwnCountersForOneClient() throws Exception {
        assertThat(admits("ipA", new MockHttpServletRequest())).isTrue();
        assertThat(admits("ipB", new MockHttpServletRequest())).isTrue();
        // ipA's limit of 1 was used by its first call, and ipB's call in between did not count
        // against it.
        assertThat(admits("ipA", new MockHttpServletRequest())).isFalse();
    }

    @Test
    void userKeyComesFromTheServerContextNotFromAParameter() throws Exception {
        for (String sent : List.of("1", "2")) {
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.addParameter("userId", sent);
            request.setAttribute("userId", "alice");
            // Both requests carry the attribute alice and so share one counter: the first, with
            // parameter 1, is admitted and the second, with parameter 2, is refused, so the
            // parameter is ignored.
            assertThat(admits("user", request)).isEqualTo("1".equals(sent));
        }
    }

    @Test
    void keyIsReadFromTheJsonBodyAndFromAHeader() throws Exception {
        for (String phone : List.of("13800000001", "13800000002")) {
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/code");
            request.setContentType("application/json");
            request.setContent(("{\"phone\":\"" + phone + "\"}").getBytes(StandardCharsets.UTF_8));
            // Different phone numbers in the JSON body give distinct keys, so both pass a
            // one-per-minute limit; the two distinct X-App headers below behave the same way.
            assertThat(admits("phone", request)).isTrue();
        }
        for (String app : List.of("a", "b")) {
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.addHeader("X-App", app);
            assertThat(admits("app", request)).isTrue();
        }
    }
}
