/*
 * Turns each APMLog into an AuditLog row and writes it into a table chosen by a suffix. The
 * three-argument handleAPMLog stamps the server IP and application name and logs the entry. It
 * stops if the subclass's ignore says so or if writeToDatabase is false. Otherwise it copies the
 * fields, serializes the arguments and return value to compact JSON, lets beforeSave adjust the
 * record, and calls createTable and then saveLog with the provider's suffix. init must run before
 * events arrive, because it sets the server IP, and storage failures are logged and swallowed.
 */
package tech.evronor.nif.apm.event;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Lang;
import org.nutz.log.Logs;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

import tech.evronor.nif.apm.APMLog;
import tech.evronor.nif.apm.event.audit.AuditLog;
import tech.evronor.nif.apm.event.audit.TableSuffixProvider;

/**
 * @descript: 审计日志事件监听器基类，将 APMLog 转换为 AuditLog 并按表后缀落库
 */
@RequiredArgsConstructor
public abstract class AbstractAuditLogAPMEventListener extends APMEventListener {
    /**
     * 使用数据存储
     *
     * @return Dao
     */
    @Getter
    private final Dao dao;

    @Getter
    private final String application;

    @Getter
    private final TableSuffixProvider tableSuffixProvider;

    @Getter
    private final boolean writeToDatabase;

    /**
     * Set by init and null until then.
     */
    @Getter
    String ip;

    @PostConstruct
    public void init() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            // Wrapping turns the checked exception into an unchecked one, so failing to resolve
            // the local host aborts bean initialization.
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * 当前日志表不存在时，创建之
     *
     * @param suffix 表后缀
     */
    public abstract void createTable(String suffix);

    /**
     * 保存日志
     * @param suffix 表后缀
     */
    public abstract void saveLog(String suffix, AuditLog log);

    /**
     * 标注方法标签
     * @param clazz class
     * @param method method
     * @return 标签
     */
    public abstract String tagName(@Nullable Class<?> clazz, @Nullable Method method) ;

    /**
     * 标注方法操作
     * @param clazz class
     * @param method method
     * @return 操作
     */
    public abstract String operationName(@Nullable Class<?> clazz, @Nullable Method method);

    /**
     * 忽略部分APM-Log信息
     * @return boolean  true:忽略 false:不忽略
     */
    public abstract boolean ignore(APMLog log, @Nullable Class<?> clazz, @Nullable Method method);


    @Override
    public void handleAPMLog(APMLog log, @Nullable Class<?> clazz, @Nullable Method method) {
        // Stamping happens before the ignore check, so even ignored logs show server and
        // application in the debug line.
        log.setServer(ip).setApplication(application);

        Logs.get().debugf("[APM日志]: %s", Json.toJson(log, JsonFormat.compact()));

        // Ignore is checked first and then the write flag, so tagName and operationName are only
        // computed for logs that will be stored.
        if(ignore(log, clazz, method)) {
            return;
        }

        if(!writeToDatabase) {
            return;
        }
        String tagName = tagName(clazz, method);
        String operationName = operationName(clazz, method);

        AuditLog auditLog = AuditLog.builder().application(log.getApplication())
                .server(log.getServer())
                .user(log.getUser())
                .clientIp(log.getClientIp())
                .userAgent(log.getUserAgent())
                .device(log.getDevice())
                .operatingSystem(log.getOperatingSystem())
                .operatingSystemVersion(log.getOperatingSystemVersion())
                .brower(log.getBrower())
                .browerVersion(log.getBrowerVersion())
                .actionTime(log.getActionTime())
                .url(log.getUrl())
                .traceId(log.getTraceId())
                .httpMethod(log.getHttpMethod())
                .headers(log.getHeaders() != null ? Json.toJson(log.getHeaders(), JsonFormat.compact()) : null)
                .method(log.getMethod())
                .exception(log.isException())
                .message(log.getMessage())
                .stack(log.getStack())
                .type(log.getType())
                .actionDuration(log.getActionDuration())
                .tag(tagName)
                .operating(operationName).build();

        //集合json化
        if (Lang.isNotEmpty(log.getArgs())) {
            // An empty args array or an empty return value skips serialization and leaves that
            // column unset.
            auditLog.setArgs(toString(log.getArgs()));
        }

        if (Lang.isNotEmpty(log.getReturnObj())) {
            auditLog.setReturnObj(toString(log.getReturnObj()));
        }
        
        // 保存前允许子类对 AuditLog 进行自定义处理
        auditLog = beforeSave(auditLog);

        // 异常隔离处理：落库失败不应抛出影响正常接口调用
        try {
            // createTable runs before every save, and whether it does any work is up to the
            // subclass.
            createTable(tableSuffixProvider.tableSuffix());
            saveLog(tableSuffixProvider.tableSuffix(), auditLog);
        } catch (Exception e) {
            // On failure the entry is lost and only a warning is logged.
            Logs.get().warnf("APM 审计日志落库失败(已隔离): %s", e.getMessage());
        }
    }

    /**
     * Hook that returns the record unchanged by default; whatever instance it returns is what gets
     * saved.
     */
    protected AuditLog beforeSave(AuditLog auditLog) {
        return auditLog;
    }

    /**
     * 判断传入的参数obj是否是SpringMVC 的内置对象
     *
     * @param obj 参数
     * @return true 是 Spring 的内置对象，如 HttpServletRequest
     */
    public boolean isSpringMvcBuiltInObject(Object obj) {
        // Values of these types are recorded only by their class name, not serialized.
        return (obj instanceof HttpServletRequest
                || obj instanceof HttpServletResponse
                || obj instanceof HttpSession
                || obj instanceof ResponseEntity<?>
                || obj instanceof Model
                || obj instanceof ModelAndView
                || obj instanceof ModelMap
                || obj instanceof WebRequest
                || obj instanceof Locale
                || obj instanceof Principal
                || obj instanceof MultipartFile
                || obj instanceof MultipartHttpServletRequest
                || obj instanceof InputStream
                || obj instanceof OutputStream
                || obj instanceof Reader
                || obj instanceof Writer);
    }

    /**
     * 将输入的 args 数组转换为 JSON 字符串
     */
    public String toString(Object[] args) {
        // 将传入的 args 数组的各个元素进行过滤或转换
        List<Object> result = Arrays.stream(args)
                .map(item -> {
                    // 如果元素是 MVC 内置对象，返回其类名
                    if (isSpringMvcBuiltInObject(item)) {
                        // For example, a request argument is stored as the string name of its
                        // implementing class.
                        return item.getClass().getName();
                    }
                    // 尝试将元素转换为 JSON 字符串，不抛出异常则返回元素本身，否则返回其类名
                    else {
                        try {
                            // The trial serialization is only a check: the item itself is kept and
                            // serialized again in the final list, and an item that fails becomes
                            // its class name, so [request, dto] yields ["<request class>", {dto
                            // fields}].
                            Json.toJson(item);
                            return item;
                        } catch (Exception e) {
                            return item.getClass().getName();
                        }
                    }
                }).toList();


        // 将过滤和转换后的结果列表以紧凑格式转换为 JSON 字符串
        return Json.toJson(result, JsonFormat.compact());
    }

    /**
     * 将输入的 Object 转换成 JSON 字符串输出
     */
    public String toString(Object arg) {
        // The single-object version returns its JSON directly, with the same class-name fallback.
        if (isSpringMvcBuiltInObject(arg)) {
            return arg.getClass().getName();
        } else {
            try {
                // 尝试将对象序列化为 JSON 字符串
                return Json.toJson(arg, JsonFormat.compact());
            } catch (Exception e) {
                // 如果序列化时发生异常，返回对象类的名称
                return arg.getClass().getName();
            }
        }
    }

    /**
     * The one-argument version only stamps and logs with no database write; events from the base
     * class go to the three-argument override above.
     */
    @Override
    public void handleAPMLog(APMLog log) {

        // 真实IP
        log.setServer(ip).setApplication(application);

        Logs.get().debugf("[APM日志]: %s", Json.toJson(log, JsonFormat.compact()));
    }

}
