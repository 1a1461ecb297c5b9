package io.toro.martini.database;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

/**
 * JDBC {@link Connection} implementation
 */
final class JdbcConnection implements Connection {

    private final java.sql.Connection connection;

    private JdbcConnection(final java.sql.Connection connection) {
        this.connection = connection;
    }

    public static JdbcConnection of(final java.sql.Connection connection) {
        return new JdbcConnection(connection);
    }

    public void close() throws DatabaseException {
        try {
            this.connection.close();
        } catch (final SQLException e) {
            throw new DatabaseException(e);
        }
    }

    public boolean isValid(final long timeOut, final TimeUnit unit) {
        try {
            // Rounds up to whole seconds, so 500 ms becomes 1 and not 0, which JDBC treats as no
            // timeout.
            return this.connection.isValid((int) Math.ceil(unit.toNanos(timeOut) / 1e9));
        } catch (final SQLException e) {
            // Callers get an unchecked exception here, unlike close(), which throws
            // DatabaseException.
            throw new RuntimeException(e);
        }
    }

}
