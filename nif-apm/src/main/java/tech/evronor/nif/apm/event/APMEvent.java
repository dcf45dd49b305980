/*
 * Spring application event that carries one APMLog together with the target class, the invoked
 * method, the headers used for user-agent parsing, the parse flag and the trace id. The APMLog is
 * both the event source and what getApmLog returns, so listeners mutate that same object. build is
 * a static factory that only reorders the arguments for the constructor.
 */
package tech.evronor.nif.apm.event;

import java.lang.reflect.Method;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.springframework.context.ApplicationEvent;

import tech.evronor.nif.apm.APMLog;

/**
 * @descript: APMEvent 事件
 */
public class APMEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private APMLog log;

    /**
     * controller 类
     */
    private @NonNull Class<?> clazz;

    /**
     * controller 方法
     */
    private transient @NonNull Method method;

    /**
     * Read by the listener only when parse is true.
     */
    private Map<String, String> uaHeaders;

    private boolean parse;

    /**
     * 链路追踪ID
     */
    private String traceId;

    /**
     * Because the method field is transient, serializing the event drops the Method.
     */
    public APMEvent(Map<String, String> uaHeaders, boolean parse, APMLog source, @NonNull Class<?> clazz, @NonNull Method method, String traceId) {
        super(source);
        this.log = source;
        this.uaHeaders = uaHeaders;
        this.parse = parse;
        this.clazz = clazz;
        this.method = method;
        this.traceId = traceId;
    }

    public static APMEvent build(APMLog source, boolean parse, Map<String, String> headers, @NonNull Class<?> clazz, @NonNull Method method, String traceId) {
        return new APMEvent(headers, parse, source, clazz, method, traceId);
    }

    public APMLog getApmLog() {
        return log;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getUaHeaders() {
        return uaHeaders;
    }

    public boolean isParse() {
        return parse;
    }
    
    public String getTraceId() {
        return traceId;
    }
}
