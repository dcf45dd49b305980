/*
 * Base listener for APMEvent. It fills the log's user-agent fields when the event asks for
 * parsing, then passes the log to the three-argument handleAPMLog, all inside a TraceContext scope
 * opened with the event's trace id. Subclasses implement the one-argument handleAPMLog, or
 * override the three-argument version to use the class and method.
 */
package tech.evronor.nif.apm.event;

import java.lang.reflect.Method;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.nutz.log.Logs;
import org.springframework.context.ApplicationListener;

import tech.evronor.nif.apm.APMLog;
import tech.evronor.nif.trace.TraceContext;
import tech.evronor.nif.utils.ua.UserAgents;

/**
 * @descript: APMEventListener 事件监听，默认实现了UserAgents解析user-agent的逻辑
 */
public abstract class APMEventListener implements ApplicationListener<APMEvent> {


    @Override
    public void onApplicationEvent(@NonNull APMEvent event) {
        final APMLog log = event.getApmLog();
        
        // 设置 TraceContext（供业务监听器使用）
        TraceContext.Scope scope = TraceContext.beginScope(event.getTraceId());
        
        // The finally block closes the scope even if parsing or handling throws, restoring the
        // thread's previous trace context.
        try {
            // When the flag is false, the user-agent fields keep whatever the log already holds.
            if (event.isParse()) {
                UserAgents.Agent agent = UserAgents.instance().parse(event.getUaHeaders());

                log.setUserAgent(agent.getUserAgent());
                log.setDevice(agent.getDevice());
                log.setOperatingSystem(agent.getOperatingSystem());
                log.setOperatingSystemVersion(agent.getOperatingSystemVersion());
                log.setBrower(agent.getBrower());
                log.setBrowerVersion(agent.getBrowerVersion());
            }

            // If either the class or the method is null, the log is not handled at all.
            if (event.getClazz() != null && event.getMethod() != null) {
                handleAPMLog(log, event.getClazz(), event.getMethod());
            }
        } finally {
            // 恢复发布线程原有的 TraceContext（事件处理完成后）
            scope.close();
        }
    }

    /**
     * 处理controller不为null 的APMLog
     *
     * @param log    APMLog
     * @param clazz  class
     * @param method 方法
     */
    public void handleAPMLog(APMLog log, @Nullable Class<?> clazz, @Nullable Method method) {
        // The default only prints class and method at debug level and then delegates to the
        // abstract one-argument handler.
        Logs.get().debugf("clazz:%s,method:%s", clazz, method);
        handleAPMLog(log);
    }

    /**
     * 处理特定的apmlog
     *
     * @param log APMLog
     */
    public abstract void handleAPMLog(APMLog log);
}
