package io.toro.martini.database;

import lombok.Builder;

/**
 * The configuration of a database reached through a JDBC driver.
 */
@Builder
public record JdbcDatabase(String name, String driverClassName, String url, String username, String password)
        implements Database {
}
