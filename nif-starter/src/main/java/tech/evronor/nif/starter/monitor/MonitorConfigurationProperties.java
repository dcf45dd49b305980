/*
 * Binds nif.monitor.* into a root object and four nested sections. Each section is created with
 * defaults, so a missing section still yields usable values. Of the four sections, only Security
 * is enabled by default.
 */
package tech.evronor.nif.starter.monitor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.nutz.lang.Lang;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 监控配置
 * <p>
 * 配置前缀：nif.monitor
 */
@Data
@ConfigurationProperties("nif.monitor")
public class MonitorConfigurationProperties {

    /**
     * 链路健康检测结果的缓存时长（秒），0 表示每次都检测（默认：30）
     */
    long interval = 30;

    /**
     * 服务间链路健康检测
     */
    Chain chain = new Chain();

    /**
     * Druid 连接池监控
     */
    Druid druid = new Druid();

    /**
     * HttpClient 连接池监控
     */
    Http http = new Http();

    /**
     * Actuator 访问控制
     */
    Security security = new Security();

    /**
     * The LinkedHashMap keeps services in insertion order, so name-to-URL entries are read back in
     * the order they were added.
     */
    @Data
    public static class Chain {
        /**
         * 是否启用（默认：false）
         */
        boolean enabled = false;

        /**
         * 下游服务名称 -> 健康检查地址，如 order: http://order/actuator/health
         */
        Map<String, String> services = new LinkedHashMap<>();
    }

    @Data
    public static class Druid {
        /**
         * 是否启用（默认：false）
         */
        boolean enabled = false;
    }

    @Data
    public static class Http {
        /**
         * 是否启用（默认：false）
         */
        boolean enabled = false;
    }

    /**
     * The whitelist and proxy lists hold IPs or ranges as strings and start empty. paths are
     * servlet URL patterns, defaulting to every path under /actuator.
     */
    @Data
    public static class Security {
        /**
         * 是否启用 Actuator 访问控制（默认：true）
         */
        boolean enabled = true;

        /**
         * 是否信任代理转发的 X-Forwarded-For（默认：false）
         */
        boolean trustForwardedHeader = false;

        /**
         * 受信任的代理 IP 或网段
         */
        List<String> trustedProxies = Lang.list();

        /**
         * 允许访问的 IP 或网段
         */
        List<String> ipWhitelist = Lang.list();

        /**
         * 是否允许内网及本机地址访问（默认：true）
         */
        boolean allowPrivate = true;

        /**
         * 受保护的路径（Servlet url pattern）
         */
        String[] paths = {"/actuator/*"};
    }
}
