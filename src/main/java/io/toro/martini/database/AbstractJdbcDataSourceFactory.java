package io.toro.martini.database;

import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Base class for all JDBC based DataSource factories.
 * <p>
 * Subclasses only have to implement {@link #create(JdbcDatabase, JdbcDriver)}.
 */
abstract class AbstractJdbcDataSourceFactory implements DataSourceFactory {

    /**
     * A null config is not an instance of JdbcDatabase, so this returns false rather than
     * throwing.
     */
    public final boolean supports(final Database config) {
        return config instanceof JdbcDatabase;
    }

    /**
     * Expects a config that already passed supports(); any other Database type fails the cast with
     * ClassCastException.
     */
    @Override
    public JdbcOfflineDataSource createOffline(final Database config) {
        return new JdbcOfflineDataSource((JdbcDatabase) config);
    }

    @Override
    public JdbcRunningDataSource createRunning(final Database config) {
        Preconditions.checkNotNull(config, "Null database config");
        Preconditions.checkArgument(config instanceof JdbcDatabase, "Database config is not JDBC");

        final JdbcDatabase jdbcDatabase = (JdbcDatabase) config;
        final String driverClassName = jdbcDatabase.driverClassName();
        // Only drivers listed by JdbcDriverSupplier whose class could be loaded resolve here. A
        // class on the classpath but not in that list also fails the check below, and so does a
        // null class name.
        final Optional<JdbcDriver> driver = this.getDriverForClassName(driverClassName);
        Preconditions.checkArgument(driver.isPresent(), "The requested driver '%s' by '%s' is not available in the classpath", driverClassName,
                jdbcDatabase.name());
        return this.create(jdbcDatabase, driver.get());
    }

    /**
     * No-op by default.
     */
    public void close(final DataSource dataSource) {
    }

    private Optional<JdbcDriver> getDriverForClassName(final String className) {
        return Optional.ofNullable(JdbcDriverSupplier.getDriverByClass(className));
    }

    /**
     * Creates the JdbcRunningDataSource.
     * Implementors will create the data source as they see need : a pooling DataSource, a jtajca DataSource, etc.
     *
     * @param config JdbcDatabase
     * @param driver the JdbcDriver
     * @return JdbcRunningDataSource
     */
    protected abstract JdbcRunningDataSource create(final JdbcDatabase config, final JdbcDriver driver);

}
