package io.toro.martini.database;

import lombok.Builder;

/**
 * A JDBC driver as listed to callers.
 */
@Builder
public record Driver(String name, String templateUrl, String className, String xaClassName) {
}
