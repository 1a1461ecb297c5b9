package io.toro.martini.database;

import lombok.Builder;

/**
 * The name and type of a column in query results.
 */
@Builder
public record ColumnDefinition(String name, String dataType) {
}
