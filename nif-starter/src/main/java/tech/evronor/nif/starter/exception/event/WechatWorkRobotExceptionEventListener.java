/*
 * Turns each wrapped exception from the base listener into a markdown message and posts it to a
 * webhook on a background thread. handleException only queues a task on a single-thread executor
 * with a bounded queue of 100, so callers are never blocked by the HTTP call. The worker builds
 * the message from the exception's type, code and message plus the application name and ip fields,
 * and it logs failures instead of throwing them. When the bean is container-managed, init must run
 * after construction to replace ip with the local host address, and shutdown stops the executor.
 */
package tech.evronor.nif.starter.exception.event;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Logs;
import org.springframework.beans.factory.annotation.Value;

import tech.evronor.nif.web.xss.utils.XssHolder;

/**
 * 创建一个微信机器人来接收通知
 * 异常通知投递异步化:使用单 worker + 有界队列(容量100);队列满时由拒绝策略丢弃新通知并记录日志。
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class WechatWorkRobotExceptionEventListener extends ExceptionEventListener {

    String webhook;
    /**
     * When Spring manages the bean, this field injection runs after the constructor and replaces
     * whatever application value was passed in.
     */
    @Value("${spring.application.name}")
    String application;
    /**
     * init overwrites this after construction, so a constructor-supplied ip only survives if init
     * is never called.
     */
    String ip;
    /**
     * The value is passed unchanged to post3 as its timeout argument.
     */
    @Builder.Default
    int timeout = 5 * 1000;
    // 单 worker + 有界队列 100 + 自定义拒绝策略:满了就丢弃新通知并记录日志。
    @Getter
    final ExecutorService notifier = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                                                            new LinkedBlockingQueue<>(100), r -> {
                                                                Thread t = new Thread(r, "nif-exception-wechat-notifier");
                                                                // A daemon worker does not keep the JVM alive if
                                                                // queued notifications remain at exit.
                                                                t.setDaemon(true);
                                                                return t;
                                                            }, (r, executor) -> Logs.get()
                                                                                    .warnf("企业微信异常通知队列已满(100),丢弃一条异常通知"));
    static final List<String> ignore = Lang.list("tech.evronor.axe.auth.AuthException");
    public WechatWorkRobotExceptionEventListener(String webhook, String application, String ip, int timeout) {
        this.webhook = webhook;
        this.application = application;
        this.ip = ip;
        this.timeout = timeout;
    }

    @PostConstruct
    public void init() {
        // The local variable lets both the success path and the fallback path assign ip once
        // before it is copied to the field.
        String ip;
        try {
            // 组装企业微信通知中的 ip 信息
            InetAddress addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            Logs.get().warnf("获取本机 IP 失败,企业微信通知中实例 IP 显示 unknown: %s", e.getMessage());
            // The fallback keeps the message readable rather than leaving ip null.
            ip = "unknown";
        }
        this.ip = ip;
    }

    @PreDestroy
    public void shutdown() {
        // After shutdown, already queued tasks still run, but any further execute call goes to the
        // rejection handler, which only logs a warning.
        notifier.shutdown();
    }

    /**
     * 异常通知异步化:投递到单 worker 队列执行发送,发送失败只打日志、不外抛。
     */
    @Override
    public void handleException(ExceptionWrapper e) {
        // At most one send runs and 100 more wait, so the 102nd outstanding notification is
        // dropped with a warning.
        notifier.execute(() -> sendNotify(e));
    }

    /**
     * 真正发送企业微信通知(在 notifier 单 worker 线程中执行);失败只降级打日志。
     * webhook 未配置时跳过发送。
     */
    private void sendNotify(ExceptionWrapper e) {
        // The webhook is checked on every send, so a webhook set later through the setter takes
        // effect for later events.
        if (Strings.isBlank(webhook)) {
            // 未配置 webhook,跳过异常通知并记录
            Logs.get().warnf("企业微信 webhook 未配置,跳过异常通知");
            return;
        }
        // The code comes from the wrapper: 403 for authorization errors, 400 for validation
        // errors, else 500, and each %n line starting with > renders as a quoted row.
        try {
            // XssHolder.remove in the finally block undoes this on every exit path, so the reused
            // worker thread carries nothing into the next task.
            XssHolder.set(false, true, Lang.array());
            // 通过 Nutz 发送 http 请求到企业微信 webhook
            // 企业微信需求格式为 json,形如 {"msgtype": "markdown","markdown":{"content":message}}
            Http.post3(webhook, Json.toJson(
                               NutMap.NEW().addv("msgtype", "markdown")
                                     .addv("markdown",
                                           NutMap.NEW().addv("content", String.format(
                                                                     "应用系统发生异常<font color='warning'>%s</font>"
                                                                     + "，请相关"
                                                                     + "同事注意。%n>服务: <font color='comment'> %s"
                                                                     + "</font>%n>实例ip: <font color='comment'> %s"
                                                                     + "</font>%n>代码: <font color='comment'> %s</font>"
                                                                     + "%n>内容:%n`%s`%n>",
                                                                     e.getType(),
                                                                     application,
                                                                     ip,
                                                                     e.getCode(),
                                                                     e.getMessage())))),
                       Header.create()
                             .asJsonContentType(),
                       timeout); 
        } catch (Exception ex) {
            // Only the failure message is logged and nothing is rethrown, so the task ends
            // normally.
            Logs.get().warnf("企业微信机器人异常通知失败(已隔离): %s", ex.getMessage());
        } finally {
            XssHolder.remove();
        }
    }

}
