/*
 * Mutable carrier for one intercepted call: request details, caller, trace id, method, arguments,
 * result, timing and failure data. Lombok adds a builder, both constructors and setters that
 * return this, so the fields can be filled in steps.
 */
package tech.evronor.nif.apm;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * @descript: APM 日志，由 {@link APMInterceptor} 构建，监听器补充 user-agent、应用与服务器信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class APMLog {
    /**
     * 应用名称
     */
    private String application;
    /**
     * 服务器地址
     */
    private String server;
    /**
     * 操作用户
     */
    private String user;
    /**
     * 客户端 IP
     */
    private String clientIp;
    /**
     * user-agent 及其解析结果
     */
    private String userAgent;
    private String device;
    private String operatingSystem;
    private String operatingSystemVersion;
    private String brower;
    private String browerVersion;
    /**
     * 请求信息
     */
    private String url;
    private String httpMethod;
    /**
     * Kept as a map here; the audit row stores the headers as JSON text, as APMAuditLogTest
     * checks.
     */
    private Map<String, Object> headers;
    /**
     * 链路追踪ID
     */
    private String traceId;
    /**
     * 方法签名、参数与返回值
     */
    private String method;
    /**
     * Raw arguments and return value; APMAuditLogTest expects them stored as JSON, such as ["bob"]
     * and "hi bob".
     */
    private Object[] args;
    private Object returnObj;
    /**
     * 操作时间与耗时
     */
    private LocalDateTime actionTime;
    private long actionDuration;
    /**
     * 异常信息
     */
    private boolean exception;
    private String message;
    private String stack;
    private String type;
}
