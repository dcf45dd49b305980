/*
 * Answers GET with a nested JSON health document: a fixed status of UP, then groups for the
 * Tiangong version and uptime, request counters read from the shared TiangongMetrics singleton,
 * JVM heap and thread figures from the platform management beans, and runtime memory and processor
 * counts. Every value is sampled once per request and concatenated by hand; only the two string
 * fields pass through escapeJson, and the numbers go in as bare JSON numbers.
 */
package tech.evronor.nif.support.tiangong.monitor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;

import tech.evronor.nif.support.tiangong.connector.TiangongVersion;

/**
 * 健康检查端点 Servlet，返回应用健康状态 JSON。
 */
public class HealthEndpointServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Headers are set before getWriter is called so the writer encodes with the UTF-8 charset
        // named here; the status is 200 on every call, since nothing below checks a value before
        // answering.
        resp.setContentType("application/json;charset=UTF-8");
        resp.setStatus(HttpServletResponse.SC_OK);

        TiangongMetrics metrics = TiangongMetrics.getInstance();
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        Runtime runtime = Runtime.getRuntime();

        // heapMax is -1 when the JVM leaves the heap maximum undefined, and each figure is a
        // separate read, so the groups are not one consistent snapshot.
        String json = "{" +
                "\"status\":\"UP\"," +
                "\"tiangong\":{" +
                    "\"version\":\"" + escapeJson(TiangongVersion.VERSION) + "\"," +
                    "\"uptime\":\"" + escapeJson(metrics.getUptimeFormatted()) + "\"," +
                    "\"uptimeMs\":" + metrics.getUptimeMs() +
                "}," +
                "\"requests\":{" +
                    "\"total\":" + metrics.getTotalRequests() + "," +
                    "\"active\":" + metrics.getActiveRequests() + "," +
                    "\"errors\":" + metrics.getTotalErrors() + "," +
                    "\"avgResponseTimeMs\":" + metrics.getAvgResponseTimeMs() + "," +
                    "\"maxResponseTimeMs\":" + metrics.getMaxResponseTimeMs() +
                "}," +
                "\"jvm\":{" +
                    "\"heapUsed\":" + heapUsage.getUsed() + "," +
                    "\"heapMax\":" + heapUsage.getMax() + "," +
                    "\"heapCommitted\":" + heapUsage.getCommitted() + "," +
                    "\"nonHeapUsed\":" + nonHeapUsage.getUsed() + "," +
                    "\"nonHeapCommitted\":" + nonHeapUsage.getCommitted() + "," +
                    "\"threadCount\":" + threadBean.getThreadCount() + "," +
                    "\"peakThreadCount\":" + threadBean.getPeakThreadCount() + "," +
                    "\"daemonThreadCount\":" + threadBean.getDaemonThreadCount() +
                "}," +
                "\"system\":{" +
                    "\"availableProcessors\":" + runtime.availableProcessors() + "," +
                    "\"freeMemory\":" + runtime.freeMemory() + "," +
                    "\"totalMemory\":" + runtime.totalMemory() + "," +
                    "\"maxMemory\":" + runtime.maxMemory() +
                "}" +
                "}";

        // The length is counted in UTF-8 bytes, not chars, so it stays right even if the version
        // string holds non-ASCII characters that encode to more than one byte.
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        resp.setContentLength(body.length);
        // Closing the writer through try-with-resources flushes it and completes the response
        // body.
        try (PrintWriter writer = resp.getWriter()) {
            writer.write(json);
        }
    }

    /**
     * A null value becomes an empty string, so the field renders as "" rather than the word null.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added to a"b would itself be doubled, giving a\\"b instead of a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
