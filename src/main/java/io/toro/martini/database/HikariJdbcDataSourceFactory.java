/*
 * Maps a JDBC config and its driver onto a HikariCP pool and wraps that pool in a running data
 * source. Closing also goes through this factory, which shuts the pool under the source it made.
 */
package io.toro.martini.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Creates running data sources on a HikariCP connection pool.
 */
public final class HikariJdbcDataSourceFactory extends AbstractJdbcDataSourceFactory {

    @Override
    protected JdbcRunningDataSource create(final JdbcDatabase config, final JdbcDriver driver) {
        final HikariConfig poolConfig = new HikariConfig();
        poolConfig.setDriverClassName(driver.getClassName());
        poolConfig.setJdbcUrl(config.url());
        poolConfig.setUsername(config.username());
        poolConfig.setPassword(config.password());
        // The pool takes the config's name, so each database's pool can be told apart by it.
        poolConfig.setPoolName(config.name());
        return new JdbcRunningDataSource(new HikariDataSource(poolConfig), config);
    }

    /**
     * Closes the pool under a running data source that this factory made.
     */
    @Override
    public void close(final DataSource dataSource) {
        // Anything not built this way, such as an offline source or a source over another pool
        // type, is left untouched.
        if (dataSource instanceof JdbcRunningDataSource running && running.getDelegate() instanceof HikariDataSource pool) {
            pool.close();
        }
    }

}
