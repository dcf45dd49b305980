/*
 * Shared names for the trace ID: the HTTP header the filter reads and echoes, and the MDC key that
 * log patterns read.
 */
package tech.evronor.nif.trace;

public class TraceConstants {

    private TraceConstants() {
        // 私有构造函数，防止实例化
    }

    /**
     * HTTP请求头中的链路ID字段名
     * 客户端/上游服务可以通过该请求头传递链路ID，实现跨服务的全链路追踪。
     */
    public static final String TRACE_ID_HEADER = "X-Trace-ID";

    /**
     * MDC中存储链路ID的键名
     * 与日志输出模式中的`%X{Trace-ID}`配合使用，在日志中自动输出当前请求的链路ID。
     */
    public static final String TRACE_ID_MDC_KEY = "Trace-ID";
}
