/*
 * Registers the SQL injection checker and the filter that uses it. Both are active by default
 * because matchIfMissing is true, and setting nif.web.sql-injection.enabled to any value other
 * than true removes both beans.
 */
package tech.evronor.nif.starter.security.sql;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import tech.evronor.nif.web.sql.SqlInjectionChecker;
import tech.evronor.nif.web.sql.SqlInjectionFilter;

@AutoConfiguration
@EnableConfigurationProperties(SqlInjectionConfigurationProperties.class)
public class SqlInjectionAutoConfiguration {

    @Bean
    @ConditionalOnProperty(prefix = "nif.web.sql-injection", name = "enabled", havingValue = "true", matchIfMissing = true)
    SqlInjectionChecker sqlInjectionChecker() {
        return new SqlInjectionChecker();
    }

    /**
     * The filter is built from the bound properties: the enabled flag, the exclude path list
     * (empty when unset) and whether request bodies are checked, plus the checker bean above.
     */
    @Bean
    @ConditionalOnProperty(prefix = "nif.web.sql-injection", name = "enabled", havingValue = "true", matchIfMissing = true)
    SqlInjectionFilter sqlInjectionFilter(SqlInjectionConfigurationProperties sqlConfig,
                                          SqlInjectionChecker sqlInjectionChecker) {
        return new SqlInjectionFilter(
                sqlConfig.isEnabled(),
                sqlConfig.getExcludePaths(),
                sqlConfig.isCheckBody(),
                sqlInjectionChecker);
    }
}
