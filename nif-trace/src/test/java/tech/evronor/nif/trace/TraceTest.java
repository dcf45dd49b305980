/*
 * Tests trace propagation from end to end. One part covers the servlet filter, which adopts,
 * generates or rejects an incoming trace ID header. The other covers the helpers that carry the ID
 * from a calling thread into executor threads. The filter helper runs a TraceFilter over mock
 * request and response objects, records what the logging MDC held inside the chain, and checks
 * that the context is empty afterwards. The thread test sets an ID on the test thread and reads it
 * back from a single-thread pool through each wrapping route.
 */
package tech.evronor.nif.trace;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import tech.evronor.nif.trace.filter.TraceFilter;
import tech.evronor.nif.trace.util.TraceUtils;

class TraceTest {

    /**
     * Returns a pair of the echoed response header and the MDC value seen inside the chain; a null
     * argument sends the request with no trace header at all.
     */
    private static String[] filter(String header) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x");
        if (header != null) {
            request.addHeader(TraceConstants.TRACE_ID_HEADER, header);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        AtomicReference<String> mdc = new AtomicReference<>();
        new TraceFilter(null).doFilter(request, response,
                new MockFilterChain(new jakarta.servlet.http.HttpServlet() {
                    @Override
                    protected void service(jakarta.servlet.http.HttpServletRequest req,
                                           jakarta.servlet.http.HttpServletResponse resp) {
                        mdc.set(MDC.get(TraceConstants.TRACE_ID_MDC_KEY));
                    }
                }));
        // Once the filter returns, the calling thread's trace context must be empty again, so no
        // ID leaks into the next request served on the same thread.
        assertThat(TraceContext.getTraceId()).isNull();
        return new String[] {response.getHeader(TraceConstants.TRACE_ID_HEADER), mdc.get()};
    }

    @Test
    void traceIdIsTakenOrGeneratedAndEchoed() throws Exception {
        assertThat(filter("abc-123")).containsExactly("abc-123", "abc-123");
        String[] generated = filter(null);
        assertThat(generated[0]).matches("[0-9a-f]{32}").isEqualTo(generated[1]);
        // An ID containing a space and an exclamation mark is not echoed back; a freshly generated
        // 32-hex-digit ID replaces it.
        assertThat(filter("bad id!")[0]).matches("[0-9a-f]{32}");
    }

    @Test
    void traceIdCrossesThreads() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            TraceContext.setTraceId("t-1");
            ExecutorService traced = TraceUtils.wrapExecutorService(pool);
            assertThat(traced.submit(TraceContext::getTraceId).get()).isEqualTo("t-1");
            // Wraps directly on the raw pool; the cast selects the Callable overload of wrap so
            // the future carries the returned ID.
            assertThat(pool.submit(TraceContext.wrap((java.util.concurrent.Callable<String>) TraceContext::getTraceId)).get()).isEqualTo("t-1");
            AtomicReference<String> seen = new AtomicReference<>();
            CompletableFuture.runAsync(TraceUtils.wrapRunnable(() -> seen.set(TraceContext.getTraceId())), pool).get();
            assertThat(seen.get()).isEqualTo("t-1");
            assertThat(TracePropagationUtil.propagateTraceContext(TraceContext::getTraceId).get()).isEqualTo("t-1");
            TraceContext.setTraceId("t-2");
            // The ID is switched to t-2 before wrapping, so the task must see the value current at
            // submit time rather than the earlier t-1.
            TraceUtils.wrapExecutor(pool).execute(() -> seen.set(TraceContext.getTraceId()));
            // Shutting down the wrapper shuts down the shared pool, and awaitTermination then
            // ensures the execute task has finished before seen is read, since execute returns no
            // future to wait on.
            traced.shutdown();
            assertThat(pool.awaitTermination(5, TimeUnit.SECONDS)).isTrue();
            assertThat(seen.get()).isEqualTo("t-2");
        }
        finally {
            // Clears the test thread's context so that later tests start without a leftover trace
            // ID.
            TraceContext.clear();
            pool.shutdownNow();
        }
    }
}
