/*
 * Adapts a Druid connection pool to Spring Boot's pool metadata contract so Spring's data source
 * metrics can read it. Each getter queries the wrapped pool on every call, so values are live, not
 * snapshots.
 */
package tech.evronor.nif.starter.monitor.metrics.druid;

import com.alibaba.druid.pool.DruidDataSource;

import org.jspecify.annotations.NonNull;
import org.springframework.boot.jdbc.metadata.AbstractDataSourcePoolMetadata;

public class DruidDataSourcePoolMetadata extends AbstractDataSourcePoolMetadata<DruidDataSource> {
    public DruidDataSourcePoolMetadata(DruidDataSource dataSource) {
        super(dataSource);
    }

    @Override
    public @NonNull Integer getActive() {
        return getDataSource().getActiveCount();
    }

    @Override
    public @NonNull Integer getMax() {
        return getDataSource().getMaxActive();
    }

    @Override
    public @NonNull Integer getMin() {
        // The minimum is the pool's minimum idle setting, not a count of open connections.
        return getDataSource().getMinIdle();
    }

    @Override
    public @NonNull String getValidationQuery() {
        // A pool with no validation query reports an empty string instead of null, keeping the
        // non-null contract.
        var result = getDataSource().getValidationQuery();
        return result == null ? "" : result;
    }

    @Override
    public @NonNull Boolean getDefaultAutoCommit() {
        return getDataSource().isDefaultAutoCommit();
    }
}
