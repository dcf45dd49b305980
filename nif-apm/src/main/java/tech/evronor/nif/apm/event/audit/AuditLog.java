/*
 * nutz entity for one audit row, filled from an APMLog plus tag and operation text. The table name
 * contains a ${suffix} variable, so a suffix must be bound on the calling thread before any read
 * or write, as APMAuditLogTest does with TableName.set and clear. Each suffix the provider
 * returns, one per year, quarter or month, names its own table.
 */
package tech.evronor.nif.apm.event.audit;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * 审计日志表实体，表名后缀由 {@link TableSuffixProvider} 提供，通过 {@code TableName.run(suffix, ...)} 填入
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("audit_log_${suffix}")
public class AuditLog {

    /**
     * nutz treats a numeric Id as database-generated, so rows read back in id order come out in
     * insert order.
     */
    @Id
    private long id;

    @Column
    private String application;

    @Column
    private String server;

    /**
     * user 在 H2、PostgreSQL 中是保留字，换用 user_name 列
     */
    @Column("user_name")
    private String user;

    /**
     * hump maps the camelCase field to an underscore column name, for example clientIp to
     * client_ip; a plain Column keeps the field name.
     */
    @Column(hump = true)
    private String clientIp;

    /**
     * Widened to 1024 characters because full user-agent strings run long; the parsed device, OS
     * and browser sit in their own columns.
     */
    @Column(hump = true)
    @ColDefine(width = 1024)
    private String userAgent;

    @Column
    private String device;

    @Column(hump = true)
    private String operatingSystem;

    @Column(hump = true)
    private String operatingSystemVersion;

    @Column
    private String brower;

    @Column(hump = true)
    private String browerVersion;

    @Column(hump = true)
    private LocalDateTime actionTime;

    @Column
    @ColDefine(width = 1024)
    private String url;

    @Column(hump = true)
    private String traceId;

    @Column(hump = true)
    private String httpMethod;

    /**
     * 请求头 JSON
     */
    @Column
    @ColDefine(type = ColType.TEXT)
    private String headers;

    /**
     * 方法签名
     */
    @Column
    @ColDefine(width = 1024)
    private String method;

    /**
     * 参数 JSON
     */
    @Column
    @ColDefine(type = ColType.TEXT)
    private String args;

    /**
     * 返回值 JSON
     */
    @Column(hump = true)
    @ColDefine(type = ColType.TEXT)
    private String returnObj;

    @Column
    private boolean exception;

    /**
     * TEXT rather than a bounded width, so a 300-character message, as in APMAuditLogTest, is
     * stored whole.
     */
    @Column
    @ColDefine(type = ColType.TEXT)
    private String message;

    @Column
    @ColDefine(type = ColType.TEXT)
    private String stack;

    /**
     * 异常类型
     */
    @Column
    @ColDefine(width = 512)
    private String type;

    @Column(hump = true)
    private long actionDuration;

    /**
     * 标签（如 OpenAPI Tag 描述）
     */
    @Column
    private String tag;

    /**
     * 操作（如 OpenAPI Operation 摘要）
     */
    @Column
    private String operating;
}
