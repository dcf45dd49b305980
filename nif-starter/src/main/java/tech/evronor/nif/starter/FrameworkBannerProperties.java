package tech.evronor.nif.starter;

import jakarta.annotation.PostConstruct;

import java.util.Objects;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 框架启动 Banner 配置
 * <p>
 * 配置前缀：nif.banner
 * 
 * 配置项说明：
 * - enabled: 是否在启动时打印框架信息横幅（默认：true）
 * 
 * 示例配置：
 * <pre>
 * nif:
 *   banner:
 *     enabled: true
 * </pre>
 */
@ConfigurationProperties(prefix = "nif.banner")
@Data
public class FrameworkBannerProperties {

    /**
     * 是否启用框架 Banner
     */
    private boolean enabled = true;

    /**
     * 启用时打印框架名称与版本（取自 jar 的 MANIFEST，未打包运行时版本为空）
     */
    @PostConstruct
    void printBanner() {
        if (enabled) {
            Package pkg = FrameworkBannerProperties.class.getPackage();
            System.out.printf("%n :: %s :: (v%s)%n%n", Objects.requireNonNullElse(pkg.getImplementationTitle(), "nif"),
                    Objects.requireNonNullElse(pkg.getImplementationVersion(), ""));
        }
    }
}
