/*
 * Gives a JDBC data source whose database is not running, built by the factory's createOffline
 * from a JdbcDatabase config. Each attempt to connect, query or get the parent logger throws an
 * exception naming the configured data source, while logging and login-timeout settings are
 * accepted and ignored.
 */
package io.toro.martini.database;

import io.toro.common.data.Pageable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * JDBC {@link OfflineDataSource} implementation.
 */
final class JdbcOfflineDataSource extends OfflineDataSource implements JdbcDataSource {

    JdbcOfflineDataSource(final JdbcDatabase config) {
        super(config);
    }

    @Override
    @Deprecated
    public JdbcDatabase getConfig() {
        // The cast holds because the only constructor takes a JdbcDatabase.
        return (JdbcDatabase) super.getConfig();
    }

    @Override
    public java.sql.Connection getConnection() throws SQLException {
        throw new SQLException("DataSource '" + this.getConfig().name() + "' is not running");
    }

    @Override
    public java.sql.Connection getConnection(final String username, final String password) throws SQLException {
        throw new SQLException("DataSource '" + this.getConfig().name() + "' is not running");
    }

    @Override
    public <T> T unwrap(final Class<T> iface) {
        // Returns null for any interface instead of throwing, matching isWrapperFor reporting
        // false.
        return null;
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return false;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {

        // The writer drops every byte written to it, so callers get a usable writer instead of
        // null.
        return new PrintWriter(new OutputStream() {
            @Override
            public void write(final int b) throws IOException {
                // NOP
            }
        });
    }

    @Override
    public void setLogWriter(final PrintWriter out) {
        // NOP
    }

    @Override
    public int getLoginTimeout() {
        // Zero is the JDBC value for a default or unset login timeout.
        return 0;
    }

    @Override
    public void setLoginTimeout(final int seconds) {
        // NOP
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("DataSource '" + this.getConfig().name() + "' is not running");
    }

    @Override
    public JdbcConnection getDatabaseConnection() throws DatabaseException {
        try {
            // getConnection always throws here, so this always ends in a DatabaseException
            // wrapping the "not running" SQLException.
            return JdbcConnection.of(this.getConnection());
        } catch (final SQLException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public ColumnBasedQueryResults query(final String statement, final Pageable pageable) throws SQLException {
        throw new SQLException("DataSource '" + this.getConfig().name() + "' is not running");
    }

}
