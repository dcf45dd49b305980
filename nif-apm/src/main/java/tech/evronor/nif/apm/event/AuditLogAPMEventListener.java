package tech.evronor.nif.apm.event;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.nutz.dao.Dao;
import org.nutz.dao.TableName;
import org.nutz.lang.Strings;
import org.springframework.core.annotation.AnnotationUtils;

import tech.evronor.nif.apm.APMIgnore;
import tech.evronor.nif.apm.APMLog;
import tech.evronor.nif.apm.event.audit.AuditLog;
import tech.evronor.nif.apm.event.audit.TableSuffixProvider;

/**
 * 审计日志事件监听器实现，继承自 {@link AbstractAuditLogAPMEventListener}。
 *
 * <p>该监听器基于 OpenAPI 注解实现以下方法：</p>
 * <ul>
 *     <li>{@link #tagName(Class, Method)}: 获取 {@link Tag#description()} 作为 tag</li>
 *     <li>{@link #operationName(Class, Method)}: 获取 {@link Operation#summary()} 作为 operation</li>
 *     <li>{@link #ignore(APMLog, Class, Method)}: 忽略条件为方法上存在 @{@link APMIgnore}，或 tagName/operation 为空</li>
 * </ul>
 */
public class AuditLogAPMEventListener extends AbstractAuditLogAPMEventListener {

    public AuditLogAPMEventListener(Dao dao, String application, TableSuffixProvider tableSuffixProvider, boolean writeToDatabase) {
        super(dao, application, tableSuffixProvider, writeToDatabase);
    }

    @Override
    public String tagName(@Nullable Class<?> clazz, @Nullable Method method) {
        // An empty tag for a missing class makes ignore return true.
        if (clazz == null) {
            return "";
        }
        // Spring's lookup also finds the tag when it is used as a meta-annotation.
        Tag tag = AnnotationUtils.getAnnotation(clazz, Tag.class);
        return Optional.ofNullable(tag)
                .map(Tag::description)
                .orElse("");
    }

    @Override
    public String operationName(@Nullable Class<?> clazz, @Nullable Method method) {
        if (method == null) {
            return "";
        }
        Operation operation = AnnotationUtils.getAnnotation(method, Operation.class);
        return Optional.ofNullable(operation)
                .map(Operation::summary)
                .orElse("");
    }

    @Override
    public boolean ignore(APMLog log, @Nullable Class<?> clazz, @Nullable Method method) {
        // Without a method there is nothing to tag, so the log is skipped.
        if (method == null) {
            return true;
        }
        boolean hasIgnoreAnnotation = Optional.ofNullable(AnnotationUtils.getAnnotation(method, APMIgnore.class)).isPresent();
        // Only methods with a non-blank tag description and operation summary, and without
        // APMIgnore, are stored.
        return hasIgnoreAnnotation || Strings.isBlank(tagName(clazz, method)) || Strings.isBlank(operationName(clazz, method));
    }

    /**
     * 缓存已创建的表后缀，避免重复 DDL 检查
     */
    private final ConcurrentHashMap<String, Boolean> createdTables = new ConcurrentHashMap<>();

    @Override
    public void createTable(String suffix) {
        // 仅当该表后缀未被处理过时才执行 DDL
        // Other threads with the same suffix wait until it is done; a failed creation records
        // nothing, so the next log tries again.
        createdTables.computeIfAbsent(suffix, s -> {
            // The false flag keeps an existing table instead of dropping it.
            TableName.run(s, () -> getDao().create(AuditLog.class, false));
            return Boolean.TRUE;
        });
    }

    @Override
    public void saveLog(String suffix, AuditLog log) {
        // The suffix applies only inside the run block, so the insert targets the suffixed table.
        TableName.run(suffix, () -> getDao().insert(log));
    }
}
