package tech.evronor.nif.web.ratelimit;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RateLimiterTest {

    private static long admitted(RateLimiter limiter, String key, int attempts, int permits, long windowMs) {
        return IntStream.range(0, attempts).filter(i -> limiter.tryAcquire(key, permits, windowMs)).count();
    }

    @Test
    void tokenBucketAndFixedWindowStopAtTheirLimit() {
        TokenBucketRateLimiter bucket = new TokenBucketRateLimiter();
        assertThat(IntStream.range(0, 8).filter(i -> bucket.tryAcquire("k", 5.0)).count()).isEqualTo(5);

        FixedWindowRateLimiter fixed = new FixedWindowRateLimiter();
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
}
