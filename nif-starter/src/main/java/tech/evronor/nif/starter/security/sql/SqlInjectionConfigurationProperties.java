/*
 * Binds the nif.web.sql-injection settings. The check and body scanning both default to on, and
 * excludePaths starts as an empty list rather than null.
 */
package tech.evronor.nif.starter.security.sql;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("nif.web.sql-injection")
public class SqlInjectionConfigurationProperties {
    /** 总开关（默认开启） */
    boolean enabled = true;

    /** 排除路径 */
    List<String> excludePaths = new ArrayList<>();

    /** 是否检查请求体（默认开启） */
    boolean checkBody = true;
}
