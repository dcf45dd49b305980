/*
 * Wraps each intercepted call and records its arguments, its result or thrown exception, its
 * duration, the trace id and request data (headers, client IP, URL, HTTP method, user) into an
 * APMLog, which it publishes as an APMEvent through Spring's event publisher. The injected
 * collector interfaces supply the request data, and each collector call is wrapped so that a
 * failure yields an empty default and never breaks the business call. The event is built in the
 * finally block, so it is published on both normal return and exception, and the original
 * throwable is rethrown unchanged.
 */
package tech.evronor.nif.apm;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.nutz.lang.Lang;
import org.nutz.lang.Stopwatch;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationEventPublisher;

import tech.evronor.nif.apm.collector.ClientIpCollector;
import tech.evronor.nif.apm.collector.HeaderCollector;
import tech.evronor.nif.apm.collector.MethodCollector;
import tech.evronor.nif.apm.collector.URLProvider;
import tech.evronor.nif.apm.collector.UserAgentProvider;
import tech.evronor.nif.apm.collector.UserCollector;
import tech.evronor.nif.apm.event.APMEvent;
import tech.evronor.nif.trace.TraceContext;

/**
 * APM（Application Performance Monitoring）用于应用性能监控和审计的方法拦截器。
 * <p>
 * 该拦截器通过 Spring AOP 拦截带有特定注解或位于切点范围内的方法，收集请求信息、用户信息、
 * 方法执行时间、异常信息等，并发布为应用事件（APMEvent），供后续日志记录或审计使用。
 * </p>
 */
@RequiredArgsConstructor
public class APMInterceptor implements MethodInterceptor {
    /**
     * Spring 应用事件发布器，用于发布 APM 事件
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * 用户信息收集器，用于获取当前操作用户
     */
    private final UserCollector collector;

    /**
     * URL 提供器，用于获取请求 URL
     */
    private final URLProvider urlProvider;

    /**
     * User-Agent 提供器，用于获取请求头中的 User-Agent
     */
    private final UserAgentProvider userAgentProvider;

    /**
     * 请求头收集器
     */
    private final HeaderCollector headerCollector;

    /**
     * 请求方法收集器
     */
    private final MethodCollector methodCollector;

    /**
     * 是否启用 User-Agent 解析
     */
    private final boolean parseUserAgent;

    /**
     * 客户端 IP 收集器
     */
    private final ClientIpCollector clientIpCollector;


    /**
     * Reports collector failures at debug level and publishing failures at warn level.
     */
    Log logger = Logs.get();

    /**
     * 拦截方法调用，收集 APM 信息并发布事件。
     *
     * @param invocation 方法调用信息，包含目标方法、参数、目标对象等
     * @return 方法的返回值
     * @throws Throwable 方法抛出的异常或拦截器内部异常
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        //1.获取方法参数
        Object[] args = invocation.getArguments();

        // Stays null if proceed throws, so the log's returnObj is null for failed calls.
        Object obj = null;

        // Stays 0 when the method throws, because the stopwatch is only stopped on the success
        // path.
        long duration = 0;

        // These four are filled only in the catch block, so a normal return logs false and nulls.
        boolean exception = false;
        String message = null;
        String stack = null;
        String type = null;

        // toGenericString gives the full signature, including modifiers, return type, generic
        // types and declared exceptions.
        String method = invocation.getMethod().toGenericString();

        // 初始化默认值，避免 NPE
        Map<String, String> headers = new HashMap<>();
        // These defaults are what the finally block logs if a failure happens before collection
        // finishes.
        String ip = "";
        String url = "";
        String user = "";
        
        // 获取当前请求的 traceId
        String traceId = TraceContext.getTraceId();
        
        try {
            // Timing starts before request collection, so the duration also includes the collector
            // calls.
            Stopwatch stopwatch = Stopwatch.beginNano();
            
            // 收集请求信息（即使异常也要收集，提高容错性）
            Object[] requestInfo = collectRequestInfo();
            // A null or non-Map headers result becomes an empty map, and a null ip or url becomes
            // an empty string.
            headers = requestInfo[0] instanceof Map ? (Map<String, String>) requestInfo[0] : new HashMap<>();
            ip = requestInfo[1] != null ? requestInfo[1].toString() : "";
            url = requestInfo[2] != null ? requestInfo[2].toString() : "";

            //执行目标方法
            obj = invocation.proceed();

            // 收集用户信息
            user = collectUserInfo();

            // Stopped after user collection, so the duration covers request collection, the target
            // method and the user lookup.
            stopwatch.stop();

            //获取方法执行时间
            duration = stopwatch.getDuration();


        } catch (Throwable e) {
            exception = true;
            message = e.getMessage();
            type = e.getClass().getName();
            stack = Strings.safeToString(e, "");

            // The same throwable is rethrown so callers see the original failure, while the
            // finally block still publishes the event.
            throw e;
        } finally {
            //获取代理类
            Object proxy = invocation.getThis();

            // The event is only built when the invocation has a target object, which is needed to
            // resolve the target class.
            if (proxy != null && Lang.isNotEmpty(proxy)) {
                //获取目标类
                Class<?> clazz = AopUtils.getTargetClass(proxy);


                // 构建 APMLog
                APMLog apmLog = APMLog.builder()
                        .url(url)
                        .user(user)
                        .actionDuration(duration)
                        .traceId(traceId)
                        .args(args)
                        .actionTime(LocalDateTime.now(ZoneId.of("Asia/Shanghai")))
                        .exception(exception)
                        .message(message)
                        .stack(stack)
                        .type(type)
                        .returnObj(obj)
                        .method(method)
                        .clientIp(ip)
                        .headers(collectHeadersSafely())
                        .httpMethod(collectMethodSafely())
                        .build();
                // 构建 APMEvent（包含 traceId）
                APMEvent apmEvent = APMEvent.build(apmLog, this.parseUserAgent, headers, clazz, invocation.getMethod(), traceId);
                if (apmEvent != null) {
                    // 容错处理：监听器异常不应影响审计日志记录
                    try {
                        // Listener exceptions are caught here, because an exception escaping the
                        // finally block would replace the method's result or its original
                        // exception.
                        applicationEventPublisher.publishEvent(apmEvent);
                    } catch (Exception e) {
                        logger.warnf("APM 事件发布失败(监听器异常已被隔离): %s", e.getMessage());
                    }
                }
            }
        }

        return obj;
    }

    /**
     * 安全地收集请求信息，失败时返回默认值
     */
    private Object[] collectRequestInfo() {
        // All three lookups share one try, so if headers() throws, ip and url stay empty even if
        // their providers would succeed; the array order [headers, ip, url] must match the indices
        // read in invoke.
        Map<String, String> headers = new HashMap<>();
        String ip = "";
        String url = "";
        
        try {
            headers = this.userAgentProvider.headers();
            ip = this.clientIpCollector.collector();
            url = this.urlProvider.provide();
        } catch (Exception e) {
            logger.debugf("APM 采集请求信息失败: %s", e.getMessage());
        }
        
        return new Object[]{headers, ip, url};
    }

    /**
     * 安全地收集用户信息，失败时返回空字符串
     */
    private String collectUserInfo() {
        // Called only after proceed succeeds, so the user is looked up after the target method has
        // run; for failed calls it stays empty.
        try {
            return collector.collector();
        } catch (Exception e) {
            logger.debugf("APM 用户采集失败: %s", e.getMessage());
            return "";
        }
    }

    /**
     * 安全地收集请求头，失败时返回空 Map
     */
    private Map<String, Object> collectHeadersSafely() {
        // These headers go into APMLog.headers, which is separate from the UserAgentProvider
        // headers handed to the event for user-agent parsing.
        try {
            return headerCollector.headers();
        } catch (Exception e) {
            logger.debugf("APM 请求头采集失败: %s", e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * 安全地收集请求方法，失败时返回空字符串
     */
    private String collectMethodSafely() {
        try {
            return methodCollector.method();
        } catch (Exception e) {
            logger.debugf("APM 请求方法采集失败: %s", e.getMessage());
            return "";
        }
    }
}
