/*
 * Binds the nif.apm.* settings into nested objects. Each object is created with its defaults, so
 * an unset section is never null. Pointcut.Mode holds the ready-made AspectJ pointcut expressions
 * chosen by mode.
 */
package tech.evronor.nif.starter.apm;

import java.util.List;

import lombok.Data;
import lombok.Getter;

import org.nutz.lang.Lang;
import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.nif.apm.event.audit.Policy;

/**
 * APM 配置
 * <p>
 * 配置前缀：nif.apm
 */
@Data
@ConfigurationProperties("nif.apm")
public class APMConfigurationProperties {

    /**
     * 是否启用 APM（默认：true）
     */
    boolean enabled = true;

    /**
     * 是否采集当前登录用户（默认：true）
     */
    boolean userCheck = true;

    /**
     * 不采集用户的路径（Ant 风格）
     */
    List<String> ignoresUserPaths = Lang.list();

    /**
     * 是否解析 User-Agent（默认：true）
     */
    boolean parseUserAgent = true;

    /**
     * 事件监听器配置
     */
    Listener listener = new Listener();

    /**
     * 切点配置
     */
    Pointcut pointcut = new Pointcut();

    /**
     * Bound from nif.apm.listener.*, with the audit settings one level deeper.
     */
    @Data
    public static class Listener {
        /**
         * 是否启用默认日志监听器（默认：false）
         */
        boolean defaultLogEnabled = false;

        /**
         * 审计日志监听器配置
         */
        Audit audit = new Audit();
    }

    /**
     * Bound from nif.apm.listener.audit.*; policy defaults to Policy.MONTH.
     */
    @Data
    public static class Audit {
        /**
         * 是否启用审计日志监听器（默认：false）
         */
        boolean enabled = false;

        /**
         * 审计日志分表策略（默认：按月）
         */
        Policy policy = Policy.MONTH;

        /**
         * 是否写入数据库（默认：true）
         */
        boolean writeToDatabase = true;
    }

    /**
     * Bound from nif.apm.pointcut.*; execution stays null unless configured.
     */
    @Data
    public static class Pointcut {
        /**
         * 切点模式，CUSTOMER 时使用 execution（默认：ANNOTATION）
         */
        Mode mode = Mode.ANNOTATION;

        /**
         * 自定义 AspectJ 表达式，仅 mode 为 CUSTOMER 时生效
         */
        String execution;

        /**
         * Each preset wraps its alternatives in one pair of parentheses before appending the
         * exclusions. In AspectJ && binds tighter than ||, so without the parentheses the
         * exclusions would apply only to the last alternative.
         */
        public enum Mode {
            /**
             * 标注了 @APM 的类或方法，@APMIgnore 除外
             */
            ANNOTATION("(@within(tech.evronor.nif.apm.APM) || @annotation(tech.evronor.nif.apm.APM))" + Mode.NOT_IGNORED),
            /**
             * 所有 Controller / RestController 的方法，@APMIgnore 除外
             */
            CONTROLLER("(@within(org.springframework.stereotype.Controller)"
                    + " || @within(org.springframework.web.bind.annotation.RestController))" + Mode.NOT_IGNORED),
            /**
             * ANNOTATION 与 CONTROLLER 之和
             */
            ALL("(@within(tech.evronor.nif.apm.APM) || @annotation(tech.evronor.nif.apm.APM)"
                    + " || @within(org.springframework.stereotype.Controller)"
                    + " || @within(org.springframework.web.bind.annotation.RestController))" + Mode.NOT_IGNORED),
            /**
             * 使用 nif.apm.pointcut.execution
             */
            CUSTOMER(null);

            /**
             * Must remain a compile-time constant. The enum constants are built before other
             * static fields are assigned, and only a constant is inlined into their arguments, so
             * a computed value would be read as null.
             */
            private static final String NOT_IGNORED =
                    " && !@within(tech.evronor.nif.apm.APMIgnore) && !@annotation(tech.evronor.nif.apm.APMIgnore)";

            /**
             * 预置的 AspectJ 表达式，CUSTOMER 为 null
             */
            @Getter
            private final String execution;

            /**
             * CUSTOMER passes null, so its getter returns null and the expression has to come from
             * Pointcut.execution.
             */
            Mode(String execution) {
                this.execution = execution;
            }
        }
    }
}
