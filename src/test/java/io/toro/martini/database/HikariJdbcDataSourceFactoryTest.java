/*
 * Checks the factory's lifecycle and its refusals against HSQLDB in-memory databases. A running
 * source hands out valid connections until the factory closes its pool. createRunning rejects
 * null, non-JDBC and driver-missing configs with exact messages. An offline source refuses both
 * connections and queries. Each test uses its own database name, so the in-memory stores stay
 * apart.
 */
package io.toro.martini.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.common.data.Pageable;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HikariJdbcDataSourceFactoryTest {

    private final HikariJdbcDataSourceFactory factory = new HikariJdbcDataSourceFactory();

    /**
     * The name becomes both the pool name and a separate mem: database. SA with an empty password
     * is HSQLDB's default account.
     */
    static JdbcDatabase hsqldb(final String name) {
        return JdbcDatabase.builder().name(name).driverClassName("org.hsqldb.jdbc.JDBCDriver")
                .url("jdbc:hsqldb:mem:" + name).username("SA").password("").build();
    }

    @Test
    void runningDataSourceConnectsUntilTheFactoryClosesIt() throws Exception {
        final JdbcRunningDataSource dataSource = factory.createRunning(hsqldb("factory"));
        final JdbcConnection connection = dataSource.getDatabaseConnection();
        assertTrue(connection.isValid(1, TimeUnit.SECONDS));
        connection.close();

        factory.close(dataSource);
        // After the pool is closed, asking for a connection fails with the checked
        // DatabaseException instead of returning a dead connection.
        assertThrows(DatabaseException.class, dataSource::getDatabaseConnection);
    }

    @Test
    void createRunningRefusesConfigsItCannotRun() {
        // Null is checked first, so it fails with NullPointerException before any JDBC-specific
        // check runs.
        assertEquals("Null database config",
                assertThrows(NullPointerException.class, () -> factory.createRunning(null)).getMessage());
        // A lambda Database is a valid config but not a JdbcDatabase, so it is refused with
        // IllegalArgumentException.
        final Database notJdbc = () -> "other";
        assertEquals("Database config is not JDBC",
                assertThrows(IllegalArgumentException.class, () -> factory.createRunning(notJdbc)).getMessage());
        // The MySQL driver is not on the test class path. The refusal comes from the driver check,
        // so the missing URL and credentials never matter, and the message names both the driver
        // class and the config.
        final JdbcDatabase mysql = JdbcDatabase.builder().name("shop").driverClassName("com.mysql.cj.jdbc.Driver").build();
        assertEquals("The requested driver 'com.mysql.cj.jdbc.Driver' by 'shop' is not available in the classpath",
                assertThrows(IllegalArgumentException.class, () -> factory.createRunning(mysql)).getMessage());
    }

    @Test
    void offlineDataSourceIsNotRunning() {
        final JdbcOfflineDataSource dataSource = factory.createOffline(hsqldb("offline"));
        // getDatabaseConnection wraps the reason in DatabaseException, so the message is read from
        // the cause. query throws SQLException carrying the same message directly.
        assertEquals("DataSource 'offline' is not running",
                assertThrows(DatabaseException.class, dataSource::getDatabaseConnection).getCause().getMessage());
        assertEquals("DataSource 'offline' is not running",
                assertThrows(SQLException.class, () -> dataSource.query("SELECT 1", Pageable.of(0, 10))).getMessage());
    }

}
