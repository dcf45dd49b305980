/*
 * Answers GET with a flat JSON object of monitoring figures: the request, error, byte and
 * response-time counters of the shared TiangongMetrics singleton, uptime in milliseconds and as
 * text, JVM heap and thread counts from the platform management beans, and runtime memory and
 * processor figures. Unlike the health endpoint it adds the sent and received byte totals and
 * carries no status or version field.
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

/**
 * 监控指标端点 Servlet，返回应用指标 JSON。
 */
public class MetricsEndpointServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Set before getWriter so the writer encodes UTF-8; the status is 200 on every call.
        resp.setContentType("application/json;charset=UTF-8");
        resp.setStatus(HttpServletResponse.SC_OK);

        TiangongMetrics metrics = TiangongMetrics.getInstance();
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        Runtime runtime = Runtime.getRuntime();

        // Keys are unprefixed, so the request counters appear as totalRequests, activeRequests and
        // totalErrors; only uptime is a quoted string, and heapMax is -1 when the heap maximum is
        // undefined.
        String json = "{" +
                "\"totalRequests\":" + metrics.getTotalRequests() + "," +
                "\"activeRequests\":" + metrics.getActiveRequests() + "," +
                "\"totalErrors\":" + metrics.getTotalErrors() + "," +
                "\"totalBytesSent\":" + metrics.getTotalBytesSent() + "," +
                "\"totalBytesReceived\":" + metrics.getTotalBytesReceived() + "," +
                "\"avgResponseTimeMs\":" + metrics.getAvgResponseTimeMs() + "," +
                "\"maxResponseTimeMs\":" + metrics.getMaxResponseTimeMs() + "," +
                "\"uptimeMs\":" + metrics.getUptimeMs() + "," +
                "\"uptime\":\"" + escapeJson(metrics.getUptimeFormatted()) + "\"," +
                "\"heapUsed\":" + heapUsage.getUsed() + "," +
                "\"heapMax\":" + heapUsage.getMax() + "," +
                "\"heapCommitted\":" + heapUsage.getCommitted() + "," +
                "\"nonHeapUsed\":" + nonHeapUsage.getUsed() + "," +
                "\"nonHeapCommitted\":" + nonHeapUsage.getCommitted() + "," +
                "\"threadCount\":" + threadBean.getThreadCount() + "," +
                "\"peakThreadCount\":" + threadBean.getPeakThreadCount() + "," +
                "\"daemonThreadCount\":" + threadBean.getDaemonThreadCount() + "," +
                "\"availableProcessors\":" + runtime.availableProcessors() + "," +
                "\"freeMemory\":" + runtime.freeMemory() + "," +
                "\"totalMemory\":" + runtime.totalMemory() + "," +
                "\"maxMemory\":" + runtime.maxMemory() +
                "}";

        // The header takes the byte count of the encoded body, which is what the writer emits.
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        resp.setContentLength(body.length);
        try (PrintWriter writer = resp.getWriter()) {
            writer.write(json);
        }
    }

    /**
     * Same escaping as the health endpoint: null gives an empty string, and backslashes are
     * doubled first so the backslash inserted before a quote is not doubled again.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
