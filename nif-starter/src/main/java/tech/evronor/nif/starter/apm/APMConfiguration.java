package tech.evronor.nif.starter.apm;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.nutz.dao.Dao;
import org.nutz.log.Logs;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.util.AntPathMatcher;

import tech.evronor.nif.apm.APMInterceptor;
import tech.evronor.nif.apm.APMPointcut;
import tech.evronor.nif.apm.collector.ClientIpCollector;
import tech.evronor.nif.apm.collector.HeaderCollector;
import tech.evronor.nif.apm.collector.MethodCollector;
import tech.evronor.nif.apm.collector.URLProvider;
import tech.evronor.nif.apm.collector.UserAgentProvider;
import tech.evronor.nif.apm.collector.UserCollector;
import tech.evronor.nif.apm.event.APMEventListener;
import tech.evronor.nif.apm.event.AuditLogAPMEventListener;
import tech.evronor.nif.apm.event.DefaultLogAPMEventListener;
import tech.evronor.nif.apm.event.audit.DefaultTableSuffixProvider;
import tech.evronor.nif.apm.event.audit.TableSuffixProvider;
import tech.evronor.nif.auth.service.AuthService;
import tech.evronor.nif.auth.service.AuthUser;
import tech.evronor.nif.starter.auth.AuthAutoConfiguration;
import tech.evronor.nif.utils.Ips;
import tech.evronor.nif.utils.ua.UserAgents;

/**
 * APM 自动配置类
 * <p>
 * 提供 APM 应用性能监控的自动配置
 * <p>
 * 功能模块：
 * - 事件监听器（审计日志、默认日志）
 * - 数据采集器（用户、URL、IP、方法、头信息）
 * - 切面拦截器（Spring AOP）
 * - User-Agent 解析
 * 
 * 配置项：
 * - nif.apm.enabled: 是否启用 APM（默认：true）
 * - nif.apm.listener.audit.enabled: 是否启用审计日志监听器（默认：false）
 * - nif.apm.listener.default-log-enabled: 是否启用默认日志监听器（默认：false）
 */
@AutoConfiguration
@ConditionalOnExpression("${nif.apm.enabled:true}")
@EnableConfigurationProperties(APMConfigurationProperties.class)
@AutoConfigureAfter(AuthAutoConfiguration.class)
public class APMConfiguration {

    /**
     * 审计日志表后缀提供器
     *
     * @param config 配置属性
     * @return 表后缀提供器
     */
    @Bean
    @ConditionalOnMissingBean
    TableSuffixProvider tableSuffixProvider(APMConfigurationProperties config) {
        // The policy comes from the audit listener settings. A user-defined TableSuffixProvider
        // bean takes precedence over this default.
        return new DefaultTableSuffixProvider(config.getListener().getAudit().getPolicy());
    }

    /**
     * 审计日志事件监听器
     * <p>
     * 将 APM 事件记录为审计日志
     * 
     * @param application 应用名称
     * @param dao Dao 实例
     * @param request HTTP 请求
     * @param tableSuffixProvider 表后缀提供器
     * @param config 配置属性
     * @return APM 事件监听器
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(Dao.class)
    @ConditionalOnExpression("${nif.apm.listener.audit.enabled:false}")
    APMEventListener auditApmEventListener(@Value("${spring.application.name}") String application,
                                            Dao dao,
                                            HttpServletRequest request,
                                            TableSuffixProvider tableSuffixProvider,
                                            APMConfigurationProperties config) {
        // Declared before the default log listener, and both need a missing APMEventListener. So
        // when audit is enabled and a Dao bean exists, the default log listener is not created
        // even if its own flag is on.
        return new AuditLogAPMEventListener(dao,
                application,
                tableSuffixProvider,
                config.getListener().getAudit().isWriteToDatabase());
    }

    /**
     * 默认日志事件监听器
     * <p>
     * 将 APM 事件输出到日志
     * 
     * @param application 应用名称
     * @param request HTTP 请求
     * @return APM 事件监听器
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnExpression("${nif.apm.listener.default-log-enabled:false}")
    APMEventListener defaultLogAPMEventListener(@Value("${spring.application.name}") String application,
                                                 HttpServletRequest request) {
        return new DefaultLogAPMEventListener(application);
    }

    /**
     * URL 提供器
     * <p>
     * 提供当前请求的 URL
     * 
     * @param request HTTP 请求
     * @return URL 提供器
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    URLProvider urlProvider(HttpServletRequest request) {
        // The injected request is a Spring proxy to the current thread's request. This singleton
        // lambda therefore reads the live request on each call and must run during request
        // handling.
        return request::getRequestURI;
    }

    /**
     * 客户端 IP 采集器
     * <p>
     * 提供客户端 IP 地址
     * 
     * @param request HTTP 请求
     * @return 客户端 IP 采集器
     */
    @Bean
    @ConditionalOnMissingBean
    ClientIpCollector clientIpCollector(HttpServletRequest request) {
        return () -> Ips.getIP(request);
    }

    /**
     * HTTP 方法采集器
     * <p>
     * 提供 HTTP 请求方法（GET, POST 等）
     * 
     * @param request HTTP 请求
     * @return HTTP 方法采集器
     */
    @Bean
    @ConditionalOnMissingBean
    MethodCollector methodCollector(HttpServletRequest request) {
        return request::getMethod;
    }

    /**
     * HTTP 头信息采集器
     * <p>
     * 提供所有 HTTP 请求头信息
     * 
     * @param request HTTP 请求
     * @return HTTP 头信息采集器
     */
    @Bean
    @ConditionalOnMissingBean
    HeaderCollector headerCollector(HttpServletRequest request) {
        return () -> {
            // For a header sent several times, getHeader keeps only the first value. Keys keep the
            // case the container reports, so lookups in this map are case-sensitive.
            Map<String, Object> target = new HashMap<>();
            request.getHeaderNames()
                    .asIterator()
                    .forEachRemaining(h -> target.put(h, request.getHeader(h)));
            return target;
        };
    }

    /**
     * 基于 Auth 的用户采集器
     * <p>
     * 从认证上下文获取当前登录用户
     * <p>
     * 支持路径排除配置
     * 
     * @param authService 认证服务
     * @param request HTTP 请求
     * @param config 配置属性
     * @return 用户采集器
     */
    @Bean
    @ConditionalOnBean(AuthService.class)
    UserCollector authServiceUserCollector(AuthService authService,
                                           HttpServletRequest request,
                                           APMConfigurationProperties config) {
        return () -> {
            // With user checking off, the result is the empty string, not null as from the
            // fallback collector.
            if (!config.isUserCheck()) {
                return "";
            }
            String url = request.getRequestURI();
            AntPathMatcher matcher = new AntPathMatcher();
            if (url == null
                    || config.getIgnoresUserPaths()
                    .stream()
                    .filter(Objects::nonNull)
                    .anyMatch(p -> p == null || matcher.match(p, url))) {
                return "";
            }
            Optional<AuthUser> user = authService.optionalUser();
            // Anonymous requests also yield the empty string, so callers cannot tell them apart
            // from skipped paths.
            if (user.isEmpty()) {
                Logs.get().debugf("APM 用户采集：当前请求未登录，user 置空");
                return "";
            }
            return user.get().getUserName();
        };
    }

    /**
     * APM 切点
     * <p>
     * 定义 APM 监控的方法范围
     * 
     * @param config 配置属性
     * @return 切点
     */
    @Bean
    Pointcut apmPointcut(APMConfigurationProperties config) {
        APMPointcut apmPointcut = new APMPointcut();
        // Any mode other than CUSTOMER uses that mode's preset expression and ignores
        // pointcut.execution. CUSTOMER uses pointcut.execution as configured.
        String execution = config.getPointcut().getMode() != APMConfigurationProperties.Pointcut.Mode.CUSTOMER
                ? config.getPointcut().getMode().getExecution()
                : config.getPointcut().getExecution();
        if (execution != null) {
            apmPointcut.setExpression(execution);
        }
        return apmPointcut;
    }

    /**
     * APM 切面顾问
     * <p>
     * 将切点和拦截器组合
     * 
     * @param apmPointcut 切点
     * @param apmInterceptor 拦截器
     * @return 切面顾问
     */
    @Bean
    DefaultPointcutAdvisor apmPointcutAdvisor(@NonNull Pointcut apmPointcut, @NonNull APMInterceptor apmInterceptor) {
        DefaultPointcutAdvisor apmPointcutAdvisor = new DefaultPointcutAdvisor();
        apmPointcutAdvisor.setPointcut(apmPointcut);
        apmPointcutAdvisor.setAdvice(apmInterceptor);
        return apmPointcutAdvisor;
    }

    /**
     * 默认用户采集器
     * <p>
     * 返回 null（禁用用户采集）
     * 
     * @return 用户采集器
     */
    @Bean
    @ConditionalOnMissingBean
    UserCollector userCollector() {
        // Created only when no other UserCollector exists. The auth-based collector is declared
        // earlier, and this class is processed after AuthAutoConfiguration, so that collector wins
        // whenever an AuthService bean is present. Null here means no user collection is
        // configured, distinct from the empty string above.
        return () -> null;
    }

    /**
     * User-Agent 解析器
     * 
     * @return User-Agent 解析器
     */
    @Bean
    UserAgents userAgents() {
        return UserAgents.instance();
    }

    /**
     * User-Agent 提供器
     * 
     * @param request HTTP 请求
     * @param userAgents User-Agent 解析器
     * @return User-Agent 提供器
     */
    @Bean
    @ConditionalOnMissingBean
    UserAgentProvider userAgentProvider(HttpServletRequest request, UserAgents userAgents) {
        return () -> userAgents.userAgentHeaders(request);
    }

    /**
     * APM 拦截器
     * <p>
     * 组合所有数据采集器和事件发布器
     * 
     * @param applicationEventPublisher 事件发布器
     * @param collector 用户采集器
     * @param urlProvider URL 提供器
     * @param userAgentProvider User-Agent 提供器
     * @param clientIpCollector 客户端 IP 采集器
     * @param methodCollector HTTP 方法采集器
     * @param headerCollector HTTP 头信息采集器
     * @param config 配置属性
     * @return APM 拦截器
     */
    @Bean
    APMInterceptor apmInterceptor(ApplicationEventPublisher applicationEventPublisher,
                                  UserCollector collector,
                                  URLProvider urlProvider,
                                  UserAgentProvider userAgentProvider,
                                  ClientIpCollector clientIpCollector,
                                  MethodCollector methodCollector,
                                  HeaderCollector headerCollector,
                                  APMConfigurationProperties config) {
        // The argument order differs from this method's parameters: the header collector comes
        // before the method collector, and the user-agent flag precedes the IP collector. Keep
        // that order when changing this call.
        return new APMInterceptor(applicationEventPublisher,
                collector,
                urlProvider,
                userAgentProvider,
                headerCollector,
                methodCollector,
                config.isParseUserAgent(),
                clientIpCollector);
    }
}
